/*
 * Test seam: Google Play as a store that answers paid, for the tests that name ShadowPlayBilling
 * in @Config(shadows). It shadows BillingClient.Builder (setListener, build), so the app's
 * BillingManager gets a PlayStoreClient instead of the client that binds to Play's billing
 * service (absent under Robolectric: there the store never sells). The catalogue is the backend
 * replacement's plans and hour packs; a purchase is sold through the backend's Play ledger
 * (BillingState.sell), so the app's own verify step checks it there.
 */
package com.example.dymestyandroid.billing

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ExternalOfferAvailabilityListener
import com.android.billingclient.api.ExternalOfferInformationDialogListener
import com.android.billingclient.api.ExternalOfferReportingDetailsListener
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.rennorio.stubs.backend.BillingState
import com.rennorio.stubs.backend.VipPackage
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Process-wide state shared by every PlayStoreClient. open must run before details or a purchase,
 * because ledger is lateinit and reading it first throws.
 */
object PlayStore {
    /**
     * The backend's billing state: the catalogue source and the place where every sale is
     * recorded.
     */
    lateinit var ledger: BillingState
    /** What the account owns in Play (subscriptions running, hour packs not yet consumed). */
    val owned = mutableListOf<Purchase>()
    /** The old purchase token the app's last subscription purchase asked Play to replace. */
    var replacedToken: String? = null

    /**
     * Clears owned and replacedToken, so purchases from an earlier test are not seen.
     */
    fun open(billing: BillingState) { ledger = billing; owned.clear(); replacedToken = null }

    /**
     * ProductDetails is built from its JSON through a String constructor reached by reflection and
     * made accessible.
     */
    private val newDetails = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }

    /**
     * The package price is in hundredths. 9999 becomes 99,990,000 micros (times 10,000) and the
     * formatted string $99.99 (divided by 100).
     */
    private fun price(p: VipPackage) = JSONObject().put("priceAmountMicros", p.price * 10_000)
        .put("priceCurrencyCode", p.currency).put("formattedPrice", "$%.2f".format(p.price / 100.0))

    /**
     * Builds the product's details from the ledger, or returns null when no package has that
     * productId. SUBS products get one offer per base plan. Any other type is read as a one-time
     * hour pack. Each offer's offerIdToken equals its basePlanId, which lets launchBillingFlow map
     * the chosen token back to a plan. Packages valid for more than 31 days bill P1Y (365 gives
     * P1Y, 30 gives P1M).
     */
    fun details(productId: String, type: String): ProductDetails? {
        val json = JSONObject().put("productId", productId).put("type", type).put("title", productId).put("name", productId)
        if (type == ProductType.SUBS) {
            val plans = ledger.packages.filter { it.productId == productId }.ifEmpty { return null }
            json.put("subscriptionOfferDetails", JSONArray(plans.map {
                JSONObject().put("basePlanId", it.basePlanId).put("offerIdToken", it.basePlanId).put("pricingPhases",
                    JSONArray().put(price(it).put("billingPeriod", if (it.validityDays > 31) "P1Y" else "P1M").put("recurrenceMode", 1)))
            }))
        } else {
            json.put("oneTimePurchaseOfferDetails", price(ledger.timePackages.firstOrNull { it.productId == productId } ?: return null))
        }
        return newDetails.newInstance(json.toString())
    }
}

/**
 * Every call answers with an OK result. Listener callbacks are posted to the main looper rather
 * than called inline, so they arrive only after the caller returns and the looper runs.
 */
class PlayStoreClient(private val listener: PurchasesUpdatedListener) : BillingClient() {
    private var ready = false
    private val main = Handler(Looper.getMainLooper())
    private val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
    /**
     * A purchase counts as a subscription when any of its products is a ledger package. Otherwise
     * it is an hour pack.
     */
    private fun isSubs(p: Purchase) = PlayStore.ledger.packages.any { it.productId in p.products }

    /**
     * Ready at once; the setup callback follows on the main looper.
     */
    override fun startConnection(listener: BillingClientStateListener) { ready = true; main.post { listener.onBillingSetupFinished(ok) } }
    override fun isReady() = ready
    override fun getConnectionState() = if (ready) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
    /**
     * Only clears ready; owned purchases stay in PlayStore.
     */
    override fun endConnection() { ready = false }
    override fun isFeatureSupported(feature: String) = ok

    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        // Products the ledger does not know are dropped by mapNotNull, so the list may be shorter
        // than the request or empty.
        val list = params.zza().mapNotNull { (it as QueryProductDetailsParams.Product).let { p -> PlayStore.details(p.zza(), p.zzb()) } }
        main.post { listener.onProductDetailsResponse(ok, QueryProductDetailsResult.create(list, emptyList())) }
    }

    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        // Owned purchases are split by kind, so a SUBS query sees only subscriptions and any other
        // query only hour packs.
        val list = PlayStore.owned.filter { isSubs(it) == (params.zza() == ProductType.SUBS) }
        main.post { listener.onQueryPurchasesResponse(ok, list) }
    }

    /** The user pays at once: Play sells the product (the offer token names the base plan). */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // single() throws unless the flow carries exactly one product.
        val item = params.zzk().single() as BillingFlowParams.ProductDetailsParams
        val productId = item.zza().productId
        // Null for an hour pack, which has no subscription offers. For a plan, the offer token
        // equals its base plan id.
        val basePlan = item.zza().subscriptionOfferDetails?.firstOrNull { it.offerToken == item.zzb() }?.basePlanId
        // Only subscription purchases touch replacedToken and drop the owned purchase carrying
        // that token. An hour pack leaves both as they were.
        if (basePlan != null) {
            PlayStore.replacedToken = params.zzh()
            PlayStore.owned.removeAll { it.purchaseToken == PlayStore.replacedToken }
        }
        // The sale is recorded in the backend ledger first, so the app's verify step finds it
        // there.
        val bought = playPurchase(productId, PlayStore.ledger.sell(productId, basePlan))
        // Added to owned before the update is posted, so a purchases query made from the update
        // already sees it.
        PlayStore.owned += bought
        main.post { listener.onPurchasesUpdated(ok, mutableListOf(bought)) }
        // Returns OK at once; the purchase update itself arrives later on the main looper.
        return ok
    }

    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        // Consuming removes the purchase from owned; the hour-pack test waits for owned to become
        // empty.
        PlayStore.owned.removeAll { it.purchaseToken == params.purchaseToken }
        main.post { listener.onConsumeResponse(ok, params.purchaseToken) }
    }

    /**
     * Answers inline rather than posted, and leaves owned unchanged.
     */
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = listener.onAcknowledgePurchaseResponse(ok)
    override fun showAlternativeBillingOnlyInformationDialog(activity: Activity, listener: AlternativeBillingOnlyInformationDialogListener) = TODO()
    override fun showExternalOfferInformationDialog(activity: Activity, listener: ExternalOfferInformationDialogListener) = TODO()
    override fun showInAppMessages(activity: Activity, params: InAppMessageParams, listener: InAppMessageResponseListener) = TODO()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(listener: AlternativeBillingOnlyReportingDetailsListener) = TODO()
    override fun createExternalOfferReportingDetailsAsync(listener: ExternalOfferReportingDetailsListener) = TODO()
    override fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) = TODO()
    override fun isAlternativeBillingOnlyAvailableAsync(listener: AlternativeBillingOnlyAvailabilityListener) = TODO()
    override fun isExternalOfferAvailableAsync(listener: ExternalOfferAvailabilityListener) = TODO()
}

@Implements(BillingClient.Builder::class)
class ShadowPlayBilling {
    @RealObject lateinit var builder: BillingClient.Builder
    private var listener: PurchasesUpdatedListener? = null

    @Implementation
    fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder { this.listener = listener; return builder }

    @Implementation
    fun build(): BillingClient = PlayStoreClient(checkNotNull(listener))
}

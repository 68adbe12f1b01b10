package com.example.dymestyandroid.ui

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.navigation.RecordDetailSearchSelection
import com.example.dymestyandroid.ui.aicorrect.RecordDetailCoachStep
import com.example.dymestyandroid.ui.recorddetail.PendingSummaryPipelineAction
import com.example.dymestyandroid.ui.viewmodel.RecordDetailViewModel

// Small accessors that read and write record detail screen state held in Compose state cells
// and in view-model backed fields, plus a few forwarding calls to the view model.
private fun recordDetailScreenValue5(state: MutableState<MediaPlayer?>): MediaPlayer? {
    // Reading value inside composition subscribes that composition to this state, so a later write
    // recomposes it. Reads made outside composition do not subscribe.
    return state.value
}

private fun recordDetailScreenValue8(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue9(state: MutableState<Boolean>, z: Boolean) {
    // Writes go through the Compose snapshot system. Any composition that read this state is
    // recomposed after the write, so a setter should not be called again from the same composition
    // pass that reads it.
    state.value = z
}

private fun recordDetailScreenValue11(state: MutableState<Int>): Int {
    return state.value
}

private fun setRecordDetailScreenValue12(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun recordDetailScreenValue14(state: MutableState<Int>): Int {
    return state.value
}

private fun setRecordDetailScreenValue15(state: MutableState<Int>, i: Int) {
    state.value = i
}

/**
 * Null is returned unchanged, so callers must handle null separately from zero. The same holds for
 * the other nullable Int states read further down.
 */
private fun recordDetailScreenValue17(state: MutableState<Int?>): Int? {
    return state.value
}

private fun recordDetailScreenValue20(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue21(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun recordDetailScreenValue23(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue24(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * This Float state is read and written without range checks, so it can hold any Float, including
 * NaN.
 */
private fun recordDetailScreenValue26(state: MutableState<Float>): Float {
    return state.value
}

private fun setRecordDetailScreenValue27(state: MutableState<Float>, f: Float) {
    state.value = f
}

/**
 * The second argument picks which entry of delegatedProperties is handed to the delegate, so a
 * getter and its setter must use the same index. A mismatched index would read or write under
 * another property's metadata. Null is passed as the receiver in every call, so no owning object
 * is supplied to the delegate.
 */
private fun recordDetailScreenValue33(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[0])
}

private fun setRecordDetailScreenValue34(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[0], z)
}

/**
 * This field is typed as a non-null String, so it can never hold null. The setter requires an
 * actual string, and the getter never yields null.
 */
private fun recordDetailScreenValue40(field: VmField<String>): String {
    return field.getValue(null, delegatedProperties[1])
}

private fun setRecordDetailScreenValue41(field: VmField<String>, str: String) {
    field.setValue(null, delegatedProperties[1], str)
}

private fun recordDetailScreenValue47(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[2])
}

private fun setRecordDetailScreenValue48(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[2], z)
}

private fun recordDetailScreenValue54(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[3])
}

private fun setRecordDetailScreenValue55(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[3], z)
}

private fun recordDetailScreenValue61(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[4])
}

private fun setRecordDetailScreenValue62(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[4], z)
}

/**
 * A null stage is stored and returned as is; no default stage is substituted.
 */
private fun recordDetailScreenValue68(field: VmField<ProcessingStage?>): ProcessingStage? {
    return field.getValue(null, delegatedProperties[5])
}

private fun setRecordDetailScreenValue69(field: VmField<ProcessingStage?>, stage: ProcessingStage?) {
    field.setValue(null, delegatedProperties[5], stage)
}

private fun recordDetailScreenValue75(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[6])
}

private fun setRecordDetailScreenValue76(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[6], z)
}

/**
 * TabIndex is non-null, so this field always holds some tab. Choosing which tab applies is left to
 * the caller or to setContentTabIfAllowed.
 */
private fun recordDetailScreenValue81(field: VmField<TabIndex>): TabIndex {
    return field.getValue(null, delegatedProperties[7])
}

private fun setRecordDetailScreenValue82(field: VmField<TabIndex>, tabIndex: TabIndex) {
    field.setValue(null, delegatedProperties[7], tabIndex)
}

private fun recordDetailScreenValue87(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[8])
}

private fun setRecordDetailScreenValue88(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[8], z)
}

private fun recordDetailScreenValue93(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[9])
}

private fun setRecordDetailScreenValue94(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[9], z)
}

/**
 * Unlike the other pairs, this setter comes before its getter, but both use index 10. If either is
 * moved or renumbered, the two must keep the same index.
 */
private fun setRecordDetailScreenValue100(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[10], z)
}

private fun recordDetailScreenValue99(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[10])
}

private fun recordDetailScreenValue106(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[11])
}

private fun setRecordDetailScreenValue107(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[11], z)
}

private fun recordDetailScreenValue113(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[12])
}

private fun setRecordDetailScreenValue114(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[12], z)
}

private fun recordDetailScreenValue120(field: VmField<Int>): Int {
    return field.getValue(null, delegatedProperties[13])
}

private fun setRecordDetailScreenValue121(field: VmField<Int>, i: Int) {
    field.setValue(null, delegatedProperties[13], i)
}

private fun recordDetailScreenValue127(field: VmField<String?>): String? {
    return field.getValue(null, delegatedProperties[14])
}

/**
 * Writing null stores null. It is not converted to an empty string, and the matching getter
 * returns it as null.
 */
private fun setRecordDetailScreenValue128(field: VmField<String?>, str: String?) {
    field.setValue(null, delegatedProperties[14], str)
}

private fun recordDetailScreenValue130(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue131(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun recordDetailScreenValue133(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue134(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun recordDetailScreenValue136(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue137(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun recordDetailScreenValue139(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue140(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Only a reader exists in this file for the pending action. A null result is returned unchanged.
 */
private fun recordDetailScreenValue146(state: MutableState<PendingSummaryPipelineAction?>): PendingSummaryPipelineAction? {
    return state.value
}

private fun recordDetailScreenValue153(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue154(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun recordDetailScreenValue156(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue157(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Only a reader exists in this file for the search selection. A null result is returned unchanged.
 */
private fun recordDetailScreenValue159(state: MutableState<RecordDetailSearchSelection?>): RecordDetailSearchSelection? {
    return state.value
}

private fun recordDetailScreenValue162(state: MutableState<Int?>): Int? {
    return state.value
}

private fun recordDetailScreenValue165(state: MutableState<Int?>): Int? {
    return state.value
}

private fun recordDetailScreenValue172(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[15])
}

private fun setRecordDetailScreenValue173(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[15], z)
}

/**
 * Only a reader exists in this file for the coach step. Its type is non-null, so it always returns
 * a step.
 */
private fun recordDetailScreenValue176(state: MutableState<RecordDetailCoachStep>): RecordDetailCoachStep {
    return state.value
}

private fun recordDetailScreenValue179(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue180(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * The Rect may be null, and it is returned without any default bounds being substituted.
 */
private fun recordDetailScreenValue182(state: MutableState<Rect?>): Rect? {
    return state.value
}

private fun recordDetailScreenValue185(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue186(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * A null dialog state is a valid value and round-trips unchanged through the getter and setter.
 */
private fun recordDetailScreenValue192(field: VmField<EditDialogState?>): EditDialogState? {
    return field.getValue(null, delegatedProperties[16])
}

private fun setRecordDetailScreenValue193(field: VmField<EditDialogState?>, editDialogState: EditDialogState?) {
    field.setValue(null, delegatedProperties[16], editDialogState)
}

private fun recordDetailScreenValue199(field: VmField<String>): String {
    return field.getValue(null, delegatedProperties[17])
}

private fun setRecordDetailScreenValue200(field: VmField<String>, str: String) {
    field.setValue(null, delegatedProperties[17], str)
}

private fun recordDetailScreenValue206(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[18])
}

private fun setRecordDetailScreenValue207(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[18], z)
}

private fun recordDetailScreenValue213(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[19])
}

private fun setRecordDetailScreenValue214(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[19], z)
}

private fun recordDetailScreenValue220(field: VmField<String>): String {
    return field.getValue(null, delegatedProperties[20])
}

private fun setRecordDetailScreenValue221(field: VmField<String>, str: String) {
    field.setValue(null, delegatedProperties[20], str)
}

private fun recordDetailScreenValue227(field: VmField<Int>): Int {
    return field.getValue(null, delegatedProperties[21])
}

private fun setRecordDetailScreenValue228(field: VmField<Int>, i: Int) {
    field.setValue(null, delegatedProperties[21], i)
}

private fun recordDetailScreenValue234(field: VmField<String?>): String? {
    return field.getValue(null, delegatedProperties[22])
}

private fun setRecordDetailScreenValue235(field: VmField<String?>, str: String?) {
    field.setValue(null, delegatedProperties[22], str)
}

private fun recordDetailScreenValue241(field: VmField<Int>): Int {
    return field.getValue(null, delegatedProperties[23])
}

private fun setRecordDetailScreenValue242(field: VmField<Int>, i: Int) {
    field.setValue(null, delegatedProperties[23], i)
}

private fun recordDetailScreenValue248(field: VmField<String?>): String? {
    return field.getValue(null, delegatedProperties[24])
}

private fun setRecordDetailScreenValue249(field: VmField<String?>, str: String?) {
    field.setValue(null, delegatedProperties[24], str)
}

private fun recordDetailScreenValue255(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[25])
}

private fun setRecordDetailScreenValue256(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[25], z)
}

private fun recordDetailScreenValue262(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[26])
}

private fun setRecordDetailScreenValue263(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[26], z)
}

private fun recordDetailScreenValue269(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[27])
}

private fun setRecordDetailScreenValue270(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[27], z)
}

private fun recordDetailScreenValue276(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[28])
}

private fun setRecordDetailScreenValue277(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[28], z)
}

private fun recordDetailScreenValue283(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[29])
}

private fun setRecordDetailScreenValue284(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[29], z)
}

private fun recordDetailScreenValue290(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[30])
}

private fun setRecordDetailScreenValue291(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[30], z)
}

/**
 * Float values are stored exactly as passed, without clamping. This also applies to NaN and
 * infinities.
 */
private fun recordDetailScreenValue297(field: VmField<Float>): Float {
    return field.getValue(null, delegatedProperties[31])
}

private fun setRecordDetailScreenValue298(field: VmField<Float>, f: Float) {
    field.setValue(null, delegatedProperties[31], f)
}

private fun recordDetailScreenValue304(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[32])
}

private fun setRecordDetailScreenValue305(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[32], z)
}

/**
 * This suspends until the view model returns the tier string, so it can only be called from a
 * coroutine. The screen sees the result only after the call completes. The token and record id are
 * forwarded unchanged.
 */
private suspend fun refreshAiChatMembershipTier(model: RecordDetailViewModel, accessToken: Long, recordId: String): String {
    return model.refreshAiChatMembershipTier(accessToken, recordId)
}

private fun recordDetailScreenValue313(field: VmField<String>): String {
    return field.getValue(null, delegatedProperties[33])
}

private fun setRecordDetailScreenValue314(field: VmField<String>, str: String) {
    field.setValue(null, delegatedProperties[33], str)
}

private fun recordDetailScreenValue320(field: VmField<String>): String {
    return field.getValue(null, delegatedProperties[34])
}

private fun setRecordDetailScreenValue321(field: VmField<String>, str: String) {
    field.setValue(null, delegatedProperties[34], str)
}

private fun recordDetailScreenValue327(field: VmField<String>): String {
    return field.getValue(null, delegatedProperties[35])
}

private fun setRecordDetailScreenValue328(field: VmField<String>, str: String) {
    field.setValue(null, delegatedProperties[35], str)
}

private fun recordDetailScreenValue334(field: VmField<String>): String {
    return field.getValue(null, delegatedProperties[36])
}

private fun setRecordDetailScreenValue335(field: VmField<String>, str: String) {
    field.setValue(null, delegatedProperties[36], str)
}

private fun recordDetailScreenValue342(field: VmField<String>): String {
    return field.getValue(null, delegatedProperties[37])
}

private fun setRecordDetailScreenValue343(field: VmField<String>, str: String) {
    field.setValue(null, delegatedProperties[37], str)
}

private fun recordDetailScreenValue349(field: VmField<String?>): String? {
    return field.getValue(null, delegatedProperties[38])
}

private fun setRecordDetailScreenValue350(field: VmField<String?>, str: String?) {
    field.setValue(null, delegatedProperties[38], str)
}

private fun recordDetailScreenValue352(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue353(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun recordDetailScreenValue361(field: VmField<String?>): String? {
    return field.getValue(null, delegatedProperties[39])
}

private fun setRecordDetailScreenValue362(field: VmField<String?>, str: String?) {
    field.setValue(null, delegatedProperties[39], str)
}

/**
 * The Long is stored and returned without conversion, so no truncation occurs here.
 */
private fun recordDetailScreenValue368(field: VmField<Long>): Long {
    return field.getValue(null, delegatedProperties[40])
}

private fun setRecordDetailScreenValue369(field: VmField<Long>, j: Long) {
    field.setValue(null, delegatedProperties[40], j)
}

/**
 * Null and an empty list both pass through unchanged, so they stay distinct for callers; neither
 * is replaced by the other.
 */
private fun recordDetailScreenValue375(field: VmField<List<Segment>?>): List<Segment>? {
    return field.getValue(null, delegatedProperties[41])
}

/**
 * The list reference is stored as given. This wrapper neither makes a copy nor filters, sorts or
 * removes duplicate segments.
 */
private fun setRecordDetailScreenValue376(field: VmField<List<Segment>?>, list: List<Segment>?) {
    field.setValue(null, delegatedProperties[41], list)
}

/**
 * A null launch intent can be both stored and read back. This wrapper does no consumption or
 * clearing of its own after a read.
 */
private fun recordDetailScreenValue385(field: VmField<SearchHitLaunchIntent?>): SearchHitLaunchIntent? {
    return field.getValue(null, delegatedProperties[42])
}

private fun setRecordDetailScreenValue386(field: VmField<SearchHitLaunchIntent?>, searchHitLaunchIntent: SearchHitLaunchIntent?) {
    field.setValue(null, delegatedProperties[42], searchHitLaunchIntent)
}

private fun recordDetailScreenValue392(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[43])
}

private fun setRecordDetailScreenValue393(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[43], z)
}

private fun recordDetailScreenValue399(field: VmField<Long>): Long {
    return field.getValue(null, delegatedProperties[44])
}

private fun setRecordDetailScreenValue400(field: VmField<Long>, j: Long) {
    field.setValue(null, delegatedProperties[44], j)
}

private fun recordDetailScreenValue406(field: VmField<String>): String {
    return field.getValue(null, delegatedProperties[45])
}

private fun setRecordDetailScreenValue407(field: VmField<String>, str: String) {
    field.setValue(null, delegatedProperties[45], str)
}

private fun recordDetailScreenValue413(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[46])
}

private fun setRecordDetailScreenValue414(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[46], z)
}

private fun recordDetailScreenValue420(field: VmField<String?>): String? {
    return field.getValue(null, delegatedProperties[47])
}

private fun setRecordDetailScreenValue421(field: VmField<String?>, str: String?) {
    field.setValue(null, delegatedProperties[47], str)
}

private fun recordDetailScreenValue427(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[48])
}

private fun setRecordDetailScreenValue428(field: VmField<Boolean>, z: Boolean) {
    field.setValue(null, delegatedProperties[48], z)
}

/**
 * The progress value is forwarded without clamping or rounding, so any range limit on it is
 * applied by the view model, not here.
 */
private fun applyUploadProgress(model: RecordDetailViewModel, f: Float) {
    model.applyUploadProgress(f)
}

/**
 * No check is made here; any rule about whether the tab may change runs inside the view model
 * call. The tab string is passed on exactly as given.
 */
private fun setContentTabIfAllowed(model: RecordDetailViewModel, str: String) {
    model.setContentTabIfAllowed(str)
}

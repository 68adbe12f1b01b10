#!/bin/bash
# Packages the app's and the libraries' resources with Debian's aapt (v1) into a resources apk,
# writes the libraries' R classes, keeps the ids of the app's own source R.java (pinned through a
# generated public.xml) and points Robolectric at the result.
# Usage: aapt.sh <repo root> <build dir>
set -euo pipefail
ROOT=$1; OUT=$2
TOOLS=$(cd "$(dirname "$0")" && pwd)
MANIFEST=$ROOT/src/main/AndroidManifest.xml
APP_PKG=com.example.dymestyandroid
GEN=$OUT/generated-sources/aapt; PUB=$OUT/aapt/public-res; TRES=$OUT/generated-test-resources
rm -rf "$GEN" "$PUB" && mkdir -p "$GEN" "$PUB/values" "$OUT/aapt" "$TRES/com/android/tools"
FRAMEWORK=${FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
SRC_R=$ROOT/src/main/java/${APP_PKG//.//}/R.java

# 1. public.xml from the source R.java: every id keeps its value
python3 "$TOOLS/public_xml.py" "$SRC_R" "$ROOT/src/main/res" "$PUB/values/public.xml"

# 2. library resources (the AARs unpacked by android-libs / android-test-libs)
SARGS=(-S "$ROOT/src/main/res" -S "$PUB"); PKGS=()
AARS=("$ROOT"/android-libs/target/aars/* "$ROOT"/android-test-libs/target/aars/*)
for d in "${AARS[@]}"; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -s "$d/R.txt" ] && PKGS+=("$p")
done
PKGS+=(com.rennorio.blebridge)
LIBRES=$(python3 "$TOOLS/aapt1_compat.py" "$OUT/aapt/libres" "${AARS[@]}")
for r in $LIBRES; do SARGS+=(-S "$r"); done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=()
[ -d "$ROOT/src/main/assets" ] && ASSETS=(-A "$ROOT/src/main/assets")

# 3. aapt, on a copy of the manifest without the attributes newer than the API 29 framework
#    (Robolectric reads the whole manifest itself)
sed -E 's/ android:(dataExtractionRules|foregroundServiceType)="[^"]*"//' "$MANIFEST" > "$OUT/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/aapt/AndroidManifest.xml" "${SARGS[@]}" "${ASSETS[@]}" -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$OUT/aapt/resources.ap_" > "$OUT/aapt/aapt.log" 2>&1 || { cat "$OUT/aapt/aapt.log"; exit 1; }

# 4. the app's own R comes from source
rm -f "$GEN/${APP_PKG//.//}/R.java"

# 5. Robolectric reads this as it reads AGP's unit-test config
cat > "$TRES/com/android/tools/test_config.properties" <<P
android_resource_apk=$OUT/aapt/resources.ap_
android_merged_manifest=$MANIFEST
android_merged_assets=$ROOT/src/main/assets
android_custom_package=$APP_PKG
P
echo "aapt: ${#PKGS[@]} R packages, $(( ${#SARGS[@]} / 2 )) res dirs"

#!/bin/bash
# prepare-src.sh <repo root> <build dir> <exclude list>
# Copies src/main/java to <build dir>/src-included less the files the list names (one path per
# line, relative to src/main/java, then its reason; '#' starts a comment), and writes BuildConfig.
set -euo pipefail
ROOT=$1; OUT=$2; LIST=$3
mkdir -p "$OUT/generated-sources/buildconfig/com/example/dymestyandroid"
EXCL=$OUT/src-excluded.txt
{ [ -f "$LIST" ] && grep -v '^\s*#' "$LIST" | awk 'NF{print $1}' || true; } > "$EXCL"
rm -rf "$OUT/src-included" && cp -al "$ROOT/src/main/java" "$OUT/src-included"
(cd "$OUT/src-included" && xargs -r rm -f < "$EXCL")
cat > "$OUT/generated-sources/buildconfig/com/example/dymestyandroid/BuildConfig.java" <<'J'
package com.example.dymestyandroid;

/** What the Android build would generate: the app's namespace, a release build. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    private BuildConfig() {}
}
J
echo "prepare-src: $(find "$OUT/src-included" -type f | wc -l) files in the build, $(wc -l < "$EXCL") kept out"

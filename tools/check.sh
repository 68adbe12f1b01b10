#!/bin/bash
# Developer check: compiles the whole of src/main/java (the out-of-build list ignored, or honoured
# with ALL=0) and prints the Kotlin errors as <path under src/main/java>:<line>:<col>: <message>,
# only for the paths that start with one of the given prefixes (none: all).
# Calls queue on a lock; a compile that started after a call was made answers it too.
# Usage: tools/check.sh [path prefix ...]   (output also in /tmp/kcheck/errors.txt)
set -uo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
D=${KCHECK_DIR:-/tmp/kcheck}; mkdir -p "$D"
T=$(date +%s.%N)
exec 9>/tmp/kcheck.lock; flock 9
if [ ! -f "$D/start" ] || [ "$(cat "$D/start")" \< "$T" ] || [ "${ALL:-1}" != "$(cat "$D/mode" 2>/dev/null)" ]; then
  S=$(date +%s.%N)
  # ALL=1 (default): every file but the repeats and other-version files the list keeps out for good
  EXCL=$D/kept-out.txt; grep -v 'does not compile yet' "$ROOT/out-of-build.txt" > "$EXCL" || true
  [ "${ALL:-1}" = 0 ] && EXCL=$ROOT/out-of-build.txt
  (cd "$ROOT" && mvn -B -o -pl app compile -Dsrc.exclude.list="$EXCL" -Dapp.build.dir="$D/target" > "$D/log" 2>&1)
  grep -a '^\[ERROR\] file://' "$D/log" | sed -E 's#^\[ERROR\] file://[^ ]*/src-included/([^:]+):([0-9]+):([0-9]+) #\1:\2:\3: #' | sort -t: -k1,1 -k2,2n -k3,3n | uniq > "$D/errors.txt"
  if ! grep -q 'BUILD SUCCESS' "$D/log" && [ ! -s "$D/errors.txt" ]; then grep -a 'ERROR\|error:' "$D/log" | head -20 > "$D/errors.txt"; fi
  echo "$S" > "$D/start"; echo "${ALL:-1}" > "$D/mode"
fi
flock -u 9
if [ $# -eq 0 ]; then cat "$D/errors.txt"; else for p in "$@"; do grep -a "^$p" "$D/errors.txt"; done; fi
echo "== $(wc -l < "$D/errors.txt") errors in the whole tree; $(grep -c 'BUILD SUCCESS' "$D/log") build success" >&2

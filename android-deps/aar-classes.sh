#!/bin/bash
# aar-classes.sh AAR_DIR OUT_DIR : unpack classes.jar and libs/*.jar of every AAR in AAR_DIR into OUT_DIR
set -euo pipefail
in=$1; out=$2; tmp=$(mktemp -d); mkdir -p "$out"
stamp="$out/.aar-classes.stamp"
if [ -f "$stamp" ] && [ -z "$(find "$in" -name '*.aar' -newer "$stamp")" ]; then echo "aar-classes: up to date"; exit 0; fi
n=0
for f in "$in"/*.aar; do
  rm -rf "$tmp"/*; unzip -qo "$f" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  n=$((n+1))
done
rm -f "$out/module-info.class"; rm -rf "$tmp"; touch "$stamp"; echo "aar-classes: $n AARs unpacked into $out"

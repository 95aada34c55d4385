#!/bin/bash
# aapt.sh MODULE_DIR MAIN_DIR : run by antrun in generate-sources, after dependency:copy-dependencies put the AARs into
# target/aar/main-files (every AAR the app uses) and target/aar/test-files (the test class path's AARs).
#  1. unpacks each main AAR (res, manifest, R.txt) and rewrites aapt2-only syntax that Debian's aapt rejects
#  2. aapt: R.java of com.ralbelor and com.ralbelor.dermutopia (same ids), target/R.txt and the resource apk
#  3. RGen.java: R.java for each AAR package, holding the symbols of its R.txt with the app's final ids
#  4. classes of test-only AARs (androidx.test:monitor ...) -> target/test-aar-classes (surefire additionalClasspathElements)
#  5. target/test-classes/com/android/tools/test_config.properties, which tells Robolectric where the apk is
set -euo pipefail
B=$(cd "${1:-.}" && pwd); M=$(cd "${2:-$B/../src/main}" && pwd); T=$B/target
FW=${AAPT_FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/test-aar-classes"
stamp=$T/aar/.unpacked
if [ ! -f "$stamp" ] || [ -n "$(find "$T/aar/main-files" -name '*.aar' -newer "$stamp")" ]; then
  rm -rf "$T/aar/main"; mkdir -p "$T/aar/main"
  for f in "$T"/aar/main-files/*.aar; do
    n=$(basename "$f" .aar); mkdir -p "$T/aar/main/$n"
    unzip -qo "$f" 'res/*' AndroidManifest.xml R.txt -d "$T/aar/main/$n" 2>/dev/null || true
  done
  for f in "$T"/aar/test-files/*.aar; do          # test-only AARs: classes onto the test class path
    [ -f "$T/aar/main-files/$(basename "$f")" ] && continue
    tmp=$(mktemp -d); unzip -qo "$f" classes.jar -d "$tmp"; unzip -qo "$tmp/classes.jar" -d "$T/test-aar-classes"; rm -rf "$tmp"
  done
  # aapt2-only syntax in AAR values files: <id name=".."/>, and a format on an android: attr inside a declare-styleable
  for f in "$T"/aar/main/*/res/values*/*.xml; do
    [ -f "$f" ] || continue
    sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' "$f"
  done
  # aapt2 accepts a reference to an id that is declared further down the same layout, aapt does not
  for f in "$T"/aar/main/*/res/layout*/*.xml; do [ -f "$f" ] && sed -i -e 's#"@id/#"@+id/#g' "$f"; done
  touch "$stamp"
fi
res=()
for d in "$T"/aar/main/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
done
assets=(); [ -d "$M/assets" ] && assets=(-A "$M/assets")
rc=0; aapt package -f -m --auto-add-overlay --extra-packages com.ralbelor.dermutopia \
  -M "$M/AndroidManifest.xml" -S "$M/res" "${res[@]}" "${assets[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --output-text-symbols "$T" -F "$T/app-res.apk" > "$T/aapt.log" 2>&1 || rc=$?
grep -v 'nothing matches overlay file' "$T/aapt.log" || true
[ $rc -eq 0 ] || { echo "aapt.sh: aapt failed ($rc)"; exit $rc; }
java "$B/RGen.java" "$T/R.txt" "$T/aar/main" "$T/generated-sources/r"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$M/AndroidManifest.xml
android_resource_apk=$T/app-res.apk
android_custom_package=com.ralbelor
P
echo "aapt.sh: $((${#res[@]} / 2)) AAR res dirs linked into $T/app-res.apk"

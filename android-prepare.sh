#!/bin/bash
# Run by Maven (generate-sources) after dependency:copy-dependencies put the AARs in
# target/aar/main (compile+runtime scope) and target/aar/test (test scope).
#  1. unpacks every AAR; its classes.jar (+ libs/*.jar) go to target/classes (main)
#     or target/test-classes (test), so they are on Maven's class paths;
#  2. runs Debian aapt over src/main/res + every library's res to build target/app.ap_
#     (resources.arsc + compiled XML + assets) and R.java for the app and for each
#     library package that has an R.txt (--extra-packages: same ids everywhere);
#  3. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
B=$(cd "$(dirname "$0")" && pwd); T=${1:-$B/target}; FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$B/src/main/AndroidManifest.xml
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
S=(); P=()
for aar in "$T"/aar/*/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar); scope=$(basename "$(dirname "$aar")")
  unzip -qo "$aar" -d "$d"
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  [ "$scope" = test ] && continue
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know the aapt2 shorthand <id name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    S+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then P+=("$(pkg "$d/AndroidManifest.xml")"); fi
done
# android:lStar (API 31) is missing from Debian's API 29 framework-res.apk; androidx.core
# declares it in a styleable. A one-attribute overlay of the "android" package gives aapt
# its real id (android.R.attr.lStar = 0x01010647), so R.styleable matches the SDK 35 runtime.
mkdir -p "$T/lstar/res/values"
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$T/lstar/res/values/public.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk"
# the word lists are made from Debian's word-list packages into $T/assets (too large for git)
bash "$B/make-dictionaries.sh" "$T/assets"
ASSETS=(-A "$T/assets")
{ aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FW" -I "$T/lstar.apk" \
    -S "$B/src/main/res" "${S[@]}" "${ASSETS[@]}" -J "$T/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${P[*]}")" -F "$T/app.ap_" 2>&1; } \
  | { grep -v '^ResourceType W' || true; }   # libandroidfw warns about the overlay's entry count
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_resource_apk=$T/app.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$(pkg "$MANIFEST")
CFG

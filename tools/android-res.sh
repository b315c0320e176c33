#!/usr/bin/env bash
# Android resource step of a Maven build (no Gradle, no Android SDK). Run by exec-maven-plugin in
# generate-sources, after maven-dependency-plugin copied the AAR files:
#   target/aar-main/*.aar  the app's AARs: classes.jar (+ libs/*.jar) unpacked into target/classes,
#                          res/ linked by aapt, R classes generated from R.txt
#   target/aar-test/*.aar  test AARs (androidx.test:monitor, ...): classes into target/test-classes
# Then Debian's aapt (v1) links app res + every library res (as overlays) against the API-29
# framework-res.apk, writing target/app-res.apk (resources + manifest + assets, for Robolectric's
# android_resource_apk) and target/R.txt, from which tools/gen-lib-r.py writes the R class of the
# app and of each library package (only the symbols the library's own R.txt names).
# Usage: android-res.sh <basedir> <builddir> <framework-res.apk>
set -euo pipefail
B=$1; T=$2; FW=$3
AAPT=${AAPT:-aapt}
X="$T/aar-x"; GEN="$T/generated-sources/r"
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes"

pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
APP_PKG=$(pkg_of "$B/src/main/AndroidManifest.xml")

libres=()   # library res dirs, in the order found (app res is first on the aapt line: it wins)
rtxts=()    # package=R.txt for each library with resources
for kind in main test; do
  for aar in "$T/aar-$kind"/*.aar; do
    [ -e "$aar" ] || continue
    n=$(basename "$aar" .aar); d="$X/$n"
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    out="$T/classes"; [ "$kind" = test ] && out="$T/test-classes"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    [ "$kind" = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # 1. resources for API 30+ only (values-v31, color-v31, ...) may name framework resources
      #    that the API-29 framework-res.apk lacks (@android:color/system_neutral1_1000): drop them
      find "$d/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9]\(-.*\)?$' -exec rm -rf {} +
      # 2. aapt2-only syntax that aapt v1 rejects, rewritten in place:
      #    <id name="x"/>                          -> <item type="id" name="x"/>
      #    <attr name="android:foo" format="..."/> -> no format (it re-declares a framework attr)
      #    <dimen name="x">30%</dimen>             -> <item type="dimen" format="fraction" ...>
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr([^>]*) format="[^"]*"([^>]*name="android:)#<attr\1\2#g' \
        -e 's#<attr([^>]*name="android:[^"]*"[^>]*) format="[^"]*"#<attr\1#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
      #    "@id/x" forward references in library layouts -> "@+id/x" (aapt v1 knows no id before
      #    it is created; "@+id" creates it)
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      libres+=("$d/res")
    fi
    p=$(pkg_of "$d/AndroidManifest.xml")
    if [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && [ -s "$d/R.txt" ]; then rtxts+=("$p=$d/R.txt"); fi
  done
done

# the bundled OCR data: English, from Debian's tesseract-ocr-eng (not committed)
mkdir -p "$B/src/main/assets/trainneddata"
cp -u /usr/share/tesseract-ocr/5/tessdata/eng.traineddata "$B/src/main/assets/trainneddata/"

res_args=(-S "$B/src/main/res"); for r in "${libres[@]}"; do res_args+=(-S "$r"); done
asset_args=(); if [ -d "$B/src/main/assets" ]; then asset_args=(-A "$B/src/main/assets"); fi

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FW" -J "$GEN" --output-text-symbols "$T" \
  -F "$T/app-res.apk"

# every R class, the app's too (replacing aapt's R.java), from the one R.txt, so they all agree
python3 "$B/tools/gen-lib-r.py" "$T/R.txt" "$GEN" "$APP_PKG=$T/R.txt" "${rtxts[@]}"
echo "android-res: $(ls "$T"/aar-main/*.aar 2>/dev/null | wc -l) AARs; R for $APP_PKG + ${#rtxts[@]} library R.txt; $T/app-res.apk"

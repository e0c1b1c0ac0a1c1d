#!/usr/bin/env bash
# Android resources + AAR classes for a plain Maven build (no Gradle, no Android SDK).
# Run by exec-maven-plugin in generate-sources:  build-res.sh <basedir> <build dir>
# Needs Debian's aapt + framework-res:  apt-get install -y aapt android-framework-res
set -euo pipefail
BASE=$1; T=$2; A=$T/aars; GEN=$T/generated-sources/r; W=$T/aapt
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}   # API 29 resources
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "build-res.sh: missing aapt/framework-res: apt-get install -y aapt android-framework-res" >&2; exit 1
fi
rm -rf "$GEN" "$W"; mkdir -p "$GEN" "$W/shim/res/values" "$T/classes" "$T/test-classes/com/android/tools"

# 1. Unzip the AARs that maven-dependency-plugin copied (it has no 'aar' unarchiver), then put
#    classes.jar (+ libs/*.jar) of main AARs into target/classes, of test-only AARs into target/test-classes
for f in "$A"/main/*.aar "$A"/test/*.aar; do
  [ -f "$f" ] || continue
  rm -rf "${f%.aar}"; unzip -qo "$f" -d "${f%.aar}"
done
for d in "$A"/main/*/ "$A"/test/*/; do
  [ -d "$d" ] || continue
  case $d in "$A"/main/*) dest=$T/classes ;; *) dest=$T/test-classes ;; esac
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
  done
done

# 2. Library res dirs and the packages whose code references their own R (non-empty R.txt)
S=(); PKGS=()
for d in "$A"/main/*/; do
  if [ -d "$d"res ]; then
    S+=(-S "$d"res)
    # aapt v1 does not know <id name="x"/> (newer AARs): rewrite to <item type="id" .../>
    find "$d"res -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
  if [ -s "$d"R.txt ]; then
    PKGS+=("$(grep -o -m1 'package="[^"]*"' "$d"AndroidManifest.xml | cut -d'"' -f2)")
  fi
done

# 3. API 29 framework-res lacks android:attr/lStar (API 31, used by androidx.core >= 1.7):
#    a one-attr "android" package with the real id, given to aapt as a second -I
cat > "$W/shim/AndroidManifest.xml" <<'XML'
<manifest package="android"/>
XML
cat > "$W/shim/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$W/shim/AndroidManifest.xml" -S "$W/shim/res" -F "$W/android-shim.apk"

# 4. R.java for the app and every library package + the binary resource apk for Robolectric.
#    API 29's framework-res knows no foregroundServiceType newer than API 29 (e.g. specialUse):
#    aapt gets a copy of the manifest without that attribute (Robolectric reads the real one).
sed -E 's# android:foregroundServiceType="[^"]*"##' "$BASE/src/main/AndroidManifest.xml" > "$W/AndroidManifest.xml"
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
if ! aapt package -f -m --auto-add-overlay \
      -M "$W/AndroidManifest.xml" -S "$BASE/src/main/res" "${S[@]}" "${ASSETS[@]}" \
      -I "$FW" -I "$W/android-shim.apk" \
      -J "$GEN" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
      -F "$T/resources.ap_" >"$W/aapt.log" 2>&1; then
  grep -v 'is beyond type entryCount' "$W/aapt.log" >&2; exit 1
fi

# 5. Tell Robolectric where the binary resources are (binary resources mode)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.garvira.skappmaster.fastvpn
PROPS

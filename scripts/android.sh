#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): puts the AARs' classes into target/classes,
# links the resources with Debian's aapt into target/resources.ap_ and writes the libraries' R
# sources to target/r. The app's own R is the committed src/main/java/de/calrelin/notizen/R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
rm -rf target/classes target/test-classes target/r target/aar/x
mkdir -p target/classes target/r
res=(); pakete=()
for aar in target/aar/*.aar; do
  d=target/aar/x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 refuses <id name=…/> in library values and the old framework lacks android:lStar.
    [ -f "$d/res/values/values.xml" ] && sed -i -e 's#<id name=\("[^"]*"\)/>#<item type="id" name=\1/>#g' \
      -e '/android:lStar/d' "$d/res/values/values.xml"
    res+=(-S "$d/res")
    pakete+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" -F target/resources.ap_ -J target/r --extra-packages "$(IFS=:; echo "${pakete[*]}")"
# The committed R.java is the app's R: each of its resources that aapt links keeps its id.
sed -n 's/.*int \([A-Za-z_]*\) = \([0-9]*\);/\1 \2/p' src/main/java/de/calrelin/notizen/R.java | while read -r name id; do
  hex=$(sed -n "s/.* int $name=\(0x[0-9a-f]*\);/\1/p" target/r/de/calrelin/notizen/R.java | head -1)
  [ -z "$hex" ] || [ $((hex)) -eq "$id" ] || { echo "R.java: $name is $id, aapt gives $hex" >&2; exit 1; }
done
rm -rf target/r/de
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=de.calrelin.notizen
PROPS

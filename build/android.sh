#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aars, puts their classes into target/classes, and has Debian's aapt make R (for the app
# and every AAR package with resources) and the resource table that Robolectric loads.
set -euo pipefail
t=target; u=$t/aar
rm -rf "$u" "$t/generated-sources/r"; mkdir -p "$u" "$t/classes" "$t/generated-sources/r"
res=(-S src/main/res); pk=()
for f in "$t"/aars/*.aar; do
  d=$u/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# This aapt predates android:lStar and the <id name=...> tag.
find "$u" -path '*/res/values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' \
  -e 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# Robolectric finds the manifest and the resource table through this file on the test class path.
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.selnorix.app
PROPS

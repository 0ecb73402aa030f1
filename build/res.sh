#!/bin/bash
# Unpacks the AARs (classes into target/classes, res/ for aapt), makes R and the resource apk
# with Debian's aapt, and tells Robolectric where they are.
set -e
cd target
rm -rf aar && mkdir -p aar classes generated-sources/r
S=""; P=""
for f in deps/*.aar; do
  n=$(basename $f .aar); mkdir -p aar/$n; unzip -q -o -d aar/$n $f
  [ -f aar/$n/classes.jar ] && unzip -q -o -d classes aar/$n/classes.jar
  if [ -d aar/$n/res ]; then S="$S -S aar/$n/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/$n/AndroidManifest.xml)"; fi
done
A=""; [ -d ../src/main/assets ] && A="-A ../src/main/assets"
aapt package -f -m --auto-add-overlay -0 ogg -0 wav -0 mp3 -M ../src/main/AndroidManifest.xml -S ../src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r --extra-packages ${P#:} -F resources.ap_
mkdir -p test-classes/com/android/tools
{ printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.Welvotec.myapp\n' \
    "$PWD/resources.ap_" "$PWD/../src/main/AndroidManifest.xml"
  if [ -d ../src/main/assets ]; then printf 'android_merged_assets=%s\n' "$PWD/../src/main/assets"; fi
} > test-classes/com/android/tools/test_config.properties

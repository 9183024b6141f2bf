#!/usr/bin/env bash
# Builds the resource table and the R classes with Debian's aapt (see README).
# Run by Maven in generate-sources, after copy-dependencies put the .aar files in target/aar.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
libres=() ; pkgs=com.google.android.material
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
    [ -f "$d/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    libres+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
python3 build/public.py src/main/java/sk/obdelio/app/kalendarpl/R.java src/main/res "${libres[@]}"
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" --auto-add-overlay \
  -I $FW -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages "$pkgs"
rm -f $T/generated-sources/r/sk/obdelio/app/kalendarpl/R.java
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=sk.obdelio.app.kalendarpl
EOP

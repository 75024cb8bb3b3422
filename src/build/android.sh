#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin
# copied to target/aar, puts their classes on the class paths, and compiles the
# resources with Debian's aapt into target/resources.ap_ and R classes.
set -euo pipefail
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar/x $t/assets $t/generated-sources/r
mkdir -p $t/aar/x $t/assets $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for kind in main test; do
  out=$t/classes; [ $kind = main ] || out=$t/test-classes
  for aar in $t/aar/$kind/*.aar; do
    d=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ ! -f "$jar" ] || unzip -qo "$jar" -d $out
    done
    [ $kind = main ] && [ -d "$d/res" ] || continue
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    [ ! -s "$d/R.txt" ] || pkgs+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  done
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --min-sdk-version 23 --target-sdk-version 35 \
  -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $t/assets -F $t/resources.ap_ -J $t/generated-sources/r --extra-packages $pkgs
rm $t/generated-sources/r/com/valvaria/app/R.java
printf 'android_resource_apk=%s\nandroid_custom_package=com.valvaria.app\n' "$PWD/$t/resources.ap_" \
  > $t/test-classes/com/android/tools/test_config.properties

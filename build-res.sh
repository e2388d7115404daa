#!/usr/bin/env bash
# Run by Maven in target/: unpacks the AARs that it copied to aar/, puts their classes into classes/
# and builds the app's, Capacitor's and the AARs' resources with Debian's aapt into resources.apk,
# writing the library R classes (the app's R.java is hand-written) and Robolectric's test config.
set -euo pipefail
base=$1 cap=$2
mkdir -p aars classes generated-sources/r lstar/res/values test-classes/com/android/tools
res=(-S "$base/src/main/res" -S "$cap/res") pkgs=()
for aar in aar/*.aar; do
  dir=aars/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes; done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects the <id name="x"/> shorthand.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"); fi
done
# Debian's framework-res is API 29: androidx.core's res also names android:lStar (API 31).
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > lstar/res/values/attrs.xml
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar.apk
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk -I lstar.apk -J generated-sources/r \
  -F resources.apk --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  2> aapt.log || { cat aapt.log; exit 1; }
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.myfamily.mobile\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.apk" > test-classes/com/android/tools/test_config.properties

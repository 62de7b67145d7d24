#!/usr/bin/env bash
# Run by Maven before compiling: puts the AARs' classes on the class paths, packages the
# resources with aapt for Robolectric and builds the libmuudz stand-in with gcc.
# Arguments: target folder, Java home, framework-res.apk.
set -eu
t=$1 java_home=$2 framework=$3
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/native"
for kind in main:classes test:test-classes; do
  for a in "$t/aar/${kind%%:*}"/*.aar; do
    [ -e "$a" ] || continue
    rm -rf "$t/aar/x"
    unzip -qo "$a" classes.jar -d "$t/aar/x"
    unzip -qo "$t/aar/x/classes.jar" -d "$t/${kind#*:}"
  done
done
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I "$framework" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.daltefen.muudz\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
gcc -shared -fPIC -O2 -Wall -o "$t/native/libmuudz.so" stubs/libmuudz/muudz.c \
  -I"$java_home/include" -I"$java_home/include/linux" -lmpg123 -lm -lpthread

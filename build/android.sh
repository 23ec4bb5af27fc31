#!/usr/bin/env bash
# Build step that Maven has no plugin for: unzip the AARs' classes onto the class path, link the
# app's and the AARs' resources with aapt (R.java for each package and the resources apk that
# Robolectric loads), and put OpenCV's native library for this machine's arch on java.library.path.
set -euo pipefail
opencv_jar=$1
t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/android/com/android/tools $t/android/assets $t/native
res=() pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  if [ ! -e "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes -x 'META-INF/*'
    done
    touch "$d/.done"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -A $t/android/assets -J $t/generated-sources/r --extra-packages "$extra" -F $t/android/resources.ap_
cat > $t/android/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/android/resources.ap_
android_merged_assets=$PWD/$t/android/assets
android_custom_package=com.belnonia.hyperion
PROPS
case $(uname -m) in aarch64|arm64) arch=ARMv8 ;; *) arch=x86_64 ;; esac
unzip -p "$opencv_jar" "nu/pattern/opencv/linux/$arch/libopencv_java342.so" > $t/native/libopencv_java3.so

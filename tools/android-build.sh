#!/usr/bin/env bash
# Android's part of the build, run by tools/pom.xml once the AARs are in target/aars: unpacks them
# (the app's class path takes each classes.jar), makes R and the resource apk with aapt, writes
# Robolectric's test_config.properties, and builds the app's native library native-lib with CMake.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/generated-sources/r $T/test-classes/com/android/tools
res=() pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  rm -rf "$d" && unzip -q "$a" -d "$d"
  # aapt 1 knows no <id> tag in values: write it as <item type="id">
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.DalneNor.PDFOptim
PROPS
cmake -S src/main/cpp -B $T/cpp -DCMAKE_BUILD_TYPE=Release > /dev/null
cmake --build $T/cpp > /dev/null

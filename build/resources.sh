#!/usr/bin/env bash
# Packages the app's and the libraries' resources with Debian's aapt, writes the libraries' R classes (library
# code reads its own R fields at run time) and Robolectric's test_config.properties. The pom calls it with the
# build folder, after build/mvn.sh has unpacked the AARs there.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1
res=$out/aar-res
gen=$out/generated-sources/r
rm -rf "$res" "$gen"
mkdir -p "$res" "$gen" "$out/generated-test-resources/com/android/tools"
args=()
packages=()
for dir in "$out"/aars/*/; do
  name=$(basename "$dir")
  if [ -d "$dir/res" ]; then cp -r "$dir/res" "$res/$name"; args+=(-S "$res/$name"); fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
# aapt 1 reads ids only as <item type="id">, and framework-res (API 29) has no android:lStar.
find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
aapt package -f -m --auto-add-overlay --min-sdk-version 26 -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" -J "$gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$gen/com/cyvilio/android/R.java" # the committed R.java is the app's R
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.cyvilio.android\n' \
  "$PWD/src/main/AndroidManifest.xml" "$out/resources.ap_" > "$out/generated-test-resources/com/android/tools/test_config.properties"

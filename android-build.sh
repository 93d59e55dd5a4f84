#!/usr/bin/env bash
# The Android part of the Maven build (run by exec-maven-plugin in generate-sources): puts each AAR's classes
# into target/classes and compiles src/main/res with the AARs' resources by Debian's aapt, which generates the
# libraries' R classes and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "aapt or $FRAMEWORK is missing: apt-get install aapt android-framework-res" >&2; exit 1
fi
T=target; rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(); packages=()
for aar in $(tr ':' ' ' < $T/aars.txt); do
  dir=$T/aar/$(basename "$aar" .aar); mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes; done
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
done
rm -rf $T/classes/META-INF/versions $T/classes/module-info.class $T/classes/META-INF/MANIFEST.MF
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res "${res[@]}" \
  -J $T/generated-sources/r --custom-package "${packages[0]}" --extra-packages "$extra" -F $T/app.ap_
echo "android_resource_apk=$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties

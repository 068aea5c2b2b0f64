#!/usr/bin/env bash
# Run by the build: unpacks the AARs Maven copied to target/aar, puts their classes on the class path,
# makes R and resources.ap_ with aapt, and tells Robolectric where they are.
set -e
cd target
rm -rf aarx && mkdir -p aarx classes r test-classes/com/android/tools
res=() pkgs=()
for a in aar/*.aar; do
  d=aarx/$(basename "$a" .aar) && mkdir -p "$d" && (cd "$d" && jar xf "../../$a")
  [ ! -f "$d/classes.jar" ] || (cd classes && jar xf "../$d/classes.jar")
  if [ -d "$d/res" ]; then
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g'
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J r -F resources.ap_
printf '%s\n' "android_merged_manifest=$PWD/../src/main/AndroidManifest.xml" "android_resource_apk=$PWD/resources.ap_" \
  android_custom_package=com.elvenex > test-classes/com/android/tools/test_config.properties

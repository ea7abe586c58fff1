#!/usr/bin/env bash
# Puts the AARs' classes on the class path (target/classes) and links the app's and the libraries'
# resources with Debian's aapt: R.java for each library package, resources.ap_ for Robolectric.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aar-res" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
packages=()
res=()
for f in "$t"/aars/*.aar; do
  n=$(basename "$f" .aar)
  d="$t/aar/$n"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
  done
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$t/aar-res/$n"
    # aapt 1 knows neither the <id/> shorthand nor the API 31 attribute lStar.
    find "$t/aar-res/$n" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#[[:space:]]android:lStar="[^"]*"##g' -e 's#<attr name="android:lStar"[^>]*/>##g' {} +
    res+=(-S "$t/aar-res/$n")
  fi
done
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$t/resources.ap_" -m -J "$t/generated-sources/r"
# The app keeps its checked-in R.java.
rm -rf "$t/generated-sources/r/cn"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cn.obvonex.fabric.inspection
PROPS

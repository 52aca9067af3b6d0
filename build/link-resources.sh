#!/usr/bin/env bash
# Links the app's resources with those of its Android libraries (AARs) and
# writes R.java for the app and for each library package.
# Also unpacks each AAR's classes.jar into target/classes, which puts the
# library classes on the compile and test class paths, and tells Robolectric
# where the linked resources, manifest and assets are.
# Usage: link-resources.sh AAPT FRAMEWORK_RES_APK   (run from the project root)
set -euo pipefail
aapt=$1 framework=$2
target=target
rm -rf "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/aar-res" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
res_args=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-res/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
"$aapt" package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets -I "$framework" \
  --auto-add-overlay --extra-packages "$extra" -F "$target/resources.ap_"
base=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$base/$target/resources.ap_
android_custom_package=com.symbol.selfdiagnostics
PROPS

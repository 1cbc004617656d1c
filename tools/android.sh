#!/usr/bin/env bash
# What the Android Gradle plugin would do, for the Maven build (run by pom.xml through antrun):
#   android.sh aars AAR_DIR OUT      unpack each AAR that Maven copied to AAR_DIR: its classes.jar and libs/*.jar
#                                    to OUT/jars/<aar>/, its res/ to OUT/res/<aar>/, its R package name if it has
#                                    resources to OUT/packages
#   android.sh res BASEDIR OUT GEN   package the app's manifest, res/ and assets/ with the AARs' res/ into
#                                    OUT/resources.ap_ with Debian's aapt; the AARs' R classes go to GEN, and
#                                    OUT/config/com/android/tools/test_config.properties tells Robolectric where all is.
set -eu
case $1 in
aars)
  src=$2 out=$3
  mkdir -p "$out/jars" "$out/res"; touch "$out/packages"
  for aar in "$src"/*.aar; do
    n=$(basename "$aar" .aar)
    [ -d "$out/jars/$n" ] && continue
    mkdir -p "$out/jars/$n"
    unzip -qo "$aar" classes.jar 'libs/*.jar' -d "$out/jars/$n" 2>/dev/null || true
    if unzip -qo "$aar" 'res/*' -d "$out/res/$n" 2>/dev/null; then :; fi
    if [ -n "$(unzip -p "$aar" R.txt 2>/dev/null)" ]; then
      unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2 >> "$out/packages"
    fi
  done
  # Debian's aapt (v1) reads neither <id name=".."/> nor android:lStar, which its framework (API 29) lacks.
  find "$out/res" -name '*.xml' -exec sed -i -E \
    's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g; s|<attr (format="float" )?name="android:lStar"/>||g' {} +
  ;;
res)
  base=$2 out=$3 gen=$4
  libs=()
  for d in "$out"/res/*/res; do libs+=(-S "$d"); done
  mkdir -p "$gen" "$out/config/com/android/tools"
  aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${libs[@]}" \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/resources.ap_" -J "$gen" --extra-packages "$(sort -u "$out/packages" | paste -sd:)"
  cat > "$out/config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=live.today.app
PROPS
  ;;
esac

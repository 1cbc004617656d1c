#!/usr/bin/env bash
# What the Android Gradle plugin would do, for the Maven build (run by pom.xml through antrun):
#   android.sh aars AAR_DIR OUT      unpack each AAR that Maven copied to AAR_DIR: its classes.jar and libs/*.jar
#                                    to OUT/jars/<aar>/, its res/ to OUT/res/<aar>/, its R package name if it has
#                                    resources to OUT/packages
#   android.sh res BASEDIR OUT GEN   package the app's manifest, res/ and assets/ with the AARs' res/ into
#                                    OUT/resources.ap_ with Debian's aapt2; the AARs' R classes go to GEN, and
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
  # Debian's framework-res (API 29) lacks android:lStar.
  find "$out/res" -name '*.xml' -exec sed -i -E 's|<attr (format="float" )?name="android:lStar"/>||g' {} +
  ;;
res)
  base=$2 out=$3 gen=$4
  rm -rf "$out/flat"; mkdir -p "$out/flat" "$gen" "$out/config/com/android/tools"
  # the AARs' resources first, then the app's, which overlay them (the last given wins)
  libs=()
  for d in "$out"/res/*/res; do
    n=$(basename "$(dirname "$d")")
    aapt2 compile --dir "$d" -o "$out/flat/$n.zip"
    libs+=(-R "$out/flat/$n.zip")
  done
  aapt2 compile --dir "$base/src/main/res" -o "$out/flat/app.zip"
  # Debian's framework-res (API 29) lacks the manifest's two later attributes; Robolectric reads the manifest itself.
  sed -E 's/ *android:(dataExtractionRules|foregroundServiceType)="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"
  aapt2 link --warn-manifest-validation -o "$out/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
    --manifest "$out/AndroidManifest.xml" --auto-add-overlay "${libs[@]}" -R "$out/flat/app.zip" \
    -A "$base/src/main/assets" --java "$gen" --extra-packages "$(sort -u "$out/packages" | paste -sd:)"
  cat > "$out/config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=live.today.app
PROPS
  ;;
esac

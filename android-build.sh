#!/usr/bin/env bash
# Build step run by pom.xml at generate-sources: unpacks the AARs that maven-dependency-plugin
# copied to target/aars, puts their classes into target/classes, makes R.java for the app and the
# support libraries and the resource APK with Debian's aapt, and writes the test_config.properties
# that points Robolectric at the manifest and that APK.
set -e
cd "$(dirname "$0")"
base=$PWD
t=$base/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
for aar in "$t"/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then (cd "$t/classes" && jar xf "$dir/classes.jar"); fi
done
res=(-S src/main/res)
for lib in appcompat-v7 support-compat coordinatorlayout support-media-compat; do
  res+=(-S "$t/aar/com.android.support.$lib/res")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.quadevan.contacts
PROPS

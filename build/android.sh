#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R with Debian's aapt, since Maven handles no
# AAR. Called by pom.xml in generate-sources, after the AARs are copied to target/aars.
set -euo pipefail
root=$(pwd)
t=$root/target
rm -rf "$t/aar" "$t/r-src" && mkdir -p "$t/aar" "$t/r-src" "$t/classes" "$t/test-classes"
extra=()
res=()
for aar in "$t"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  d=$t/aar/$name
  unzip -q -o "$aar" -d "$d"
  # Main-scope AARs go with the app's classes, test-only ones with the tests.
  out=$t/test-classes
  [ -f "$t/aars/main/$name.aar" ] && out=$t/classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    # unzip says 11 for a jar with no files.
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out" || [ $? -eq 11 ]; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 10 knows neither <id name=.../> in values nor the lStar attribute.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt's copy of the manifest: API 34 names of foreground service types are unknown to it.
mkdir -p "$t/manifest"
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$t/manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/manifest/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -J "$t/r-src" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/r-src" -name '*.java')
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$t/manifest/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=app.dorlenix.vpn
PROPS

#!/usr/bin/env bash
# Does the Android part of the build that Maven can't: unpacks the AARs that Maven copied to
# target/aars, makes R and the resource package with Debian's aapt, tells Robolectric where they are,
# and compiles the native stand-in library (stubs/esotpcommon). Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools" "$T/test-aar-classes" "$T/native"

res=() pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -q -o "$aar" -d "$dir"
  if [[ $name == monitor-* || $name == espresso-* ]]; then
    # Robolectric's own test-only AARs: their classes go on surefire's class path only.
    unzip -q -o "$dir/classes.jar" -d "$T/test-aar-classes"
    continue
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects these three forms in the AARs' resources.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.cardview.R is a source file of the app itself.
  if [ "$pkg" != androidx.cardview ] && { [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; }; then
    pkgs+=("$pkg")
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res -A src/main/assets "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.valvodex.nfcburner2
PROPS

JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" stubs/esotpcommon/esotpcommon.c \
  -o "$T/native/libesotpcommon.so" -lcrypto

#!/bin/bash
# Runs in generate-sources. Usage: android-prepare.sh <project.build.directory> <java.home>
# Expects the AARs copied by maven-dependency-plugin to $T/aar/{main,test}/*.aar.
set -euo pipefail
T=$1; JH=$2; B=$(cd "$(dirname "$0")" && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
R_PACKAGE=renz.javacodez.openvpn
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"

# 0. explode each AAR into a folder of the same name
for a in "$T"/aar/*/*.aar; do
  rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"
done

# 1. AAR classes.jar (+ libs/*.jar) -> target/classes (main AARs) or target/test-classes (test AARs)
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for j in "$T"/aar/$scope/*/classes.jar "$T"/aar/$scope/*/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
done

# 2. aapt: app res first (wins), then every main AAR's res; R for the app in $R_PACKAGE,
#    and one R per AAR package (--extra-packages). Ids are final (no --non-constant-id).
res=(-S "$B/src/main/res"); pkgs=()
for a in "$T"/aar/main/*.aar; do
  d=${a%.aar}
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" "${res[@]}" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  --custom-package "$R_PACKAGE" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$T/resources.ap_"

# 3. Tell Robolectric where the manifest and the binary resources are
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS

# 4. JNI library
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" \
  -o "$T/native/libtun2socks.so" "$B/stubs/c/tun2socks.c"

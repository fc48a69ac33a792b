#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): the source copy without the left-out files,
# the AARs unpacked, R classes and the resource package made by Debian's aapt, Robolectric's
# test config, and the native libraries on java.library.path (target/native).
# Arguments: framework-res.apk, the comma-separated left-out patterns (relative to src/main/java).
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=$1
EXCLUDES=${2:-NONE}
T=target

# 1. sources
rm -rf $T/app-src && mkdir -p $T/app-src
cp -a src/main/java/. $T/app-src/
shopt -s globstar nullglob
IFS=',' read -ra pats <<< "$EXCLUDES"
for p in "${pats[@]}"; do
  p=$(echo "$p" | tr -d '[:space:]')
  [ -n "$p" ] && [ "$p" != NONE ] || continue
  (cd $T/app-src && for f in $p; do [ -f "$f" ] && rm -f "$f"; done; true)
done
shopt -u globstar nullglob

# 2. AARs: classes into target/classes (target/test-classes for test AARs), resources for aapt
unpack() { # aar-dir classes-dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aars/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      rm -rf "$dir"/res/*-v3? "$dir/lint.jar"
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
          -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
          -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
          -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      fi
    fi
    mkdir -p "$2"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$j" ] && unzip -q -o "$j" -d "$2"
    done
    rm -rf "$2/META-INF"
  done
}
unpack $T/aar-files $T/classes
unpack $T/test-aar-files $T/test-classes

# 3. aapt: com.rendaren.ipc.R, the libraries' R classes and the resource package
pkgs="com.github.velvivex.palette:com.calravex.hplayer:org.opencv:androidx.media:gdut.bsx.share2"
res=()
for dir in $T/aars/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  case "$pkg" in androidx.cardview|androidx.lifecycle.viewmodel.savedstate) continue ;; esac
  [ -s "$dir/R.txt" ] && pkgs="$pkgs:$pkg"
done
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res "${res[@]}" "${assets[@]}" \
  --custom-package com.rendaren.ipc --extra-packages "$pkgs" -F $T/resources.ap_

# 4. Robolectric's test config
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.rendaren.ipc
EOF

# 5. native libraries: the project's own (src/main/cpp), the stand-ins (stubs/jni), OpenCV's Linux build
mkdir -p $T/native
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in src/main/cpp/*.c stubs/jni/*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/native/lib$(basename "$c" .c).so "$c" -lm
done
case "$(uname -m)" in aarch64|arm64) arch=ARMv8 ;; *) arch=x86_64 ;; esac
if [ ! -f $T/native/libopencv_java490.so ]; then
  unzip -q -o -j $T/native-jars/opencv.jar "nu/pattern/opencv/linux/$arch/libopencv_java490.so" -d $T/native
fi

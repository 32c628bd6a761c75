#!/usr/bin/env bash
# Unpacks the Android libraries that Maven copied to target/libs and runs aapt:
# AAR classes go onto the class path (target/classes; androidx.test ones to target/test-libs),
# the apklib's sources are compiled with the app, and aapt writes R for the app and every library
# package plus the resources apk that Robolectric reads.
set -euo pipefail
target=$1
android_jar=$2
base=$(cd "$(dirname "$0")/.." && pwd)
libs=$target/libs
unpacked=$target/unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-libs" "$target/generated-sources/r" "$target/test-config/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$libs"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    case "$name" in
        androidx.test.*) dest=$target/test-libs ;;
        *) dest=$target/classes ;;
    esac
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir.tmp"
        if [ -f "$dir.tmp/classes.jar" ]; then unzip -qqo "$dir.tmp/classes.jar" -d "$dest" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]; fi
        mv "$dir.tmp" "$dir"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

for apklib in "$libs"/*.apklib; do
    [ -d "$target/apklib" ] || unzip -qo "$apklib" -d "$target/apklib"
    res_args+=(-S "$target/apklib/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/apklib/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" \
    --extra-packages "$extra" \
    -I "$android_jar" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.apk"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS

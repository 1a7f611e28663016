#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes go to
# target/classes, or target/test-classes for test-only ones) and links the app's resources with
# aapt into target/resources.ap_, writing the libraries' R classes to target/generated-sources/r.
# The app's own R.java stays as the source holds it.
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
target=$base/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"
res=() packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        out=$target/classes
        [ "$name" = monitor ] && out=$target/test-classes
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && [ "$name" != monitor ] && packages+=("$package")
done
gen=$(mktemp -d)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -A "$base/stubs/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
rm -f "$gen/org/peldalin/player/R.java"
rm -rf "$target/generated-sources/r" && mv "$gen" "$target/generated-sources/r"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
    "$target/resources.ap_" "$base/src/main/AndroidManifest.xml" "$base/stubs/assets" \
    > "$target/test-classes/com/android/tools/test_config.properties"

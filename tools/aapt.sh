#!/usr/bin/env bash
# Build step run by Maven (generate-sources): links the app's resources with those of the unpacked AARs
# through Debian's aapt, writes R.java for the app and every AAR package, puts the AARs' classes on the
# class path (target/classes) and writes Robolectric's test_config.properties.
set -euo pipefail
root=$(pwd)
target="$root/target"
aars="$target/aar"
fixed="$target/aar-res"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$aars" "$fixed" "$target/generated-sources/r"
mkdir -p "$aars"
for file in "$target"/aar-files/*.aar; do
    unzip -qo "$file" -d "$aars/$(basename "$file" .aar)"
done
mkdir -p "$fixed" "$target/generated-sources/r" "$target/classes/com/android/tools" "$root/src/main/assets"

res_args=()
packages=()
for dir in "$aars"/*/; do
    name=$(basename "$dir")
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt is version 1: it refuses three forms of newer AAR resources, fixed in a copy.
        cp -r "$dir/res" "$fixed/$name"
        find "$fixed/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
            -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
        find "$fixed/$name" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$fixed/$name")
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/freestate.ap_"

cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/freestate.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.zalvalor.freestate
EOF

#!/usr/bin/env bash
# Compiles src/main/res with every unpacked AAR's res (.aar/*/res) through Debian's aapt:
# R classes for the app and each library package go to target/generated-sources/r, the packed
# resources to target/resources.ap_, and Robolectric is pointed at them and at the manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aapt
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/lstar/res/values" target/generated-sources/r target/test-classes/com/android/tools

# androidx.core's res names android:lStar (API 31), which the API 29 framework lacks: a small
# include gives that attribute its framework id.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$out/lstar/AndroidManifest.xml"
cat > "$out/lstar/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$out/lstar/AndroidManifest.xml" -S "$out/lstar/res" -F "$out/lstar.apk" 2>/dev/null

# aapt v1 knows ids only as <item type="id">, refuses a format on a framework attribute and a fraction <dimen> and a
# layout's @id/ before its @+id/, so each library's res is copied into target/aapt/lib with those
# forms rewritten.
res=(-S src/main/res)
packages=()
rm -rf "$out/lib"
for dir in .aar/*/; do
    name=$(basename "$dir")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        mkdir -p "$out/lib/$name"
        cp -r "$dir/res" "$out/lib/$name/res"
        # Resources for API 31 and up name framework resources the API 29 framework lacks.
        find "$out/lib/$name/res" -maxdepth 1 -type d -regex '.*-v3[1-9].*' -exec rm -rf {} +
        find "$out/lib/$name/res" -path '*/values*/*.xml' -exec sed -i \
            -e 's#<id name=#<item type="id" name=#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
            -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
        find "$out/lib/$name/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$out/lib/$name/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I "$framework" -I "$out/lstar.apk" \
    --extra-packages "$extra" \
    -J target/generated-sources/r -F target/resources.ap_ 2>&1 | grep -v 'ResourceType W\|^$' || true
[ -f target/resources.ap_ ] || { echo "aapt failed" >&2; exit 1; }

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.lornera.petmemo
PROPS

#!/usr/bin/env bash
# Build step run by Maven (generate-sources), from the project root: puts the unpacked AARs'
# classes onto the class paths, then makes R for the app and the libraries and the resource apk
# that Robolectric reads, with Debian's aapt.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res=(-S src/main/res)
packages=()
for file in "$t"/aar/*.aar; do
    aar="${file%.aar}"
    rm -rf "$aar" && mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && (cd "$t/classes" && unzip -qo "../../$aar/classes.jar")
    if [ -d "$aar/res" ]; then
        # Newer AARs declare ids as <id name=…/>, which Debian's aapt reads only as an item.
        # Debian's framework is Android 10's: what a library declares for API 30 and later is
        # left out.
        find "$aar/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
        # Android 10 has no android:lStar either: core's styleable gets a local attr under the
        # field name its code reads (ColorStateListItem_android_lStar).
        sed -i 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
            "$aar"/res/values/values.xml 2>/dev/null || true
        sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' "$aar"/res/values*/*.xml 2>/dev/null || true
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done

# Debian's framework is Android 10's, which has no "microphone" service type yet; aapt gets the
# manifest without that attribute, while Robolectric reads the manifest as it is written.
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$t/AndroidManifest.xml" "${res[@]}" -A src/main/assets -I "$framework" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zenrovio.panel
PROPS

#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries, compiles the resources
# with Debian's aapt into R classes and a resource package, and writes Robolectric's test config.
set -euo pipefail
T=target
AAR=$T/aars
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $AAR/x

unpack() { # $1 = aar, $2 = folder that gets its classes
    local name dir
    name=$(basename "$1" .aar); dir=$AAR/x/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2" && unzip -qo "$jar" -d "$dir/classes"
        done
        if [ -d "$dir/res" ]; then # aapt 1 rejects three things that aapt 2 accepts
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
            find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
        fi
        touch "$dir/.done"
    fi
}

RES=(-S src/main/res); PKGS=()
for a in $AAR/main/*.aar; do
    unpack "$a" $T/classes
    dir=$AAR/x/$(basename "$a" .aar)
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -d "$dir/res" ] && RES+=(-S "$dir/res")
    # aapt 1 writes the whole R into each extra package: only those whose classes use their own R
    if [ -n "$pkg" ] && [ -d "$dir/classes" ] && grep -rlaq "${pkg//.//}/R\\$" "$dir/classes"; then
        PKGS+=("$pkg")
    fi
done
for a in $AAR/all/*.aar; do
    [ -f "$AAR/main/$(basename "$a")" ] || unpack "$a" $T/test-classes
done

mkdir -p src/main/assets
IFS=:; EXTRA="${PKGS[*]}"; unset IFS
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets \
    -I $FRAMEWORK --extra-packages "$EXTRA" -J $T/generated-sources/r -F $T/resources.ap_ 2>&1 | tee $T/aapt.log \
    | grep -v "^warning\|Invalid ID 0x00000000" || true
[ -f $T/resources.ap_ ] || { echo "aapt failed, see $T/aapt.log"; exit 1; }

P=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_resource_apk=$P/$T/resources.ap_
android_merged_assets=$P/src/main/assets
android_custom_package=com.ralroro.thepariksitcentral
CONF

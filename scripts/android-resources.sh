#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs Maven copied, links every library's
# res/ with src/main/res through Debian's aapt2 into one resource apk (the ids of R.java are pinned
# by res/values/public.xml), compiles the libraries' R classes and tells Robolectric where the
# manifest and the apk are.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
framework=/usr/share/android-framework-res/framework-res.apk
work=$out/android
rm -rf "$work"
mkdir -p "$work/libs" "$work/gen" "$out/classes" "$out/test-classes/com/android/tools"

packages=()
links=()
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/libs/$name
    unzip -q -o "$aar" -d "$dir"
    # androidx.test's AARs come with Robolectric and belong to the tests only.
    dest=$out/classes
    [[ $name == monitor-* || $name == espresso-* ]] && dest=$out/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        "$aapt2" compile --dir "$dir/res" -o "$work/$name.zip"
        links+=(-R "$work/$name.zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done

"$aapt2" compile --dir "$root/src/main/res" -o "$work/app.zip"
"$aapt2" link -o "$work/resources.apk" -I "$framework" \
    --manifest "$root/src/main/AndroidManifest.xml" --java "$work/gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" --auto-add-overlay \
    "${links[@]}" -R "$work/app.zip"

# The app's own R class is the given src/main/java/ru/tordetro/dating/R.java.
rm -rf "$work/gen/ru/tordetro/dating"
find "$work/gen" -name R.java > "$work/sources.txt"
javac -nowarn -d "$out/classes" @"$work/sources.txt"

mkdir -p "$work/assets"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$work/assets
android_resource_apk=$work/resources.apk
android_custom_package=ru.tordetro.dating
PROPS

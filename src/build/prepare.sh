#!/bin/bash
# Build step run by Maven in generate-sources:
#  1. unpacks each AAR's classes.jar (and libs/*.jar) that dependency:copy-dependencies put in target/aars/{main,test}:
#     main AARs into target/classes, test-only AARs into target/test-classes;
#  2. runs Debian's aapt over src/main/res with every main AAR's res/ as an overlay: R.java for the app and for each
#     AAR's package goes to target/generated-sources/r, the resource table (with src/main/assets) to target/resources.ap_;
#  3. writes com/android/tools/test_config.properties into target/test-classes, which points Robolectric at
#     target/resources.ap_ and src/main/AndroidManifest.xml.
# Usage: prepare.sh <project dir> [framework-res.apk]
set -e
base=$(cd "$1" && pwd)
fw=${2:-/usr/share/android-framework-res/framework-res.apk}
t=$base/target
x=$t/aars/x
mkdir -p "$x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

unpack() { # aar, destination of its classes
    local aar=$1 dest=$2 name d stamp j
    name=$(basename "$aar" .aar); d=$x/$name; stamp=$dest/META-INF/aar-$name.stamp
    if [ -e "$stamp" ] && [ ! "$aar" -nt "$stamp" ]; then return; fi
    rm -rf "$d"; mkdir -p "$d" "$dest/META-INF"
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
    touch "$stamp"
}

main_aars=()
for a in "$t"/aars/main/*.aar; do [ -f "$a" ] && { unpack "$a" "$t/classes"; main_aars+=("$(basename "$a" .aar)"); }; done
for a in "$t"/aars/test/*.aar; do
    [ -f "$a" ] || continue
    [ -f "$t/aars/main/$(basename "$a")" ] && continue
    unpack "$a" "$t/test-classes"
done

# aapt: app res first (it wins), then each AAR's res as an overlay; R for every AAR package that has resources
res=(-S "$base/src/main/res"); pkgs=()
for n in "${main_aars[@]}"; do
    d=$x/$n
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        [ -n "$p" ] && pkgs+=("$p")
    fi
done
ap=$t/resources.ap_
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
if [ ! -f "$ap" ] || [ -n "$(find "$base/src/main/res" "${assets[@]:1}" "$base/src/main/AndroidManifest.xml" "$t/aars/main" -newer "$ap" -print -quit)" ]; then
    rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
    extra=(); [ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
    aapt package -f -m --auto-add-overlay "${extra[@]}" -J "$t/generated-sources/r" \
        -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" -I "$fw" -F "$ap.tmp" > "$t/aapt.log" 2>&1 \
        || { grep -v 'libpng warning' "$t/aapt.log"; exit 1; }
    grep -v 'libpng warning' "$t/aapt.log" || true
    mv "$ap.tmp" "$ap"
fi
# aapt writes Manifest.java for the permissions the manifest declares; the sources already hold it
(cd "$t/generated-sources/r" && find . -name '*.java' | while read -r f; do
    if [ -f "$base/src/main/java/$f" ]; then rm -f "$f"; fi; done)

mkdir -p "$t/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$ap" "$base/src/main/AndroidManifest.xml" \
    > "$t/test-classes/com/android/tools/test_config.properties"

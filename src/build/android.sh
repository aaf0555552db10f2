#!/usr/bin/env bash
# Run by Maven at generate-sources, from the project folder.
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (main: compile scope; test: all),
# puts their classes into target/classes (main) or target/aar-test-classes (test only), makes R and
# target/resources.ap_ with Debian's aapt, and tells Robolectric where the manifest and resources are.
set -euo pipefail
t=target

unpack() { # $1: main or test, $2: folder for the classes
    find "$t/aar/$1" -name '*.aar' | sort | while read -r aar; do
        rel=${aar#"$t/aar/$1/"}
        if [ "$1" = test ] && [ -f "$t/aar/main/$rel" ]; then continue; fi
        dir="$t/aar-unpacked/$1/${rel%.aar}"
        mkdir -p "$dir" "$2"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack main "$t/classes"
unpack test "$t/aar-test-classes"

res=()
packages=()
while read -r manifest; do
    dir=$(dirname "$manifest")
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
done < <(find "$t/aar-unpacked/main" -name AndroidManifest.xml | sort)

mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" \
    -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ir.melnolor.sdk
PROPS

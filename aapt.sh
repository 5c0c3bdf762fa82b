#!/usr/bin/env bash
# Unpacks the AAR dependencies and runs Debian's aapt to make R and the resource package.
# Called by Maven in generate-sources: aapt.sh <target dir> <resource package to write>
set -euo pipefail
target=$1
apk=$2
base=$(cd "$(dirname "$0")" && pwd)
res_args=()
packages=()

unpack() { # unpack <aar folder> <classes folder> [res]
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        # the test folder holds the main AARs too
        [ "$1" = "$target/aar" ] || [ ! -e "$target/aar/$(basename "$aar")" ] || continue
        dir="$target/unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
        [ $# -gt 2 ] || continue
        if [ -d "$dir/res" ]; then
            # aapt v1 rejects <id name="x"/> in values files
            find "$dir/res" -path '*/values*' -name '*.xml' \
                -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
            res_args+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}

unpack "$target/aar" "$target/classes" res
unpack "$target/test-aar" "$target/test-classes"

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$apk"

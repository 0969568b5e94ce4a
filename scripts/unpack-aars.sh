#!/usr/bin/env bash
# Puts the AndroidX aars that Maven copied into target/aar onto the classpath and builds the R classes
# and the resource apk with Debian's aapt. Run by exec-maven-plugin in generate-sources.
# Usage: unpack-aars.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
basedir=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar-unpacked"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    [[ -f $dir/classes.jar ]] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    if [[ -d $dir/res ]]; then
        values="$dir/res/values/values.xml"
        if [[ -f $values ]]; then
            # aapt1 rejects <id name=".."/> and does not know android:lStar.
            sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
                -e '/<attr name="android:lStar"\/>/d' "$values"
        fi
        res_args+=(-S "$dir/res")
    fi
    if [[ -s $dir/R.txt ]]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I "$framework" \
    -M "$basedir/src/main/AndroidManifest.xml" -S "$basedir/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

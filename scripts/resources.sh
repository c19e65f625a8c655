#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aar, puts their classes into target/classes, and links the app's and the AARs'
# resources with aapt into target/resources.ap_ (read by Robolectric) and the libraries' R classes.
# Usage: bash scripts/resources.sh /usr/share/android-framework-res/framework-res.apk
set -euo pipefail
framework_res=$1
out=target
rm -rf "$out/aar-unpacked" "$out/r-gen"
mkdir -p "$out/aar-unpacked" "$out/r-gen" "$out/classes"

res_dirs=(-S src/main/res)
packages=()
for aar in "$out"/aar/*.aar; do
    dir="$out/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/MANIFEST.MF'
    done
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        # aapt1 reads neither <id name=".."/> nor the android:lStar attribute (unknown to its
        # framework-res), so the values files are adapted first.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
    -I "$framework_res" --extra-packages "$extra" -J "$out/r-gen" -F "$out/resources.ap_"

# The app's own R is the committed src/main/java/.../R.java; only the libraries' R are compiled here.
rm -rf "$out/r-gen/nz"
find "$out/r-gen" -name R.java > "$out/r-gen/sources.txt"
javac --release 17 -nowarn -d "$out/classes" @"$out/r-gen/sources.txt"

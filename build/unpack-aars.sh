#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{compile,test}: classes go to
# target/classes or target/test-classes, resources are made readable by Debian's aapt (API 29),
# and one aapt run packs the app's resources and writes the libraries' R classes.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
res_args=() packages=()
for scope in compile test; do
  [ -d "$T/aar/$scope" ] || continue
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  mkdir -p "$dest"
  for aar in "$T/aar/$scope"/*.aar; do
    dir=$T/aar-unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e '/<attr name="android:lStar"\s*\/>/d' -e 's# android:lStar="[^"]*"##g' {} +
      fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
    done
    if [ "$scope" = compile ] && [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --min-sdk-version 26 \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$FRAMEWORK" \
  -F "$T/resources.ap_" -J "$T/generated-sources/r" \
  --custom-package "${packages[0]}" ${extra:+--extra-packages "$extra"}

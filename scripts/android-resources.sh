#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied under target/aar, puts their classes on the class
# paths (compile ones into target/classes, test ones into target/test-aar-classes) and runs aapt over
# the app's and the libraries' resources, for R and for the resource apk that Robolectric loads.
set -euo pipefail
target=target
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" "$target/aar/exploded"
res_args=() packages=() asset_args=()
for scope in compile test; do
  [ -d "$target/aar/$scope" ] || continue
  while IFS= read -r aar; do
    dir="$target/aar/exploded/${aar#$target/aar/$scope/}"
    dir="${dir%.aar}"
    if [ ! -d "$dir" ]; then mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"; fi
    out="$target/classes"; [ "$scope" = test ] && out="$target/test-aar-classes"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qq -o "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; }  # 11: nothing but META-INF
    done
    [ "$scope" = compile ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && [ -d "$dir/res" ] && packages+=("$pkg")
  done < <(find "$target/aar/$scope" -name '*.aar' | sort)
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" "${asset_args[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

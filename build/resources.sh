#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes into target/classes
# (Maven puts no AAR on a class path) and makes R for the app and each AAR with Debian's aapt.
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"
gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$gen"

res_args=()
packages=""
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$target/classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  case "$package" in
    ""|androidx.test*) ;;
    *) packages="$packages${packages:+:}$package" ;;
  esac
done

assets=()
if [ -d "$root/src/main/assets" ]; then
  assets=(-A "$root/src/main/assets")
fi

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$packages" \
  -J "$gen" -F "$target/resources.ap_"

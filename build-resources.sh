#!/usr/bin/env bash
# Runs at generate-sources: unpacks each aar that maven-dependency-plugin copied to target/aar,
# puts its classes on the build's class path and makes R and target/resources.ap_ with aapt.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/classes target/test-aar-classes target/generated-sources/r
res=() packages=()
for aar in target/aar/*.aar; do
  dir=target/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  # androidx.test:monitor serves Robolectric only, so it stays off the app's classes
  classes=target/classes
  case "$aar" in */monitor-*|*/espresso-*) classes=target/test-aar-classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ] && [ "$classes" = target/classes ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
framework=$(dpkg -L android-framework-res | grep 'framework-res\.apk$')
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I "$framework" \
  -J target/generated-sources/r -F target/resources.ap_

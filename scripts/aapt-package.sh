#!/bin/bash
# Unpacks the AARs, then compiles the app's res together with every support AAR's res with Debian's aapt:
# R.java for the app package and each library package (--extra-packages), and the resource APK Robolectric loads.
set -euo pipefail
base=$1
build=$2
framework=/usr/share/android-framework-res/framework-res.apk
args=(package -f -m --auto-add-overlay
      -M "$base/src/main/AndroidManifest.xml"
      -I "$framework"
      -J "$build/generated-sources/r"
      -F "$build/resources.ap_"
      -S "$base/src/main/res")
for kind in main test; do
  for f in "$build"/aars/$kind/*.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    fi
  done
done
pkgs=()
for aar in "$build"/aars/main/*/; do
  aar=${aar%/}
  [ -d "$aar/res" ] && args+=(-S "$aar/res")
  # a library needs an R class of its own only if it declares resources (non-empty R.txt)
  if [ -s "$aar/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
if [ ${#pkgs[@]} -gt 0 ]; then
  args+=(--extra-packages "$(printf "%s\n" "${pkgs[@]}" | sort -u | paste -sd:)")
fi
mkdir -p "$build/generated-sources/r"
exec aapt "${args[@]}"

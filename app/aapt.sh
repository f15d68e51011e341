#!/usr/bin/env bash
# Makes R.java for the app and the library packages, and the resource package Robolectric reads.
# Usage: aapt.sh <src/main> <unzipped AARs> <generated sources dir> <resources.ap_>
set -euo pipefail
main=$1 aars=$2 gen=$3 out=$4
libs=()
for d in "$aars"/*/res; do [ -n "$(ls -A "$d" 2>/dev/null)" ] && libs+=(-S "$d"); done
mkdir -p "$gen" "$(dirname "$out")"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${libs[@]}" -A "$main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out" \
  --extra-packages android.support.v7.appcompat:android.support.v7.cardview:android.support.coordinatorlayout:android.support.design:com.bumptech.glide:android.support.v7.recyclerview:android.support.compat:android.support.mediacompat:android.support.transition

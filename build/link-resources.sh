#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files, puts their classes into target/classes
# and links the app's resources with theirs through Debian's aapt: R for the app and for each
# library package that reads its own R, and the resource apk that Robolectric loads.
set -euo pipefail
target=$1 framework=$2
base=$(cd "$target/.." && pwd)
cd "$target"
mkdir -p aar classes generated-sources/aapt android
res_dirs=()
for f in aar-files/*.aar; do
  d=aar/$(basename "$f" .aar)
  [ -d "$d" ] || unzip -q -o "$f" -d "$d"
  case "$d" in
    *zoomage*) unzip -q -o zoomage/zoomage-support.jar -d classes ;;
    *) [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d classes ;;
  esac
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d classes; done
  [ -d "$d/res" ] && res_dirs+=(-S "$d/res")
done
packages=android.support.v7.appcompat:android.support.design:android.support.v7.cardview:android.support.v7.recyclerview:android.support.constraint:android.support.coordinatorlayout:android.support.compat:android.support.transition:com.bumptech.glide:com.ms.square.android.expandabletextview:com.jsibbold.zoomage
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
  -A "$base/src/main/assets" -I "$framework" -J generated-sources/aapt --extra-packages "$packages" \
  -F android/resources.ap_

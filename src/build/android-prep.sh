#!/bin/sh
# Build step: unpacks the AARs that Maven copied into target/aar-files, puts their classes on the
# class path (target/classes), and makes R.java for the program and each AAR with Debian's aapt,
# together with target/resources.ap_ that Robolectric loads.
# It also lays out target/sources: src/main/java less the excluded files, as links to them.
# Usage: android-prep.sh <basedir> <targetdir> <package[:package...]> "<excluded paths>"
set -e
base=$1; target=$2; packages=$3; excluded=$4
rm -rf "$target/sources"
cp -as "$base/src/main/java" "$target/sources"
(cd "$target/sources" && rm -rf $excluded)
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/aapt"
aapt dump resources "$fw" > "$target/framework-res.txt"
res=""; extra=$packages
for f in "$target"/aar-files/*.aar; do
  d="$target/aar/$(basename "$f" .aar)"
  if [ ! -d "$d" ]; then
    unzip -qq -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d "$target/classes" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qq -o "$j" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$d/res" ]; then
      # Debian's aapt (v1) rejects <id/> tags, formats on android: attrs and attrs newer than API 29.
      for v in $(find "$d/res" -path '*/values*' -name '*.xml'); do
        sed -i -e 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' \
               -e 's|<attr format="[^"]*" name="\(android:[^"]*\)"|<attr name="\1"|g' \
               -e 's|<attr name="\(android:[^"]*\)" format="[^"]*"|<attr name="\1"|g' "$v"
        for a in $(grep -o '<attr name="android:[A-Za-z]*"' "$v" | sed 's|.*android:\([A-Za-z]*\)"|\1|' | sort -u); do
          grep -q "android:attr/$a:" "$target/framework-res.txt" ||
            sed -i "s|<attr name=\"android:$a\"[ ]*/>|<attr name=\"android_$a\" format=\"float\"/>|g" "$v"
        done
      done
    fi
  fi
  [ -d "$d/res" ] && res="$res -S $d/res"
  if [ -s "$d/R.txt" ]; then
    extra="$extra:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
# The example game's activities join the program's manifest, as a game's manifest merges the SDK's.
manifest="$target/AndroidManifest.xml"
if [ -f "$base/src/example/manifest-entries.xml" ]; then
  sed '/<\/application>/,$d' "$base/src/main/AndroidManifest.xml" > "$manifest"
  cat "$base/src/example/manifest-entries.xml" >> "$manifest"
  sed -n '/<\/application>/,$p' "$base/src/main/AndroidManifest.xml" >> "$manifest"
else
  cp "$base/src/main/AndroidManifest.xml" "$manifest"
fi
aapt package -f -m --auto-add-overlay -M "$manifest" $([ -d "$base/src/main/res" ] && echo "-S $base/src/main/res") $res \
  -I "$fw" -J "$target/generated-sources/aapt" -F "$target/resources.ap_" --extra-packages "$extra"

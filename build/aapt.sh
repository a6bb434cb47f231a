#!/bin/sh
# Unpacks the AARs that Maven copied (main ones into classes, test ones into test-classes)
# and compiles res/ with the libraries' resources into resources.ap_ and the R classes.
# usage: aapt.sh <build dir>
set -e
cd "$(dirname "$0")/.."
T="$1"
S=""; P=""
for a in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  [ -f "$a" ] || continue
  d="${a%.aar}"; out="$T/classes"
  case "$a" in "$T"/aar-test/*) out="$T/test-classes" ;; esac
  rm -rf "$d"; mkdir -p "$d" "$out"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out" -x "META-INF/*" >/dev/null 2>&1 || true
  [ "$out" = "$T/classes" ] || continue
  [ -d "$d/res" ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res $S $([ -d src/main/assets ] && echo "-A src/main/assets") \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(echo "$P" | tr -s ':' | sed 's/^://; s/:$//')" -F "$T/resources.ap_"

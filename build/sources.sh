#!/bin/sh
# Mirrors src/main/java into <build dir>/src as symbolic links, leaving out the files that the
# pom's "not yet compiling" list names (paths relative to src/main/java), so that javac and
# kotlinc compile the same set of files.  usage: sources.sh <build dir> "<list>"
set -e
cd "$(dirname "$0")/.."
T="$1"
rm -rf "$T/src"; mkdir -p "$T/src"
( cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) ) | sed 's|^\./||' | sort > "$T/all-sources.txt"
printf '%s\n' $2 | sed '/^$/d' | sort > "$T/left-out.txt"
comm -23 "$T/all-sources.txt" "$T/left-out.txt" | while IFS= read -r f; do
  mkdir -p "$T/src/$(dirname "$f")"; ln -s "$PWD/src/main/java/$f" "$T/src/$f"
done

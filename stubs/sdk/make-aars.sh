#!/bin/sh
# Stand-in for the Spatial SDK's AARs, which can't be had here: zips each folder beside this script
# into OUT/<folder>-<version>.aar, its shaders/ folder (if any) as the AAR's shaders.zip.
# Usage: stubs/sdk/make-aars.sh OUT [VERSION]
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
out=$(cd "$1" && pwd)
for lib in "$here"/*/; do
  name=$(basename "$lib")
  tmp=$(mktemp -d)
  cp -r "$lib". "$tmp"
  if [ -d "$tmp/shaders" ]; then
    jar --create --no-manifest --file "$tmp/shaders.zip" -C "$tmp/shaders" .
    rm -r "$tmp/shaders"
  fi
  rm -f "$out/$name-${2:-0.1.0}.aar"
  jar --create --no-manifest --file "$out/$name-${2:-0.1.0}.aar" -C "$tmp" .
  rm -r "$tmp"
done

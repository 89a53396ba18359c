#!/usr/bin/env bash
# Runs Maven on this project: `bash build/mvn.sh test`. BUILD_DIR chooses the build folder (default target).
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$(realpath -m "${BUILD_DIR:-target}")
rm -rf "$dir/included-sources" # stale copies would bring excluded files back
mvn -q initialize -DbuildDir="$dir"
for aar in "$dir"/aars/*.aar; do
  out=${aar%.aar}
  [ -f "$out/classes.jar" ] || unzip -q -o "$aar" 'classes.jar' 'res/*' AndroidManifest.xml 'R.txt' -d "$out" 2>/dev/null || [ -f "$out/classes.jar" ]
done
exec mvn -DbuildDir="$dir" "$@"

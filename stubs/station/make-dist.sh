#!/usr/bin/env bash
# Makes the station stand-in's distribution: station-<build>.tar.gz of bin/ (top folder
# station-<build>, with a classpath.txt for the launcher) and build.txt, in the given folder. For the
# IDE example that is the plug-in folder's toolbox/ (bundled distribution), or a folder that
# station.download.url points at (download).
# Usage: make-dist.sh <folder> [build folder, default target]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
folder=${1:?usage: make-dist.sh <folder> [build folder]}
build=$(cd "${2:-$here/../../target}" && pwd)
version=$(tr -d '[:space:]' < "$here/bin/build.txt")
name=station-$version
stage=$(mktemp -d)
trap 'rm -rf "$stage"' EXIT
mkdir -p "$stage/$name" "$folder"
cp -R "$here/bin" "$stage/$name/bin"
if [ -f "$build/classpath.txt" ]; then
  echo "$build/classes:$(cat "$build/classpath.txt")" > "$stage/$name/bin/classpath.txt"
else
  echo "make-dist.sh: no $build/classpath.txt (run mvn compile first); the launcher will need STATION_CLASSPATH" >&2
fi
tar -czf "$folder/$name.tar.gz" -C "$stage" "$name"
cp "$here/bin/build.txt" "$folder/build.txt"
echo "made $folder/$name.tar.gz and $folder/build.txt"

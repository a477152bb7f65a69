#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AAR dependencies (WorkManager and
# what it brings) into target/classes, and lets Debian's aapt make R for the app and those libraries and
# the resource apk (with the app's assets) that Robolectric loads.
# Usage: android-build.sh FRAMEWORK_RES_APK BUILD_DIR
set -euo pipefail
framework=$1
build=$2
base=$(cd "$(dirname "$0")/.." && pwd)

rm -rf "$build/aar-x" "$build/generated-sources/r"
mkdir -p "$build/classes" "$build/aar-x" "$build/generated-sources/r"

res_args=()
packages=()
for aar in "$build"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$build/aar-x/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then
    (cd "$build/classes" && jar xf "$dir/classes.jar")
  fi
  # androidx.core's resources need a newer framework than Debian's; nothing here uses them.
  case "$name" in core-[0-9]*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt reads <item type="id" name="x"/> where an AAR writes <id name="x"/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$build/classes/META-INF"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I "$framework" \
  -J "$build/generated-sources/r" \
  -F "$build/resources.ap_"
# The app keeps the R.java it was built with; its array ids are pinned in the resource apk instead.
rm "$build/generated-sources/r/com/lorletix/configuration/R.java"
python3 "$base/scripts/pin_array_type.py" "$build/resources.ap_"

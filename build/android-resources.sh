#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to target/aar (classes into target/classes,
# resources for aapt), then has aapt build R for every package that reads one and the resource
# table that Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/aar-res"
res_args=()
packages=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar-res/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../aar/$name.aar" classes.jar res AndroidManifest.xml 2>/dev/null || true)
    if [ -f "$dir/classes.jar" ]; then (cd "$out/classes" && jar xf "../aar-res/$name/classes.jar"); fi
  fi
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$out/classes/META-INF"
# Every package whose code names R: those that import one, and those that use their own.
src_dirs=(src/main/java src/test/java stubs/src/main/java)
for d in "${src_dirs[@]}"; do [ -d "$d" ] || continue
  packages+=($(grep -rhoE '^import [a-z0-9_.]+\.R;' "$d" | sed -E 's/import (.*)\.R;/\1/' || true))
  packages+=($(grep -rlE '(^|[^.A-Za-z0-9_])R\.[a-z]+\.' "$d" | xargs -r grep -LE '^import [a-z0-9_.]+\.R;' \
    | xargs -r sed -n 's/^package \([a-z0-9_.]*\);/\1/p' || true))
done
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'com.zenrivio.batteryoptimizer' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"

#!/usr/bin/env bash
# Compile + link Android resources with Debian's aapt2 (package `aapt`), and write BuildConfig.
# Usage: aapt2.sh <manifest> <app res dir> <aar list file> <out dir> <java gen dir> <framework-res.apk> <extra pkgs a:b:c>
# <aar list file>: lines "<package> <res dir or ->" for the app's runtime AARs, highest priority first
# (written by the gmavenplus step in the pom).
set -euo pipefail
manifest=$1 appres=$2 aars=$3 out=$4 gen=$5 fw=$6 extra=${7:-}
command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p "$out/flat" "$gen"
overlays=() pkgs=()
while read -r pkg res; do
  [ -n "$pkg" ] || continue
  pkgs+=("$pkg")
  [ "$res" != "-" ] || continue
  flat="$out/flat/$(basename "$(dirname "$res")").zip"      # <group>/<artifact>-<version>/res -> unique name
  [ -f "$flat" ] || aapt2 compile --dir "$res" -o "$flat"   # AAR content never changes for a version
  overlays=("-R" "$flat" "${overlays[@]}")                 # reverse: lowest priority first, later -R wins
done < "$aars"
rm -f "$out/flat/app.zip"
aapt2 compile --dir "$appres" -o "$out/flat/app.zip"
all=$(printf '%s:' "${pkgs[@]}")$extra
rm -rf "$gen"; mkdir -p "$gen"
assets=()   # src/main/assets (fonts) go into the APK beside the resources
[ -d "$(dirname "$appres")/assets" ] && assets=(-A "$(dirname "$appres")/assets")
aapt2 link -o "$out/resources.ap_" -I "$fw" --manifest "$manifest" --java "$gen" "${assets[@]}" \
  --auto-add-overlay --extra-packages "${all%:}" "${overlays[@]}" -R "$out/flat/app.zip"
echo "aapt2: $(find "$gen" -name R.java | wc -l) R.java files, $out/resources.ap_"
# BuildConfig of the manifest package, with the fields the code reads (the store flavour is Google's)
cat > "$gen/com/lorvolia/corona/BuildConfig.java" <<'JAVA'
package com.lorvolia.corona;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.lorvolia.corona";
  public static final String FLAVOR = "GOOGLE";
}
JAVA

#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by exec-maven-plugin in generate-sources).
#   $1 = project base dir   $2 = build dir (target)   $3 = JDK home (for the 'jar' tool)
#   $4 = extra R packages, ':'-separated (may be empty)
# Input: AAR files copied by maven-dependency-plugin to $2/aar/main-files (compile/provided scope)
#        and $2/aar/test-files (test scope).
# 1. unpacks each AAR to $2/aar/{main,test}/<name>/
# 2. puts every AAR's classes.jar and libs/*.jar on the class path by extracting them into
#    $2/classes (main AARs) or $2/test-classes (test-only AARs)
# 3. runs Debian's aapt (apt packages aapt + android-framework-res) over src/main/res and every
#    main AAR's res: R.java for the manifest package, for $4 and for each AAR package in
#    $2/generated-sources/r, and the binary resources ($2/resources.ap_) that Robolectric loads.
set -euo pipefail
base=$1
build=$2
jdk=$3
extra=${4:-}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aapt=${AAPT:-aapt}
jar=$jdk/bin/jar
[ -x "$jar" ] || jar=jar
shopt -s nullglob

extract_jar() { # extract jar $1 into dir $2, leaving out META-INF/MANIFEST.MF
  local tmp
  tmp=$(mktemp -d "$build/aar/.x.XXXXXX")
  (cd "$tmp" && "$jar" xf "$1")
  rm -f "$tmp/META-INF/MANIFEST.MF"
  cp -R "$tmp"/. "$2"/
  rm -rf "$tmp"
}

for scope in main test; do
  if [ $scope = main ]; then dest=$build/classes; else dest=$build/test-classes; fi
  mkdir -p "$dest" "$build/aar/$scope"
  for f in "$build/aar/$scope-files"/*.aar; do
    name=$(basename "$f" .aar)
    dir=$build/aar/$scope/$name
    if [ ! -f "$dir/.unpacked" ] || [ "$f" -nt "$dir/.unpacked" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      (cd "$dir" && "$jar" xf "$f")
      for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$j" ] && extract_jar "$j" "$dest"
      done
      touch "$dir/.unpacked"
    fi
  done
done

if ! command -v "$aapt" >/dev/null 2>&1; then
  echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1
fi
[ -f "$framework" ] || { echo "missing $framework: apt-get install android-framework-res" >&2; exit 1; }

r_out=$build/generated-sources/r
mkdir -p "$r_out"
args=(-S "$base/src/main/res")
pkgs=()
[ -n "$extra" ] && pkgs+=("$extra")
for dir in "$build"/aar/main/*/; do
  dir=${dir%/}
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # several AARs may share a package (e.g. android.support.graphics.drawable in 28.0.0)
  if [ -n "$pkg" ] && [[ ":$(IFS=:; echo "${pkgs[*]:-}"):" != *":$pkg:"* ]]; then pkgs+=("$pkg"); fi
done
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
[ ${#pkgs[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")

set -x
"$aapt" package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  -J "$r_out" \
  -F "$build/resources.ap_" \
  "${args[@]}"
# the app keeps its own belrerex.activities.Manifest (permission names): drop aapt's copies
find "$r_out" -name Manifest.java -delete

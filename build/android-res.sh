#!/usr/bin/env bash
# Unpacks the AAR dependencies and makes R and target/resources.ap_ with Debian's aapt2.
# Usage: build/android-res.sh <build dir> <local maven repository>   (run by pom.xml in generate-sources)
set -euo pipefail
out=$1; repo=$2; cd "$(dirname "$0")/.."
asm=$repo/org/ow2/asm/asm/9.11.1/asm-9.11.1.jar:$repo/org/ow2/asm/asm-commons/9.11.1/asm-commons-9.11.1.jar
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/flat" "$out/generated-sources/r"; mkdir -p "$out/flat" "$out/aar-classes" "$out/classes" "$out/generated-sources/r" "$out/aar-x"
links=(); pkgs=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$out/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    # built on the old support library: rewritten to AndroidX names
    if [ "$name" = refresh-layout-kernel ]; then java -cp "$asm" build/Jetify.java "$dir/classes.jar" "$dir/jetified.jar"; mv "$dir/jetified.jar" "$dir/classes.jar"; fi
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$out/aar-classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.MF' 2>/dev/null || true
    unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.MF' 2>/dev/null || true
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$out/flat/$name.zip"
    links+=(-R "$out/flat/$name.zip")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o "$out/flat/app.zip"
extra=$(IFS=:; echo "${pkgs[*]}:com.veltadex.library.social")
aapt2 link -I "$fw" --manifest src/main/AndroidManifest.xml "${links[@]}" -R "$out/flat/app.zip" \
  -A "$out/aar-x/threetenabp/assets" --auto-add-overlay -o "$out/resources.ap_" --java "$out/generated-sources/r" --extra-packages "$extra"

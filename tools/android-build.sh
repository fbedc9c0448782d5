#!/usr/bin/env bash
# Run by Maven in generate-sources: fetches Capacitor's Android sources from npm, unpacks the AARs'
# classes onto the class path and has Debian's aapt make the R classes and the resources apk.
set -euo pipefail
version=$1
t=target
cap=$t/capacitor
if [ ! -d $cap/java ]; then
  rm -rf $t/npm && mkdir -p $t/npm $cap
  (cd $t/npm && npm pack --silent "@capacitor/android@$version" >/dev/null && tar xzf "capacitor-android-$version.tgz")
  cp -r $t/npm/package/capacitor/src/main/{java,res,assets} $cap/
fi

# unpack DIR CLASSES: each AAR of DIR into target/aar, its classes (and libs) into CLASSES
unpack() {
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    out=$t/aar/$(basename "$aar" .aar)
    if [ ! -d "$out" ]; then
      mkdir -p "$out" && unzip -qo "$aar" -d "$out"
      # aapt v1 wants <item type="id"/> where aapt2 takes <id/>
      find "$out/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"( )?/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack $t/aars/main $t/classes
for aar in $t/aars/test/*.aar; do
  if [ -f "$t/aars/main/$(basename "$aar")" ]; then rm "$aar"; fi
done
unpack $t/aars/test $t/test-classes

res=() packages=com.getcapacitor.android
for aar in $t/aars/main/*.aar; do
  out=$t/aar/$(basename "$aar" .aar)
  if [ -n "$(ls -A "$out/res" 2>/dev/null)" ]; then res+=(-S "$out/res"); fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
done

rm -rf $t/assets $t/generated-sources/r && mkdir -p $t/assets $t/generated-sources/r
cp -r $cap/assets/. src/main/assets/. $t/assets/
# --debug-mode makes the app debuggable, as a debug build is: Capacitor only logs then
aapt package -f --debug-mode --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $cap/res "${res[@]}" -A $t/assets -m -J $t/generated-sources/r \
  --custom-package com.calvetra.plugin.audio.player --extra-packages "$packages" -F $t/resources.ap_

#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/, links the app's and their resources with Debian's
# aapt into R classes and target/resources.ap_, and puts their classes on the class paths.
set -eu
cd "$(dirname "$0")/target"
rm -rf unpacked generated-sources/r && mkdir -p unpacked generated-sources/r classes test-classes
res=() pkgs=()
for aar in aar/*/*.aar test-aar/*/*.aar; do
  d=unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $aar in test-aar/*) out=test-classes ;; *) out=classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ $out = classes ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # old aapt wants <item type="id">, no format= on android: attrs in a styleable, and @+id forward references
    find "$d/res" -name '*.xml' -exec perl -0pi -e '
      s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
      s{<attr\b[^>]*name="android:[^>]*>}{$&=~s/\s+format="[^"]*"//r}ge;
      s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout[^/]*/};' {} +
    res+=(-S "$d/res")
    pkgs+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")")
  fi
done
rm -rf classes/META-INF test-classes/META-INF
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_

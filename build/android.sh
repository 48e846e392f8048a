#!/usr/bin/env bash
# Build step that Maven runs at generate-sources (pom.xml, exec-maven-plugin): the AARs that
# maven-dependency-plugin copied to target/aars (target/test-aars for the tests) are unpacked once, their
# classes put on the class paths, and the app's and the libraries' resources compiled by Debian's
# aapt into R classes and into the resources apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=(-S src/main/res)
packages=()
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
for aar in $t/aars/*.aar $t/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  d=$t/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    if [ -d "$d/res" ]; then
      # aapt v1 knows no API 31+ attributes and rejects some newer syntax
      rm -rf "$d"/res/*-v3[1-9]
      find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e '
        s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
        s{<declare-styleable.*?</declare-styleable>}{ (my $s = $&) =~ s{<attr\b[^>]*name="android:[^>]*>}{ (my $a = $&) =~ s/\s+format="[^"]*"//; $a }ge; $s }gse;
        s/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    fi
    case "$aar" in $t/test-aars/*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# Only when a resource, the manifest or a library changed since the last run
[ -z "$(find src/main/res src/main/AndroidManifest.xml $t/aars -newer $t/resources.ap_ 2>/dev/null)" ] &&
  [ -e $t/resources.ap_ ] && exit 0
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_

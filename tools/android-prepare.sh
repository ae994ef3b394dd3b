#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR that maven-dependency-plugin copied and
# puts its classes.jar and libs/*.jar into a class folder, META-INF left out.
# With a third argument (the main AARs), it then runs Debian's aapt on src/main/res merged with
# androidx.core's res: R classes for com.vallador.mobile and androidx.core go to that folder, and
# target/resources.ap_ is the resource package Robolectric reads (see test_config.properties).
# Usage: android-prepare.sh <aar folder> <class folder> [<R folder>]
set -euo pipefail
aars=$1 classes=$2 rdir=${3:-}
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$classes"
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  dir=$aars/unpacked/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$classes"
  done
done
[ -n "$rdir" ] || exit 0

core=$(ls -d "$aars"/unpacked/core-1.*)
# framework-res.apk is API 29 and lacks android:lStar (API 31): aapt stops on it otherwise.
sed -i 's/<item name="android:lStar" format="float"\/>//; s/<attr name="android:lStar"\/>//' \
  "$core/res/values/values.xml"
# Its foregroundServiceType lacks "microphone" (API 30) too: aapt reads the manifest without it.
manifest=$base/target/aapt/AndroidManifest.xml
mkdir -p "$rdir" "$(dirname "$manifest")"
sed 's/|microphone"/"/' "$base/src/main/AndroidManifest.xml" > "$manifest"
aapt package -f -m --auto-add-overlay -M "$manifest" \
  -S "$base/src/main/res" -S "$core/res" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.core \
  -J "$rdir" -F "$base/target/resources.ap_"

#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): Maven puts no AAR on a class path, so the classes of each
# AAR go into target/classes, androidx.test:monitor's into target/test-classes (Robolectric needs
# them), and Debian's aapt makes R and the resource package from res/ and each AAR's res/.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar" "$t/generated-sources/r" && mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/android"
res_args=()
for aar in "$t"/android-libs/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$t/aar/$name"
  dest="$t/classes"
  case "$name" in androidx.*) dest="$t/test-classes";; esac
  [ -f "$t/aar/$name/classes.jar" ] && unzip -q -o "$t/aar/$name/classes.jar" -d "$dest"
  if [ -d "$t/aar/$name/res" ] && [ -n "$(ls -A "$t/aar/$name/res")" ]; then res_args+=(-S "$t/aar/$name/res"); fi
done
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --auto-add-overlay --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat:com.alexvasilkov.gestures \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$t/android/resources.ap_"

#!/usr/bin/env bash
# Unzips each AAR (classes.jar into target/classes) and runs Debian's aapt over the app's and the AARs' resources.
set -e
GEN=$1
mkdir -p target/classes target/aars
S=
P=com.ixlalor.mobile.android.sharebox
for f in target/aar-files/*.aar; do
  d=target/aars/$(basename "$f" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "../../../$f")
  if [ -f "$d/classes.jar" ]; then (cd target/classes && jar xf "../../$d/classes.jar"); fi
done
A=
for d in target/aars/*; do
  # Library assets (threetenabp's TZDB.dat) are merged into the app's, as the Android build does.
  if [ -d "$d/assets" ]; then A="$A -A $d/assets"; fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
# The merged manifest, as the Android build writes it: the package is the application id, class names in full.
sed -e 's/package="com.ixlalor.mobile.android.sharebox"/package="com.ixlalor.picsbox"/' \
    -e 's/android:name="\./android:name="com.ixlalor.mobile.android.sharebox./' src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M target/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" --extra-packages "$P" -F target/resources.ap_

#!/usr/bin/env bash
# Maven resolves AARs but puts none on a class path. This unpacks the ones that
# maven-dependency-plugin listed: their classes go to target/classes (test-only ones to
# target/test-classes), and aapt compiles their res/ with the app's into R.java and the
# resource apk that Robolectric loads.
set -eu
target=$1 gen=$2
res=(-S src/main/res)
n=0
unpack() { # list of AARs, classes folder, skip the AARs in this list
  for aar in $(tr ':' ' ' < "$1"); do
    if [ -n "$3" ] && grep -qF "$aar" "$3"; then continue; fi
    n=$((n + 1))
    dir=$target/aars/$n
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$2"; fi
    done
    if [ -z "$3" ] && [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  done
}
mkdir -p "$target/classes" "$target/test-classes" "$target/aars" "$gen"
unpack "$target/aars-main.txt" "$target/classes" ""
unpack "$target/aars-test.txt" "$target/test-classes" "$target/aars-main.txt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/app.apk" \
  --extra-packages android.support.design:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview:android.support.v7.recyclerview:android.support.v7.appcompat:com.soundcloud.android.crop

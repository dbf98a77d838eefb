#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks each AAR that copy-dependencies put in target/aar, its
# classes into target/classes (test scope: target/test-classes), and makes R.java (the app's and
# each library's) and the resource apk with aapt, the app's resources first, the libraries' under them.
set -e
cd target
rm -rf aars && mkdir -p aars classes test-classes generated-sources/r
res=() packages=()
for aar in aar/*/*.aar; do
  dir=aars/$(basename "$aar" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "../../$aar")
  if [[ $aar == aar/test/* ]]; then out=test-classes; else out=classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
  [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "../$dir/classes.jar")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_

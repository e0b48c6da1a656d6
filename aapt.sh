#!/bin/bash
# Makes R.java and the resource apk with Debian's aapt, from src/main/res and every AAR's res
# (the libraries' R classes are not in their jars), and unpacks each AAR's classes into the build.
set -e
cd "$(dirname "$0")"
T=$(realpath -m "${1:-target}")
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
for f in $T/aar-files/*.aar; do
  n=$(basename $f .aar); mkdir -p $T/aar/$n; unzip -q -o $f -d $T/aar/$n
  [ -f $T/aar/$n/classes.jar ] && unzip -q -o $T/aar/$n/classes.jar -d $T/classes -x "META-INF/*" || true
done
S=""; P=""
for d in $T/aar/*/; do
  case "$d" in *androidx.core.core*) ;; *) [ -d "$d/res" ] && S="$S -S $d/res";; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$pkg" ] && P="$P:$pkg"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages ${P#:}
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
EOT

#!/usr/bin/env bash
# Unpacks the support library AARs (classes onto Maven's class paths, res/ into the resource merge)
# and makes R and the compiled resources with Debian's aapt. Run by the pom (generate-sources).
set -euo pipefail
framework_res=$1
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res="-S src/main/res"
packages=""
for aar in $t/aars/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
    for jar in "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes -x 'META-INF/*'; fi
    done
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
    if [ -s "$d/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
for aar in $t/test-aars/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $t/test-classes -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -I "$framework_res" \
    --extra-packages "${packages#:}" -J $t/generated-sources/r -F $t/resources.ap_
# The project holds its own Manifest.java
rm -f $t/generated-sources/r/com/selnelia/huayumessenger/Manifest.java

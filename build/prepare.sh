#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aars, puts their classes into target/classes, compiles the resources with aapt (which
# also writes every R), builds the native-lib stand-in with gcc against Debian's FFmpeg and makes
# the sample video (target/media/sample.mp4) with Debian's ffmpeg.
set -euo pipefail
JAVA_HOME_DIR="$1"
T=target
# nothing to do when the outputs are newer than every input
if [ -f "$T/resources.ap_" ] && [ -f "$T/native/libnative-lib.so" ] && [ -d "$T/generated-sources/r" ] && \
   [ -f "$T/media/sample.mp4" ] && \
   [ -z "$(find pom.xml build src/main/AndroidManifest.xml src/main/res stubs/native-lib "$T/aars" -newer "$T/resources.ap_" -print -quit)" ]; then
    exit 0
fi
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/native" "$T/media"
res_args=()
packages=(com.norvolin.rallenor.lib_pre_network)
for f in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"
    mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qq -o "$j" -d "$T/classes" 2>/dev/null || true; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 knows only <item type="id" name="x"/>
        { grep -rlZ '<id name=' "$d/res" || true; } | xargs -0 -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
        res_args+=(-S "$d/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
gcc -shared -fPIC -O2 -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
    -o "$T/native/libnative-lib.so" stubs/native-lib/native-lib.c \
    $(pkg-config --cflags --libs libavformat libavcodec libswscale libavutil)
# 20 s of test pattern and tone, H.264 with a key frame every second, and AAC
ffmpeg -v error -y -f lavfi -i testsrc=size=160x120:rate=10:duration=20 -f lavfi -i sine=duration=20 \
    -c:v libx264 -g 10 -pix_fmt yuv420p -c:a aac -b:a 32k "$T/media/sample.mp4"

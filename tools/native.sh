#!/usr/bin/env bash
# Builds the app's native Scanner library (src/main/cpp) against Debian's OpenCV into
# target/native, and links "opencv_java3" there to Debian's OpenCV Java library, so that
# System.loadLibrary("opencv_java3") and ("Scanner") both resolve on java.library.path.
# Usage: native.sh <basedir> <builddir>
set -euo pipefail
B=$1; T=$2; N="$T/native"
mkdir -p "$N"
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
g++ -O2 -fPIC -std=c++17 -I"$JH/include" -I"$JH/include/linux" $(pkg-config --cflags opencv4) \
  -shared -Wl,--as-needed -o "$N/libScanner.so" "$B"/src/main/cpp/*.cpp $(pkg-config --libs opencv4)
ocvjava=$(ls /usr/lib/jni/libopencv_java*.so | head -1)
ln -sfn "$ocvjava" "$N/libopencv_java3.so"

#!/bin/sh
# Builds the JNI library native-lib from src/main/cpp/*.c into <maven target dir>/native/libnative-lib.so
# with the machine's gcc; needs Debian's libmpg123-dev. Usage: build/native.sh <target dir>
set -e
target=${1:?usage: native.sh <maven target dir>}
root=$(cd "$(dirname "$0")/.." && pwd)
jdk=${JAVA_HOME:-}
if [ ! -f "$jdk/include/jni.h" ]; then
    jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
if [ ! -f "$jdk/include/jni.h" ]; then
    echo "native.sh: no jni.h under JAVA_HOME or the javac JDK" >&2
    exit 1
fi
if ! echo '#include <mpg123.h>' | gcc -E -x c - >/dev/null 2>&1; then
    echo "native.sh: mpg123.h missing (apt-get install -y libmpg123-dev)" >&2
    exit 1
fi
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$target/native/libnative-lib.so" "$root"/src/main/cpp/*.c -lmpg123

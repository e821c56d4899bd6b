#!/usr/bin/env bash
# Builds the native stand-in libignition.so (and oggtone, a test-only Ogg Vorbis tone writer) into
# the folder given as the only argument. Needs gcc, a JDK, libjpeg-dev and libvorbis-dev.
set -euo pipefail
out=${1:?usage: build.sh OUTPUT_FOLDER}
src=$(dirname "$0")
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	-o "$out/libignition.so" "$src/ignition.c" -ljpeg -lvorbisfile
gcc -O2 -Wall -o "$out/oggtone" "$src/oggtone.c" -lvorbisenc -lvorbis -logg -lm

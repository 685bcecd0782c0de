#!/usr/bin/env bash
# Runs example/Example.java after the build (see README): a fresh SoftHSM2 token and work folder under target/example.
set -e
cd "$(dirname "$0")/.."
out="$PWD/target/example"
rm -rf "$out"
mkdir -p "$out/tokens"
printf 'directories.tokendir = %s\nobjectstore.backend = file\n' "$out/tokens" > "$out/softhsm2.conf"
export SOFTHSM2_CONF="$out/softhsm2.conf"
softhsm2-util --init-token --free --label "MoldSign example" --so-pin 12345678 --pin 1234 > /dev/null
mvn -q -B dependency:build-classpath -Dmdep.outputFile="$out/classpath.txt"
xvfb-run -a java -Djava.util.logging.config.file=/dev/null \
    -cp "target/classes:$(cat "$out/classpath.txt")" example/Example.java "$out" 1234

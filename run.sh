#!/usr/bin/env bash
# Starts the stand-in server (stubs/server) on 127.0.0.1:$PORT (8080), then the app against it: there is no device
# here, so MainActivity runs under Robolectric (src/test/kotlin/com/velvivio/app/AppStart.kt) and prints its screen.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8080}
./build.sh -q test-compile
mvn -q -B -ntp exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.velvivio.stubs.StandInServer -Dexec.args="$PORT" &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; do sleep 1; done
mvn -q -B -ntp surefire:test -Dtest=AppStart -Dvelvivio.backend="http://127.0.0.1:$PORT"

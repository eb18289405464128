#!/usr/bin/env bash
# The start: prosody for chat, then the launcher screen under Robolectric (the host), which starts the stub
# REST server on 127.0.0.1:8080 in-process, prints the texts on the screen and saves target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/prosody/start.sh
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false

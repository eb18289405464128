#!/bin/bash
# Starts the chat server (prosody, a stand-in for the app's backend XMPP server) in the background
# unless something already listens on 127.0.0.1:5222, then waits until the port answers.
# Usage: start.sh [data dir]   (default /tmp/belrerex-prosody/data)
dir=$(cd "$(dirname "$0")" && pwd)
up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
up && { echo "prosody already listening on 5222"; exit 0; }
export BELREREX_PROSODY_DATA="${1:-/tmp/belrerex-prosody/data}"
mkdir -p "$BELREREX_PROSODY_DATA"
nohup prosody --config "$dir/prosody.cfg.lua" >/tmp/belrerex-prosody.out 2>&1 &
for i in $(seq 100); do
	up && { echo "prosody listening on 127.0.0.1:5222 (data $BELREREX_PROSODY_DATA)"; exit 0; }
	sleep 0.1
done
echo "prosody did not start; see /tmp/belrerex-prosody.log" >&2
exit 1

#!/bin/bash
# The start: runs the ad-server stand-in (stubs/) on a free local port with a data file, then
# opens AdSyncList against it under Robolectric as a host app would, and prints the screen.
# Usage: ./start.sh [DATA.json]   (default stubs/ads.json)
set -e
cd "$(dirname "$0")"
data=${1:-stubs/ads.json}
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
log=$(mktemp)
python3 stubs/ad_server.py "$data" "$port" > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; rm -f "$log"' EXIT
until grep -q listening "$log"; do kill -0 $server; sleep 0.1; done
mvn -q -B -Pstart test -Dbase_url="http://127.0.0.1:$port/" 2>&1 | sed 's/\x1b\[[0-9;]*m//g' \
    | grep -v -e '^\[Robolectric\] WARN' -e '^Invalid ID' -e '^$' || true
echo "--- the ad server stand-in recorded:"
cat "$log"

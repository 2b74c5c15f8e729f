#!/usr/bin/env bash
# Starts the stand-ins on loopback, chronyd as the NTP server and firebase-server as Firebase's
# Realtime Database, runs the Maven command it is given pointed at them, then stops both.
stubs=$(cd "$(dirname "$0")" && pwd)
mkdir -p /tmp/sb-stubs
chronyd -x -d -u root -f "$stubs/chrony.conf" > /tmp/sb-stubs/chronyd.log 2>&1 &
ntp=$!
"$stubs/node_modules/.bin/firebase-server" -p 5111 -a 127.0.0.1 -s owner -n 127.0.0.1:5111 > /tmp/sb-stubs/firebase.log 2>&1 &
database=$!
trap 'kill $ntp $database' EXIT
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/5111) 2>/dev/null && break; sleep 0.2; done
"$@" -Dsntp.host=127.0.0.1 -Dsntp.port=11123 "-Dfirebase.url=http://127.0.0.1:5111?ns=sb"

#!/usr/bin/env bash
# Starts the stand-in servers (stubs/server.py) in the background and waits until they answer.
cd "$(dirname "$0")"
bash stop.sh
nohup python3 server.py > .run.log 2>&1 &
echo $! > .server.pid
for _ in $(seq 1 60); do
  grep -q 'serving' .run.log 2>/dev/null && { cat .run.log; exit 0; }
  sleep 0.5
done
cat .run.log; exit 1

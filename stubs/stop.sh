#!/usr/bin/env bash
# Stops the stand-in servers started by start.sh.
cd "$(dirname "$0")"
[ -f .server.pid ] && kill "$(cat .server.pid)" 2>/dev/null; rm -f .server.pid; true

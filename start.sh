#!/usr/bin/env bash
# The start: hosts SparkIme under Robolectric, with the AI proxy stand-in (stubs/ai_proxy.py) on this machine.
# Usage: bash start.sh [--ask N] [--pick N] text to type
set -euo pipefail
cd "$(dirname "$0")"
port=${SPARK_PROXY_PORT:-8765}
python3 stubs/ai_proxy.py "$port" &
proxy=$!
trap 'kill $proxy' EXIT
mvn -B -q test-compile exec:java -Dexec.args="--proxy http://127.0.0.1:$port/ $*"

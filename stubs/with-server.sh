#!/usr/bin/env bash
# Runs a command with the stand-in server (stubs/server.py) up on 127.0.0.1:8765, and stops the server after it.
# A server already listening there is used as it is.
here=$(cd "$(dirname "$0")" && pwd)
up() { python3 -c 'import socket,sys; s=socket.socket(); sys.exit(s.connect_ex(("127.0.0.1", 8765)))'; }
pid=
if ! up; then
    python3 "$here/server.py" & pid=$!
    trap 'kill $pid 2>/dev/null' EXIT
    for _ in $(seq 50); do up && break; sleep 0.1; done
fi
"$@"

#!/usr/bin/env bash
# The project's commands, for a new user on a clean checkout:
#   ./app.sh test                 builds everything and runs the tests
#   ./app.sh start CODE [SECONDS] starts the ELW stand-in with pairing code CODE and the app
# Dependencies are fetched first; tests and the start then run in a private network namespace whose
# only link is loopback, because the app's discovery broadcasts to 255.255.255.255.
set -euo pipefail
cd "$(dirname "$0")"
isolated() { unshare -n bash -c 'ip link set lo up && ip route add default dev lo && exec "$@"' isolated "$@"; }
# Builds online first, and fetches surefire's JUnit provider, which surefire asks for only when it runs.
prepare() {
    mvn -B -q test-compile
    mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2
}
case "${1:-}" in
    test) prepare; isolated mvn -B -o test ;;
    *) echo "usage: ./app.sh test | ./app.sh start CODE [SECONDS]" >&2; exit 2 ;;
esac

#!/usr/bin/env bash
# The project's commands, for a new user on a clean checkout:
#   ./app.sh test                 builds everything and runs the tests
#   ./app.sh start CODE [SECONDS] starts the ELW stand-in with pairing code CODE and the app
# Dependencies are fetched first; tests and the start then run in a private network namespace whose
# only link is loopback, because the app's discovery broadcasts to 255.255.255.255.
set -euo pipefail
cd "$(dirname "$0")"
isolated() { unshare -n bash -c 'ip link set lo up && ip route add default dev lo && exec "$@"' isolated "$@"; }
# Builds online first (surefire itself resolves even when it skips the tests), and fetches surefire's
# JUnit provider, which surefire asks for only when it runs tests.
prepare() {
    mvn -B -q test -DskipTests
    mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2
}
case "${1:-}" in
    test) prepare; isolated mvn -B -o test ;;
    start)
        code="${2:?usage: ./app.sh start CODE [SECONDS]}"
        prepare
        mvn -B -q -o dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
        classes="target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)"
        # The ELW stand-in runs in the background until its ready line; then the app runs and draws its screen.
        rm -f target/elw.log
        isolated bash -c 'java -cp "$1" de.fenlenor.stubs.ElwStub "$2" > >(tee target/elw.log) 2>&1 &
            elw=$!
            for _ in $(seq 150); do grep -q "^ELW bereit" target/elw.log 2>/dev/null && break; sleep 0.2; done
            java -cp "$1" -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
                -Djavax.net.ssl.trustStore=target/relay-trust.p12 -Djavax.net.ssl.trustStorePassword=fenlenor \
                de.fenlenor.stubs.StartApp "$3"
            result=$?
            kill $elw; wait $elw 2>/dev/null
            exit $result' start "$classes" "$code" "${3:-20}"
        echo "Bild des Startbildschirms: $PWD/target/home.png" ;;
    *) echo "usage: ./app.sh test | ./app.sh start CODE [SECONDS]" >&2; exit 2 ;;
esac

#!/usr/bin/env bash
# Stands in for the app's hosting: runs the stand-in server (stubs/server/server.js), which plays all the
# app's https hosts on 127.0.0.1:443, around one command.
# Usage: bash stubs/serve.sh CMD [ARGS...]   e.g. bash stubs/serve.sh mvn -B verify
# Makes stubs/.tls/server.p12 (self-signed, SANs = the hosts in stubs/hosts) and stubs/.tls/truststore.p12
# when missing (password changeit), runs npm ci when stubs/server/node_modules is missing, starts the
# server in the background (log: target/stub-server.log), waits until it answers, runs CMD, stops the
# server and exits with CMD's status.
set -euo pipefail
cd "$(dirname "${BASH_SOURCE[0]}")/.."
if [ $# -eq 0 ]; then
    echo "usage: bash stubs/serve.sh CMD [ARGS...]" >&2
    exit 2
fi

TLS=stubs/.tls
if [ ! -f "$TLS/server.p12" ] || [ ! -f "$TLS/truststore.p12" ]; then
    rm -rf "$TLS"
    mkdir -p "$TLS"
    san=$(awk '!/^[[:space:]]*#/ { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' stubs/hosts)
    keytool -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=Telridor stand-in server" -ext "SAN=${san}dns:localhost,ip:127.0.0.1" \
        -storetype PKCS12 -keystore "$TLS/server.p12" -storepass changeit -keypass changeit -noprompt
    keytool -exportcert -alias stub-server -storetype PKCS12 -keystore "$TLS/server.p12" \
        -storepass changeit -rfc -file "$TLS/server.crt"
    keytool -importcert -alias stub-server -file "$TLS/server.crt" -storetype PKCS12 \
        -keystore "$TLS/truststore.p12" -storepass changeit -noprompt
fi

if [ ! -d stubs/server/node_modules ]; then
    (cd stubs/server && npm ci --no-audit --no-fund)
fi

mkdir -p target
node stubs/server/server.js >target/stub-server.log 2>&1 &
server_pid=$!
trap 'kill "$server_pid" 2>/dev/null || true; wait "$server_pid" 2>/dev/null || true' EXIT

ready=no
for _ in $(seq 1 60); do
    if ! kill -0 "$server_pid" 2>/dev/null; then
        echo "The stand-in server stopped; its log (target/stub-server.log):" >&2
        cat target/stub-server.log >&2
        exit 1
    fi
    if node -e "require('https').get({ host: '127.0.0.1', port: 443, path: '/api/online_users', rejectUnauthorized: false, timeout: 2000 },
            () => process.exit(0)).on('timeout', () => process.exit(1)).on('error', () => process.exit(1))" 2>/dev/null; then
        ready=yes
        break
    fi
    sleep 0.5
done
if [ "$ready" != yes ]; then
    echo "The stand-in server did not answer on 127.0.0.1:443; see target/stub-server.log" >&2
    exit 1
fi

set +e
"$@"
status=$?
exit "$status"

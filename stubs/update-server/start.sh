#!/usr/bin/env bash
# STAND-IN start: the update server on https://localhost:PORT/, serving FOLDER.
# Makes a self-signed certificate for "localhost" with keytool on first use (target/update-server/).
# Usage: stubs/update-server/start.sh FOLDER [PORT]
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
folder="$1"
port="${2:-8443}"
store="$here/../../target/update-server/keystore.p12"
password=changeit
mkdir -p "$(dirname "$store")"
if [ ! -f "$store" ]; then
    keytool -genkeypair -alias update -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=localhost -ext SAN=dns:localhost \
        -storetype PKCS12 -keystore "$store" -storepass "$password" -keypass "$password" >/dev/null 2>&1
fi
echo "Trust store for the client: -Djavax.net.ssl.trustStore=$store -Djavax.net.ssl.trustStorePassword=$password"
exec java "$here/UpdateServer.java" "$folder" "$port" "$store" "$password"

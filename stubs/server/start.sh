#!/bin/bash
# Plain stand-in of the phone service / wake relay for runs and tests on this machine: makes the
# hosts file that maps their names to 127.0.0.1 and the key store holding the stand-in's
# self-signed certificate (its key for the servers, the certificate as trusted for the app), then
# prints the JVM options that point a run at them. Usage: bash stubs/server/start.sh [dir]
set -e
dir=$(mkdir -p "${1:-target/horizon}" && cd "${1:-target/horizon}" && pwd)
store=$dir/horizon.p12
printf '127.0.0.1 localhost horizon-link.example wakerelay.example %s\n' "$(hostname)" > "$dir/hosts"
if [ ! -f "$store" ]; then
  keytool -genkeypair -alias horizon -keyalg EC -groupname secp256r1 -dname CN=horizon-link.example \
    -ext SAN=dns:horizon-link.example,dns:wakerelay.example -validity 3650 \
    -keystore "$store" -storetype PKCS12 -storepass horizon >/dev/null 2>&1
  keytool -exportcert -alias horizon -keystore "$store" -storepass horizon -file "$dir/horizon.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias horizon-ca -file "$dir/horizon.cer" -keystore "$store" -storepass horizon >/dev/null 2>&1
fi
echo "-Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$store -Djavax.net.ssl.trustStorePassword=horizon"

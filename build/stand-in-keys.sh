#!/usr/bin/env bash
# Makes the tests' hosts file (target/stand-in/hosts: the names of stubs/server/hosts mapped to a
# loopback address of this checkout's own, so that test runs of several checkouts on one machine
# each have their stand-in server), the server's key and the tests' trust store
# (target/stand-in/server.p12 and truststore.p12, password "standin"): one self-signed certificate
# whose SANs are those host names. The key is remade whenever stubs/server/hosts is newer.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stand-in
hosts=stubs/server/hosts
n=$(pwd | cksum | cut -d' ' -f1)
mkdir -p "$out"
sed -E "s/^127\.0\.0\.1([[:space:]])/127.$((n % 250 + 1)).$((n / 250 % 250 + 1)).1\1/" "$hosts" > "$out/hosts"
if [ -f "$out/truststore.p12" ] && [ "$out/truststore.p12" -nt "$hosts" ]; then exit 0; fi
rm -f "$out"/server.* "$out/truststore.p12"
san=$(grep -v '^\s*#' "$hosts" | awk '{for (i = 2; i <= NF; i++) printf ",dns:%s", $i}')
keytool -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass standin -alias standin \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in -ext "SAN=${san#,}" 2>/dev/null
keytool -exportcert -keystore "$out/server.p12" -storepass standin -alias standin -file "$out/server.crt" 2>/dev/null
keytool -importcert -noprompt -keystore "$out/truststore.p12" -storetype PKCS12 -storepass standin \
  -alias standin -file "$out/server.crt" 2>/dev/null

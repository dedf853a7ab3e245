#!/usr/bin/env bash
# Runs COMMAND beside the stand-in firmware server (stubs/FirmwareServer.java) on 127.0.0.1:443:
#     bash stubs/firmware-server.sh COMMAND...
# Makes the server's certificate (for firmware.vendor.example) and the trust store that the tests name, in target/,
# when they are missing; serves FIRMWARE_DIR (default target/firmware), which it exports to COMMAND; stops the
# server afterwards and exits with COMMAND's status. COMMAND runs in the project's root.
set -u
export FIRMWARE_DIR=$(realpath -m "${FIRMWARE_DIR:-$(dirname "$0")/../target/firmware}")
cd "$(dirname "$0")/.." || exit 2
store=target/firmware-server.p12
trust=target/firmware-truststore.p12
pass=changeit
mkdir -p target "$FIRMWARE_DIR"
if [ ! -f "$store" ] || [ ! -f "$trust" ]; then
  rm -f "$store" "$trust"
  keytool -genkeypair -keystore "$store" -storetype PKCS12 -storepass "$pass" -alias firmware -keyalg RSA \
    -keysize 2048 -validity 3650 -dname CN=firmware.vendor.example -ext SAN=dns:firmware.vendor.example 2>/dev/null &&
  keytool -exportcert -rfc -keystore "$store" -storepass "$pass" -alias firmware > target/firmware-server.pem &&
  keytool -importcert -noprompt -keystore "$trust" -storetype PKCS12 -storepass "$pass" -alias firmware \
    -file target/firmware-server.pem >/dev/null 2>&1 || { echo "firmware-server: could not make the certificate" >&2; exit 2; }
fi

java stubs/FirmwareServer.java "$store" "$pass" &
pid=$!
for _ in $(seq 150); do
  kill -0 "$pid" 2>/dev/null || { echo "firmware-server: the server did not start" >&2; exit 2; }
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  sleep 0.2
done

"$@"
status=$?
kill "$pid" 2>/dev/null
wait "$pid" 2>/dev/null
exit $status

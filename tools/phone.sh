#!/bin/sh
# Starts the app on the phone stand-in (stubs/device) with the backend stand-in (stubs/server); the phone's
# commands come one a line from standard input (see stubs/device/device/PhoneSession.java). An optional argument
# names a data file of what the backend offers (ads, coupon, prize, menus, a newer version), as stubs/server/backend/offers.json.
set -e
data=${1:+$(realpath "$1")}
cd "$(dirname "$0")/.."
mvn -B -q --no-transfer-progress test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test < /dev/null
exec java --add-opens=java.base/java.io=ALL-UNNAMED -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote -Djava.security.manager=allow -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=target/hosts ${data:+-Dbackend.data=$data} \
  -Djavax.net.ssl.trustStore=target/backend.jks -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" device.PhoneSession

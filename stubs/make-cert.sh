#!/bin/sh
# Regenerates the stand-in server's self-signed certificate (SAN = every name in stubs/hosts)
# and the trust store the test JVM uses (-Djavax.net.ssl.trustStore=stubs/trust.p12, password changeit).
set -e
cd "$(dirname "$0")"
SAN=$(grep -v '^#' hosts | awk '{for (i = 2; i <= NF; i++) print "DNS:" $i}' | sort -u | paste -sd, -)
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=shop-stand-in \
  -keyout server/key.pem -out server/cert.pem -addext "subjectAltName=$SAN,IP:127.0.0.1"
rm -f trust.p12
keytool -importcert -noprompt -alias stand-in -file server/cert.pem \
  -keystore trust.p12 -storetype PKCS12 -storepass changeit

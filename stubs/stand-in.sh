#!/usr/bin/env bash
# Stand-in for the web endpoints Galrefen calls (search, Wikipedia and DuckDuckGo APIs, result
# pages, the update site). It is NOT the real services: stubs/stand_in.py answers them from
# stubs/corpus.json on 127.0.0.1:443, for tests on a machine without network.
#
#   bash stubs/stand-in.sh start   # makes target/stub/{CA, server cert, truststore.jks, hosts}, starts the server
#   bash stubs/stand-in.sh stop    # stops it
#
# The names are pointed at it by settings, not code. JVM flags for the app's test run:
#   -Djdk.net.hosts.file=target/stub/hosts -Djavax.net.ssl.trustStore=target/stub/truststore.jks
#   -Djavax.net.ssl.trustStorePassword=changeit
# Binding port 443 needs root.
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/stub
PIDFILE=$D/pid

running() { [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; }

make_certs() {
  mkdir -p "$D"
  local hosts; hosts=$(python3 stubs/stand_in.py --hosts)
  if [ ! -f "$D/ca.pem" ] || [ ! -f "$D/truststore.jks" ]; then
    rm -f "$D/truststore.jks" "$D/hosts"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout "$D/ca.key" -out "$D/ca.pem" \
      -subj "/CN=Galrefen stand-in test CA" \
      -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
    keytool -importcert -noprompt -alias galrefen-stand-in-ca -file "$D/ca.pem" \
      -keystore "$D/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1
  fi
  # The server certificate is remade whenever the list of names changes (corpus.json hosts).
  if [ "$(cat "$D/hosts" 2>/dev/null)" != "127.0.0.1 $hosts" ] || [ ! -f "$D/server.pem" ]; then
    local san; san=$(printf 'DNS:%s,' $hosts); san=${san%,}
    openssl req -newkey rsa:2048 -nodes -keyout "$D/server.key" -out "$D/server.csr" \
      -subj "/CN=Galrefen stand-in" 2>/dev/null
    printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nextendedKeyUsage=serverAuth\n' "$san" > "$D/server.ext"
    openssl x509 -req -in "$D/server.csr" -CA "$D/ca.pem" -CAkey "$D/ca.key" -CAcreateserial \
      -days 825 -sha256 -extfile "$D/server.ext" -out "$D/server.pem" 2>/dev/null
    echo "127.0.0.1 $hosts" > "$D/hosts"
  fi
}

start() {
  if running; then echo "stand-in already running, pid $(cat "$PIDFILE")"; return 0; fi
  make_certs
  python3 stubs/stand_in.py --cert "$D/server.pem" --key "$D/server.key" --dir "$D" \
    > "$D/server.log" 2>&1 &
  echo $! > "$PIDFILE"
  for _ in $(seq 1 50); do
    if curl -sf -o /dev/null --cacert "$D/ca.pem" --resolve updates.galrefen.test:443:127.0.0.1 \
        https://updates.galrefen.test/version.json; then
      echo "stand-in running, pid $(cat "$PIDFILE")"; return 0
    fi
    running || break
    sleep 0.2
  done
  echo "stand-in did not start; see $D/server.log:" >&2; cat "$D/server.log" >&2
  stop; return 1
}

stop() {
  if running; then kill "$(cat "$PIDFILE")"; fi
  rm -f "$PIDFILE"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac

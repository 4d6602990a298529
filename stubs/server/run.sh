#!/usr/bin/env bash
# Stand-in for the Juvenile app's backend: builds, starts and stops the local stub server, for tests and
# the start command. Main class: StubServer (default package), run in the foreground with
#   java -cp <workdir>/classes:<gson.jar> StubServer <workdir>/stub.p12 stubs/server/seed.json
# Usage:
#   run.sh prepare <workdir> <gson-jar>  compile to <workdir>/classes; make (if absent) <workdir>/stub.p12
#                                        (self-signed RSA 2048, SAN = every name in ./hosts) and
#                                        <workdir>/truststore.p12 (both PKCS12, password changeit)
#   run.sh start <workdir> <gson-jar>    prepare, stop an earlier server of <workdir>, start in the background
#                                        (<workdir>/stub.pid, <workdir>/stub.log); returns once 127.0.0.1:443 answers
#   run.sh stop <workdir>                stop the server started from <workdir>
#   run.sh serve <workdir> <gson-jar>    prepare, then run the server in the foreground (the build runs it so,
#                                        and ends it when the build ends)
#   run.sh await <workdir>               return once 127.0.0.1:443 answers (30 s at most)
# Clients: -Djdk.net.hosts.file=stubs/server/hosts -Djavax.net.ssl.trustStore=<workdir>/truststore.p12
#          -Djavax.net.ssl.trustStorePassword=changeit. The server binds 127.0.0.1:443 (HTTPS) and :80 (HTTP,
#          for the Qiniu SDK's default http uploads), so it runs as root; it needs no ffmpeg or network.
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
CMD="${1:-}"; W="${2:-}"; GSON="${3:-}"
usage() { echo "usage: $0 prepare|start <workdir> <gson-jar> | stop <workdir>" >&2; exit 2; }
[ -n "$CMD" ] && [ -n "$W" ] || usage
mkdir -p "$W"; W="$(cd "$W" && pwd)"

prepare() {
  [ -f "$GSON" ] || { echo "run.sh: gson jar not found: '$GSON'" >&2; exit 1; }
  mkdir -p "$W/classes"
  javac -nowarn -encoding UTF-8 -d "$W/classes" -cp "$GSON" "$HERE"/*.java
  if [ ! -f "$W/stub.p12" ]; then
    local san
    san="$(sed 's/#.*//' "$HERE/hosts" | tr -s ' \t' '\n\n' | grep -v -e '^$' -e '^127\.0\.0\.1$' | sort -u | sed 's/^/dns:/' | paste -sd, -)"
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=apis-app.service.example, O=Juvenile test stub" \
      -ext "SAN=$san,ip:127.0.0.1" -keystore "$W/stub.p12" -storetype PKCS12 -storepass changeit -keypass changeit
    rm -f "$W/truststore.p12"
  fi
  if [ ! -f "$W/truststore.p12" ]; then
    keytool -exportcert -rfc -alias stub -keystore "$W/stub.p12" -storetype PKCS12 -storepass changeit -file "$W/stub.pem"
    keytool -importcert -noprompt -alias stub -file "$W/stub.pem" -keystore "$W/truststore.p12" -storetype PKCS12 -storepass changeit
  fi
}

stop() {
  [ -f "$W/stub.pid" ] || return 0
  local pid; pid="$(cat "$W/stub.pid")"
  if [ -n "$pid" ] && grep -qa StubServer "/proc/$pid/cmdline" 2>/dev/null; then
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    kill -9 "$pid" 2>/dev/null || true
  fi
  rm -f "$W/stub.pid"
}

start() {
  prepare
  stop
  nohup java -Djava.awt.headless=true -cp "$W/classes:$GSON" StubServer "$W/stub.p12" "$HERE/seed.json" \
    >"$W/stub.log" 2>&1 </dev/null &
  local pid=$!
  echo "$pid" >"$W/stub.pid"
  for _ in $(seq 150); do
    if ! kill -0 "$pid" 2>/dev/null; then
      echo "run.sh: the stub server exited; its log ($W/stub.log):" >&2; cat "$W/stub.log" >&2; rm -f "$W/stub.pid"; exit 1
    fi
    if grep -q "STUB READY" "$W/stub.log" && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
      echo "stub server running (pid $pid, log $W/stub.log)"; return 0
    fi
    sleep 0.2
  done
  echo "run.sh: the stub server did not answer on 127.0.0.1:443 within 30 s; its log:" >&2
  cat "$W/stub.log" >&2; stop; exit 1
}

serve() {
  prepare
  exec java -Djava.awt.headless=true -cp "$W/classes:$GSON" StubServer "$W/stub.p12" "$HERE/seed.json"
}

await() {
  for _ in $(seq 150); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && return 0; sleep 0.2; done
  echo "run.sh: nothing answers on 127.0.0.1:443" >&2; exit 1
}

case "$CMD" in
  prepare) prepare ;;
  serve) serve ;;
  await) await ;;
  start) start ;;
  stop) stop ;;
  *) usage ;;
esac

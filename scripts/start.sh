#!/usr/bin/env bash
# Starts Brivivan on this machine: the database, EchoServer (the IP device stand-in) on
# ECHO_PORT (default 4999), the serial device stand-in (socat) at SERIAL_DEV (default /dev/ttyS40),
# and the webapp in Jetty at http://localhost:${PORT:-8080}/Brivivan/.
# catalina.home is target/catalina, whose webapps/Brivivan is the exploded webapp.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8080}
ECHO_PORT=${ECHO_PORT:-4999}
bash scripts/db.sh
mvn -B -q package -DskipTests
# the appliance script stand-ins that MaintenanceAction runs
mkdir -p /opt/brivivan/bin && install -m 755 stubs/bin/*.sh /opt/brivivan/bin/
mkdir -p target/catalina/logs
if ! (exec 3<>/dev/tcp/127.0.0.1/$ECHO_PORT) 2>/dev/null; then
  nohup java -cp target/classes com.brivivan.hardware.EchoServer "$ECHO_PORT" > target/catalina/logs/echoserver.log 2>&1 &
  echo "EchoServer on 127.0.0.1:$ECHO_PORT, output in target/catalina/logs/echoserver.log"
fi
# The serial device stand-in: a socat pseudo-terminal at SERIAL_DEV (serial port 41 is /dev/ttyS40),
# bridged to EchoServer.
SERIAL_DEV=${SERIAL_DEV:-/dev/ttyS40}
if [ ! -e "$SERIAL_DEV" ]; then
  for i in $(seq 20); do (exec 3<>/dev/tcp/127.0.0.1/$ECHO_PORT) 2>/dev/null && break; sleep 0.5; done
  nohup socat pty,raw,echo=0,link="$SERIAL_DEV" tcp:127.0.0.1:"$ECHO_PORT" > target/catalina/logs/socat.log 2>&1 &
  echo "Serial stand-in $SERIAL_DEV bridged to EchoServer"
fi
exec mvn -B jetty:deploy-war -Djetty.daemon=false -Djetty.http.port="$PORT" \
  -Djetty.stop.port=$((PORT - 1)) -Dbrivivan.db="${BRIVIVAN_DB:-brivivan}"

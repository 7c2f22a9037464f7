#!/usr/bin/env bash
# Runs every test: a new test database (brivivan_test), then mvn verify (unit tests, then the web
# tests against the webapp and EchoServer that verify starts on this machine).
set -euo pipefail
cd "$(dirname "$0")/.."
export BRIVIVAN_DB=${BRIVIVAN_DB:-brivivan_test}
BRIVIVAN_DB_FRESH=1 bash scripts/db.sh
# the appliance script stand-ins that MaintenanceAction runs
mkdir -p /opt/brivivan/bin && install -m 755 stubs/bin/*.sh /opt/brivivan/bin/
exec mvn -B verify -Dbrivivan.db="$BRIVIVAN_DB" "$@"

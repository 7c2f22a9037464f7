#!/usr/bin/env bash
# Readies MariaDB for Brivivan: installs it if missing, starts it, creates the database and its
# user, and loads the schema and the starting rows into a new database.
# BRIVIVAN_DB names the database (default brivivan); BRIVIVAN_DB_FRESH=1 drops it first.
set -euo pipefail
cd "$(dirname "$0")/.."
DB=${BRIVIVAN_DB:-brivivan}
if ! command -v mysqld >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server
fi
if ! mariadb -uroot -e 'select 1' >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
  for _ in $(seq 60); do mariadb -uroot -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
fi
[ "${BRIVIVAN_DB_FRESH:-0}" = 1 ] && mariadb -uroot -e "DROP DATABASE IF EXISTS \`$DB\`"
if ! mariadb -uroot -e "USE \`$DB\`" 2>/dev/null; then
  mariadb -uroot -e "CREATE DATABASE \`$DB\` DEFAULT CHARACTER SET utf8mb4"
  mariadb -uroot "$DB" < src/main/sql/schema.sql
  mariadb -uroot "$DB" < src/main/sql/seed.sql
fi
mariadb -uroot -e "CREATE USER IF NOT EXISTS 'brivivan'@'localhost' IDENTIFIED BY 'brivivan';
  CREATE USER IF NOT EXISTS 'brivivan'@'127.0.0.1' IDENTIFIED BY 'brivivan';
  GRANT ALL ON \`$DB\`.* TO 'brivivan'@'localhost'; GRANT ALL ON \`$DB\`.* TO 'brivivan'@'127.0.0.1';"
echo "database $DB ready"

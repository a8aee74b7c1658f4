#!/usr/bin/env bash
# Installs Debian's mariadb-server when it is missing, starts it when it is not running, and
# creates the database and user that the tests and the example use (DB_NAME, DB_USER, DB_PASSWORD).
set -euo pipefail
DB_NAME=${DB_NAME:-renberio}
DB_USER=${DB_USER:-renberio}
DB_PASSWORD=${DB_PASSWORD:-renberio}
SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo

if ! command -v mariadbd >/dev/null 2>&1; then
    $SUDO apt-get update
    $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! $SUDO mariadb-admin ping --silent >/dev/null 2>&1; then
    $SUDO service mariadb start
fi
for i in $(seq 1 30); do
    $SUDO mariadb-admin ping --silent >/dev/null 2>&1 && break
    sleep 1
done
$SUDO mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB_NAME\` DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'127.0.0.1';
SQL
echo "MariaDB is running: database $DB_NAME, user $DB_USER"

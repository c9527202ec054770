#!/usr/bin/env bash
# Readies a Debian machine, as root, for the ACS: installs and starts MariaDB, Redis and fuser,
# creates the database, its user and tables with the seed row, writes /clouddata/myacs/ip.conf
# and a random tunnel.key when they are missing and makes the self-signed HTTPS keystore.
# Running it again does no harm.
set -euo pipefail
cd "$(dirname "$0")"
DATA=/clouddata/myacs

need=()
command -v mysqld >/dev/null || need+=(mariadb-server)
command -v redis-server >/dev/null || need+=(redis-server)
command -v fuser >/dev/null || need+=(psmisc)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi

mysqladmin ping >/dev/null 2>&1 || service mariadb start
redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes
for _ in $(seq 30); do
  mysqladmin ping >/dev/null 2>&1 && redis-cli ping >/dev/null 2>&1 && break
  sleep 1
done

mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS acs CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'acs'@'localhost' IDENTIFIED BY 'acs';
CREATE USER IF NOT EXISTS 'acs'@'127.0.0.1' IDENTIFIED BY 'acs';
GRANT ALL PRIVILEGES ON acs.* TO 'acs'@'localhost';
GRANT ALL PRIVILEGES ON acs.* TO 'acs'@'127.0.0.1';
SQL
mysql -uroot acs < src/main/sql/schema.sql
mysql -uroot acs < src/main/sql/seed.sql

mkdir -p "$DATA"
if [ -e "$DATA/myisamsupport" ] && [ "$(mysql -uroot -N acs -e "SELECT engine FROM information_schema.tables
    WHERE table_schema='acs' AND table_name='tbl_acs_device_gps'")" != "MRG_MyISAM" ]; then
  mysql -uroot acs < src/main/sql/gps_myisam.sql
fi
[ -s "$DATA/ip.conf" ] || echo 127.0.0.1 > "$DATA/ip.conf"
# the key that signs the ACS's requests to the tunnel server, shared with that server
[ -s "$DATA/tunnel.key" ] || (umask 077; head -c 32 /dev/urandom | od -An -tx1 | tr -d ' \n' > "$DATA/tunnel.key")
[ -f "$DATA/keystore.p12" ] || keytool -genkeypair -alias acs -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 \
  -keystore "$DATA/keystore.p12" -storepass changeit -keypass changeit
echo "setup done"

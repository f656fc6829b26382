#!/usr/bin/env bash
# Stand-in for Microsoft SQL Server's setup: installs MariaDB when it is missing, starts it without
# systemd, and creates the database "ldap", its user "ldap" (password "ldap", over 127.0.0.1) and
# the schema. Running it again does no harm. Run from the repository root, as root.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
service mariadb status >/dev/null 2>&1 || service mariadb start

mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS ldap CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'ldap'@'127.0.0.1' IDENTIFIED BY 'ldap';
CREATE USER IF NOT EXISTS 'ldap'@'localhost' IDENTIFIED BY 'ldap';
GRANT ALL ON ldap.* TO 'ldap'@'127.0.0.1';
GRANT ALL ON ldap.* TO 'ldap'@'localhost';
SQL
mariadb ldap < src/main/resources/schema.sql

#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it, and creates the user that
# the tests and the example log in with over TCP at 127.0.0.1:3306. Running it twice does no harm.
set -e
if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    service mariadb start
fi
mariadb -e "CREATE USER IF NOT EXISTS 'lbd'@'127.0.0.1' IDENTIFIED BY 'lbd'"

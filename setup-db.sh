#!/bin/bash
# Installs and starts MariaDB when needed, and creates the database user
# that config/dbconfig.properties names.
set -e

if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mariadb -uroot -e 'select 1' >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- --user=mysql
    for i in $(seq 1 60); do
        mariadb -uroot -e 'select 1' >/dev/null 2>&1 && break
        sleep 1
    done
fi

# the server may skip name resolution: a TCP connection to localhost then comes from 127.0.0.1
for host in localhost 127.0.0.1; do
    mariadb -uroot -e "CREATE USER IF NOT EXISTS 'obvavex'@'$host' IDENTIFIED BY 'obvavex'; GRANT ALL ON *.* TO 'obvavex'@'$host'"
done

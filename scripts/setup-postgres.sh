#!/usr/bin/env bash
# Installs (when missing) and starts PostgreSQL 15 with PostGIS 3, then creates the role and the
# two databases the service uses: onecode (business tables, schema platform for the platform
# stand-ins) and onecode_gis (survey layers, with the postgis extension). Safe to run again.
set -euo pipefail

if [ "$(id -u)" -eq 0 ]; then SUDO=""; AS_PG="runuser -u postgres --"; else SUDO="sudo"; AS_PG="sudo -u postgres"; fi

if ! dpkg -s postgresql-15-postgis-3 >/dev/null 2>&1 || ! dpkg -s postgresql >/dev/null 2>&1; then
    $SUDO apt-get update -q
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q postgresql postgresql-15-postgis-3
fi

if ! pg_lsclusters -h | grep -q '^15 *main'; then
    $SUDO pg_createcluster 15 main
fi
if ! pg_lsclusters -h | grep -q '^15 *main .*online'; then
    $SUDO pg_ctlcluster 15 main start
fi
for _ in $(seq 1 30); do
    pg_isready -q -h localhost -p 5432 && break
    sleep 1
done

psql_admin() { $AS_PG psql -v ON_ERROR_STOP=1 -qtA "$@"; }

if [ "$(psql_admin -c "SELECT 1 FROM pg_roles WHERE rolname = 'onecode'")" != "1" ]; then
    psql_admin -c "CREATE ROLE onecode LOGIN PASSWORD 'onecode'"
fi
for db in onecode onecode_gis; do
    if [ "$(psql_admin -c "SELECT 1 FROM pg_database WHERE datname = '$db'")" != "1" ]; then
        psql_admin -c "CREATE DATABASE $db OWNER onecode"
    fi
done
psql_admin -d onecode -c "CREATE SCHEMA IF NOT EXISTS platform AUTHORIZATION onecode"
psql_admin -d onecode_gis -c "CREATE EXTENSION IF NOT EXISTS postgis"
echo "PostgreSQL ready: databases onecode and onecode_gis on localhost:5432 (role onecode)"

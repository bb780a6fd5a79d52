#!/usr/bin/env bash
# Starts the stand-in servers on localhost: one PostgreSQL cluster that serves the Oracle stand-in
# (database redwood, stubs/redwood.sql) and the EDB stand-in (database edb, stubs/edb.sql).
# Password authentication, user postgres, password postgres. Running it again is harmless.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${MTK_STANDIN_PORT:-55432}
dir=${MTK_STANDIN_DIR:-/tmp/mtk-standin}
bin=$(dirname "$(readlink -f "$(command -v pg_ctl || ls -d /usr/lib/postgresql/*/bin/pg_ctl | sort -V | tail -1)")")

as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
sql() { as_pg "$bin/psql" -X -q -v ON_ERROR_STOP=1 -h "$dir" -p "$port" -U postgres "$@"; }

if [ ! -s "$dir/data/PG_VERSION" ]; then
    mkdir -p "$dir"
    [ "$(id -u)" = 0 ] && chown postgres "$dir"
    echo postgres > "$dir/pw" && chmod 644 "$dir/pw"
    as_pg "$bin/initdb" -D "$dir/data" -U postgres --pwfile="$dir/pw" -E UTF8 --locale=C.UTF-8 --auth-local=trust --auth-host=scram-sha-256 >/dev/null
    rm "$dir/pw"
fi
if ! as_pg "$bin/pg_ctl" -D "$dir/data" status >/dev/null; then
    as_pg "$bin/pg_ctl" -D "$dir/data" -l "$dir/log" -w -o "-p $port -k $dir -c listen_addresses=localhost" start >/dev/null
fi
for db in redwood edb; do
    if [ -z "$(sql -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = '$db'")" ]; then
        sql -d postgres -c "CREATE DATABASE $db"
        sql -d "$db" -1 < "$here/$db.sql" || { sql -d postgres -c "DROP DATABASE $db"; exit 1; }
    fi
done
echo "stand-in servers up on localhost:$port"

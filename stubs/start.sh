#!/usr/bin/env bash
# Loads the search index schema (src/main/resources/search.sql) and the stand-in archive
# (stubs/archive.sql over stubs/archive/) into the PostgreSQL database named in
# src/main/resources/annex.properties (created where it is missing), then starts the web app.
# With --load-only it only loads.
set -euo pipefail
cd "$(dirname "$0")/.."

url=$(sed -n 's/^corpusDbURL=//p' src/main/resources/annex.properties)
db=${url##*/}
db=${db%%\?*}
psql=(psql -X -q -h 127.0.0.1 -p 5432 -U postgres)

if [ "$("${psql[@]}" -d postgres -tA -v db="$db" <<< "SELECT 1 FROM pg_database WHERE datname = :'db'")" != "1" ]; then
    "${psql[@]}" -d postgres -v db="$db" <<< 'CREATE DATABASE :"db"'
fi
"${psql[@]}" -d "$db" -v ON_ERROR_STOP=1 -f src/main/resources/search.sql
"${psql[@]}" -d "$db" -v archive="$PWD/stubs/archive" -f stubs/archive.sql

if [ "${1:-}" = "--load-only" ]; then
    exit 0
fi
exec mvn -B jetty:run

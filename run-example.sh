#!/usr/bin/env bash
# Starts the promotion server's stand-in (stubs/PromoServer.java) and runs the example that plays the
# Unity game's part (example/UnityGameExample.java) under Robolectric. Settings go on as -D options:
#   ./run-example.sh -Dexample.fb=PAGE -Dexample.insta=LINK -Dexample.installed=PKG,PKG -Dexample.shows=N
# PROMO_DATA is the server's folder (default stubs/promo), PROMO_PORT its port on 127.0.0.1 (default 8089).
set -eu
cd "$(dirname "$0")"
port=${PROMO_PORT:-8089}
java stubs/PromoServer.java "$port" "${PROMO_DATA:-stubs/promo}" &
server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=UnityGameExample -Dsurefire.failIfNoSpecifiedTests=false \
	-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" "$@"

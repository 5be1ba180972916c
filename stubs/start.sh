#!/usr/bin/env bash
# Starts the stand-ins for the hosts that are not here (ComProxy with the fiscal printer, the hub, the update and
# statistics servers) and then the agent, under a display with a tray, in the working folder stubs/run/.
set -eu
STUBS="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(dirname "$STUBS")"
RUN="$STUBS/run"
cd "$ROOT"
[ "${BUILD:-1}" = 0 ] || mvn -q -B -DskipTests package
mkdir -p "$RUN/patches"
cp -n "$STUBS/agent.properties" "$RUN/" || true
cp target/ComProxyUpdater.jar "$RUN/"
CP="$ROOT/target/test-classes:$ROOT/target/classes:$ROOT/target/lib/*"
CODE="${HUB_CODE:-$(shuf -i 10000-99999 -n 1)}"
export PATH="$STUBS/bin:$PATH"

net start ComProxy
java -cp "$CP" stubs.HubStub 8481 "$CODE" "$STUBS/hub-data.json" "$RUN/hub" >>"$RUN/hub.log" 2>&1 &
java -cp "$CP" stubs.UpdateStub 8482 "$RUN/patches" >>"$RUN/update.log" 2>&1 &
java -cp "$CP" stubs.StatisticsStub 8483 "$RUN/statistics" >>"$RUN/statistics.log" 2>&1 &
trap 'kill $(jobs -p) 2>/dev/null; net stop ComProxy >/dev/null 2>&1' EXIT
echo "Код подключения к Кабинету (hub stand-in): $CODE"

cd "$RUN"
bash "$STUBS/display.sh" java -jar "$ROOT/target/cynelin-agent-1.0.0.jar" 2>&1 | tee -a agent.log

#!/bin/bash
# Starts the app as a user would see it: the MQTT broker (Debian's mosquitto, on loopback; stopped by
# its PID when this script ends) and the stand-in app server on loopback (started in-process by the
# test base), then the launcher activity in Robolectric (the app's host here). Saves a PNG of the
# screen it shows as target/start-screen.png and prints which activity is on top.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${MQTT_PORT:-18830}
mkdir -p target
mosquitto -p "$port" > target/mosquitto.log 2>&1 &
broker=$!
trap 'kill "$broker" 2>/dev/null || true; wait "$broker" 2>/dev/null || true' EXIT
for _ in $(seq 100); do
  (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
  kill -0 "$broker" 2>/dev/null || { cat target/mosquitto.log; exit 1; }
  sleep 0.1
done
echo "MQTT broker: mosquitto at 127.0.0.1:$port (pid $broker)"
mvn -B -ntp -q -Dstyle.color=never test -Dtest=StartActivityTest -Dsurefire.failIfNoSpecifiedTests=false \
  -Dmqtt.host=127.0.0.1 -Dmqtt.port="$port" "$@"
grep -h "^On top:" target/surefire-reports/*StartActivityTest-output.txt
echo "Screen: target/start-screen.png"

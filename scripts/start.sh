#!/bin/bash
# Starts the app as a user would see it: the stand-in app server on loopback (started in-process by the
# test base), then the launcher activity in Robolectric (the app's host here). Saves a PNG of the screen
# it shows as target/start-screen.png and prints which activity is on top.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -ntp -q -Dstyle.color=never test -Dtest=StartActivityTest -Dsurefire.failIfNoSpecifiedTests=false "$@"
grep -h "^On top:" target/surefire-reports/*StartActivityTest-output.txt
echo "Screen: target/start-screen.png"

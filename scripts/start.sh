#!/bin/bash
# Starts the app as a user would see it: the MQTT broker and the stand-in app server on loopback, then the
# launcher activity in Robolectric (the app's host here). Saves a PNG of the screen under target/ and prints
# which activity is on top.
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -B -ntp -Dstyle.color=never test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.app=true "$@"

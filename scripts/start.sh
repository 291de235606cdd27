#!/usr/bin/env bash
# Start command: builds if needed, then runs the app under Robolectric from its launcher entry with
# the REST stand-in started (stubs/host/co/prisator/stubs/StartApp.java). Arguments name views to
# tap in turn, e.g. `scripts/start.sh fl_activity_welcome_get_started fl_activity_home_tip activity_home_record:2000`.
# Screens go to target/screens/; the exit status is non-zero when the app crashed.
set -eu
cd "$(dirname "$0")/.."
exec mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.taps="$*"

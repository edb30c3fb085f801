#!/usr/bin/env bash
# Starts the program: the stubs/ server on localhost and the launcher screen under Robolectric
# (src/test/java/com/solvotro/common/StartApp.java); prints what the screen shows, saves target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false

#!/bin/sh
# Builds the game and starts it in MicroEmulator, in a window or, with --headless, without a
# display; the leaderboard server stand-in runs beside it on the port that the JAD names.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP="target/test-classes:$(cat target/classpath.txt)"
PORT=$(sed -n 's|^Gamarama-URL: http://127.0.0.1:\([0-9]*\)/.*|\1|p' target/Game.jad)
java -cp "$CP" LeaderboardServer "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT INT TERM
MAIN=org.microemu.app.Main
if [ "$1" = "--headless" ]; then MAIN=org.microemu.app.Headless; OPTIONS=-Djava.awt.headless=true; fi
java $OPTIONS -cp "$CP" $MAIN --rms file --propertiesjad target/Game.jad --appclasspath target/Game.jar MIB

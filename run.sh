#!/bin/sh
# Builds the game and starts it in MicroEmulator: in a window, or without a display with --headless.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP="target/test-classes:$(cat target/classpath.txt)"
MAIN=org.microemu.app.Main
if [ "$1" = "--headless" ]; then MAIN=org.microemu.app.Headless; OPTIONS=-Djava.awt.headless=true; fi
exec java $OPTIONS -cp "$CP" $MAIN --rms file --propertiesjad target/Game.jad --appclasspath target/Game.jar MIB

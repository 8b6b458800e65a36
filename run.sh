#!/usr/bin/env bash
# Starts the program as a user runs it: builds the jar if needed, then MicroEmulator's window
# with app.jad's properties and the MIDlet dzebb.MainMidlet.
set -e
cd "$(dirname "$0")"
[ -f target/messenger-1.0.jar ] || mvn -q -DskipTests package
[ -f target/classpath.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/messenger-1.0.jar:$(cat target/classpath.txt)"
exec java -cp "$CP" org.microemu.app.Main --usesystemclassloader --propertiesjad app.jad dzebb.MainMidlet "$@"

#!/usr/bin/env bash
# Starts the program as a user runs it: builds it if needed, starts the stand-in chat server on
# loopback, then MicroEmulator's window with app.jad's properties and the MIDlet dzebb.MainMidlet.
#   ./run.sh server   only the stand-in server (restart it by hand to see a reconnect)
#   ./run.sh nochat   the chat port closed: only the stand-in HTTP endpoint (app.jad RMA1) runs
set -e
cd "$(dirname "$0")"
[ -f target/messenger-1.0.jar ] && [ -d target/test-classes/stubserver ] || mvn -q -DskipTests package
[ -f target/classpath.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/messenger-1.0.jar:$(cat target/classpath.txt)"
SERVER="java -cp target/test-classes:$CP stubserver.ChatServer app.jad stubs/accounts.txt"
[ "$1" = server ] && exec $SERVER
[ "$1" = nochat ] && shift && SERVER="java -cp target/test-classes:$CP stubserver.HttpEndpoint app.jad"
$SERVER & SERVER_PID=$!
trap 'kill $SERVER_PID' EXIT
java -Dsupports.video.capture=true -cp "$CP" org.microemu.app.Main --usesystemclassloader --impl org.microemu.cldc.file.FileSystem --propertiesjad app.jad dzebb.MainMidlet "$@"

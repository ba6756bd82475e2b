#!/usr/bin/env bash
# Builds the MIDlet jar and starts the game: the server stand-in (stubs/server) on port 7777 and the
# MicroEmulator window with the MIDlet, under Xvfb on :99 when there is no display.
# Keys and screenshots: see README.md. Ctrl-C stops what it started.
set -eu
cd "$(dirname "$0")"
PORT=${PORT:-7777}
EMU_HOME=${EMU_HOME:-/tmp/emu-home}

mvn -q -DskipTests package
mvn -q dependency:build-classpath -Dmdep.includeGroupIds=org.microemu -Dmdep.outputFile=target/host.cp >/dev/null
HOST_CP=$(cat target/host.cp)
STUBS=target/rpg-client-1.0-stubs.jar
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT

if [ -f target/classes/server/GameServer.class ]; then
    java -cp "target/classes:$HOST_CP" server.GameServer "$PORT" &
    pids+=($!)
fi

if [ -z "${DISPLAY:-}" ]; then
    Xvfb :99 -screen 0 1024x768x24 -nolisten tcp &
    pids+=($!)
    export DISPLAY=:99
    sleep 1
fi

java -Duser.home="$EMU_HOME" -cp "$HOST_CP:$STUBS" org.microemu.app.Main \
    --impl org.microemu.cldc.file.FileSystem "$PWD/target/rpg-client-1.0.jar" &
pids+=($!)
# The emulator opens its launcher with the MIDlet selected: the right soft key (F2) starts it.
xdotool search --sync --name '^MicroEmulator$' >/dev/null
sleep 3
xdotool mousemove 100 42 click 1
xdotool key F2
wait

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

# Started by class name, with the suite's attributes from a JAD: the emulator then calls startApp
# outside its event thread, so the splash is painted during startApp's pause (from its launcher it
# is not).
JAD=target/rpg-client-1.0.jad
printf '%s\n' "MIDlet-1: RpgClient,,pip.WuLin2MIDLet" "MIDlet-Name: RpgClient" "MIDlet-Vendor: unnamed" \
    "MIDlet-Version: 1.0" "MIDlet-Jar-URL: rpg-client-1.0.jar" "MicroEdition-Profile: MIDP-2.0" \
    "MicroEdition-Configuration: CLDC-1.1" > "$JAD"
java -Duser.home="$EMU_HOME" -cp "$HOST_CP:$STUBS:target/rpg-client-1.0.jar" org.microemu.app.Main \
    --impl org.microemu.cldc.file.FileSystem pip.WuLin2MIDLet --propertiesjad "$JAD" &
pids+=($!)
wait

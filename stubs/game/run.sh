#!/usr/bin/env bash
# Starts the stand-in game, which loads the mod: stubs/game/run.sh [--neoforge] [--client] <game folder> < session.txt
# Built by `mvn -B verify` at the repository root; runs with $JAVA_HOME/bin/java (else java), JDK 21 or newer.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
options=()
folder=""
for arg in "$@"; do
  case "$arg" in
    --neoforge|--client) options+=("$arg") ;;
    -*) echo "unknown option $arg" >&2; exit 2 ;;
    *) folder="$arg" ;;
  esac
done
if [ -z "$folder" ]; then
  echo "usage: $0 [--neoforge] [--client] <game folder> < session.txt" >&2
  exit 2
fi
if [ ! -f "$here/target/classpath" ]; then
  echo "$here/target/classpath is missing: build first with mvn -B verify" >&2
  exit 1
fi
caller="$PWD"
mkdir -p "$folder"
cd "$folder"
# The mixin agent applies the mixin configs the loader part reads from the mod's metadata.
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" \
  -javaagent:"$here/../agent/target/wild-battle-api-mixin-agent.jar" \
  -Dstandin.callerDir="$caller" \
  -cp "$here/target/classes:$(cat "$here/target/classpath")" \
  com.github.ralvivel.standingame.StandInGame "${options[@]}" 2>&1

#!/usr/bin/env bash
# Starts the mod in the host stand-in's console: ./start.sh [LINES_FILE] (default: standard input).
# Builds once when target/ is missing; the world lives in ./run/ (MAPS3D_ROOT overrides it);
# MAPS3D_DEDICATED=true starts it as a dedicated server that the local client joins as a remote one.
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/maps3d-1.0.0-agent.jar ] || mvn -B -q package -DskipTests >&2
exec java -Djava.awt.headless=true -Dstandin.root="${MAPS3D_ROOT:-run}" -Dstandin.dedicated="${MAPS3D_DEDICATED:-false}" -javaagent:target/maps3d-1.0.0-agent.jar=maps3d.mixins.json \
    -cp "target/classes:$(cat target/classpath.txt)" standin.Console "$@"

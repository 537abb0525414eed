#!/usr/bin/env bash
# Builds the plug-in and starts a PowerNukkit server in server/ with it.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:copy-dependencies -DincludeScope=provided -DoutputDirectory=server/lib
mkdir -p server/plugins
cp target/SimpleGenerator-0.5.jar server/plugins/
cd server
exec java -cp 'lib/*' cn.nukkit.Nukkit --language eng

#!/usr/bin/env bash
# Copies the AARs the pom names into .aar and unpacks each into .aar/<artifactId>, whose classes.jar
# the pom uses as a system dependency. Run before any other Maven goal: Maven checks system paths first.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q dependency:copy@copy-aars
for aar in .aar/*.aar; do
    dir=${aar%.aar}
    [ -f "$dir/classes.jar" ] || (mkdir -p "$dir" && cd "$dir" && jar xf "../$(basename "$aar")")
done

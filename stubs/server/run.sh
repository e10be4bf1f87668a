#!/bin/sh
# Compiles and starts the stand-in servers (standin.StandIn) from the project root; arguments are
# passed on (e.g. --dsPort=18443, --stateDir=target/standin, --help). Needs a JDK 17 and the Gson
# and BouncyCastle jars in the local Maven repository (any Maven build of the app fetches them).
set -e
cd "$(dirname "$0")/../.."
M2="${M2_REPO:-$HOME/.m2/repository}"
CP="$M2/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar"
for artifact in bcprov bcpkix bcutil; do
  CP="$CP:$M2/org/bouncycastle/$artifact-jdk18on/1.78.1/$artifact-jdk18on-1.78.1.jar"
done
mkdir -p target/standin-classes
javac -nowarn -d target/standin-classes -cp "$CP" $(find stubs/server -name '*.java')
exec java -cp "target/standin-classes:$CP" standin.StandIn "$@"

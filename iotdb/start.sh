#!/usr/bin/env bash
# Starts the IoTDB 0.9.3 server (from Maven Central) on 127.0.0.1:6667, user root/root, data under work/iotdb.
# Runs in the foreground; log in work/iotdb/server.log.
set -e
cd "$(dirname "$0")/.."
[ -d work/iotdb/lib ] || mvn -B -q -f iotdb/pom.xml dependency:copy-dependencies -DoutputDirectory="$PWD/work/iotdb/lib"
mkdir -p work/iotdb/home/conf
cp iotdb/iotdb-engine.properties work/iotdb/home/conf/
exec java -DIOTDB_HOME="$PWD/work/iotdb/home" -cp "$PWD/work/iotdb/lib/*" org.apache.iotdb.db.service.IoTDB > work/iotdb/server.log 2>&1

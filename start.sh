#!/usr/bin/env bash
# Builds the stand-in server (stubs/) and the plug-in, puts the fresh jar into run/plugins/ and
# starts the stand-in server in run/. Console lines are read from standard input (see README.md).
# A new run/ gets a config.yml whose update check and Discord webhook point at the web stand-in
# on localhost:8089 (java -cp stubs/target/paper-standin-1.0-server.jar standin.WebStandin 8089 <version>).
set -e
cd "$(dirname "$0")"
mvn -q -B -f stubs/pom.xml install -DskipTests
mvn -q -B package -DskipTests
mkdir -p run/plugins/PlayerReport
cp target/PlayerReport-*.jar run/plugins/PlayerReport.jar
if [ ! -f run/plugins/PlayerReport/config.yml ]; then
  sed -e 's#^  checkUrl: .*#  checkUrl: "http://localhost:8089/update"#' \
      -e 's#^  webhookUrl: .*#  webhookUrl: "http://localhost:8089/webhook"#' \
      src/main/resources/config.yml > run/plugins/PlayerReport/config.yml
fi
# bStats starts with the plug-in; here it sends nothing out.
[ -f run/plugins/bStats/config.yml ] || { mkdir -p run/plugins/bStats; echo "enabled: false" > run/plugins/bStats/config.yml; }
cd run
exec java -jar ../stubs/target/paper-standin-1.0-server.jar

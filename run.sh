#!/bin/sh
# Starts the APA server stand-in on loopback, then a real Eclipse 4.34 workbench with the plug-in, the
# stub bundles and the example host. Build first with "xvfb-run -a mvn -B clean verify".
# Usage: ./run.sh [PASSWORD]  (the server accepts APAUSER with the password secret)
set -e
cd "$(dirname "$0")"
PORT=${APA_PORT:-30123}
java stubs/apa-server/ApaServer.java "$PORT" APAUSER secret 1.0.0 OBS001,OBS002,OBS003 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
mkdir -p run
D=example/target/dependency
B=""
for j in $D/*.jar com.lanvovik.apa.cics/target/*.jar stubs/*/target/*.jar example/target/*.jar; do
  case "$j" in */org.eclipse.osgi-*|*/org.eclipse.equinox.launcher-*|*/com.lanvovik.*|*/com.ibm.cics.*) case "$j" in */dependency/*) continue;; esac;; esac
  unzip -p "$j" META-INF/MANIFEST.MF 2>/dev/null | grep -q '^Bundle-SymbolicName' || continue
  case "$j" in
    *org.apache.felix.scr-*) s="@1:start";;
    *org.eclipse.equinox.common-*) s="@2:start";;
    *org.eclipse.core.runtime-*) s="@start";;
    *) s="";;
  esac
  B="$B${B:+,}reference:file:$PWD/$j$s"
done
printf 'osgi.framework=file:%s\nosgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n' \
  "$PWD/$(ls $D/org.eclipse.osgi-*.jar | head -1)" "$B" > run/config.ini
# The launcher, unlike the framework's own main, shuts the framework down when the workbench closes.
java -jar $D/org.eclipse.equinox.launcher-*.jar -configuration run -data run/workspace -clean \
  -apa APA 127.0.0.1 "$PORT" APAUSER "${1:-secret}"

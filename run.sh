#!/bin/sh
# Starts the assembled program (built by `mvn install`) in Equinox:
#   ./run.sh window            the main window
#   ./run.sh cli <arguments>   the command-line application, e.g. ./run.sh cli --scan --timeout=5
# ECLIPSE_HOME may name a copy of runtime/target/eclipse; JAVA_OPTS carries system properties (e.g. -Dorg.solbevo.upnp.elp.enabled=true); DATA the workspace.
E=${ECLIPSE_HOME:-$(cd "$(dirname "$0")/runtime/target/eclipse" && pwd)}
app=$1
shift
exec java $JAVA_OPTS -jar "$E/plugins/org.eclipse.equinox.launcher.jar" -framework org.eclipse.osgi.jar \
  -configuration "$E/configuration" -data "${DATA:-$E/workspace}" -clean -consoleLog \
  -application "org.solbevo.upnp.standalone.$app" "$@"

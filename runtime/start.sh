#!/bin/sh
# Starts the program: Equinox with the e4 workbench and the bundles that the build gathered in
# target/plugins. Its arguments go to the workbench, e.g. -nl en_US.
cd "$(dirname "$0")/target" || exit 1
mkdir -p configuration
{
	echo "osgi.bundles=$(ls "$PWD"/plugins/*.jar | grep -v -e /org.eclipse.osgi.jar -e /org.eclipse.equinox.launcher.jar \
		| sed -e 's/^/reference:file:/' -e 's/\(equinox.common\|felix.scr\|equinox.event\).jar$/&@2:start/' \
		-e 's/core.runtime.jar$/&@start/' | paste -sd,)"
	echo "eclipse.application=org.eclipse.e4.ui.workbench.swt.E4Application"
	echo "eclipse.product=com.bluefox-swiss.bluefox.rcp.app.product"
	echo "org.osgi.framework.bootdelegation=sun.awt.*"
} > configuration/config.ini
exec java -Dosgi.framework=file:plugins/org.eclipse.osgi.jar -jar plugins/org.eclipse.equinox.launcher.jar \
	-configuration configuration "$@"

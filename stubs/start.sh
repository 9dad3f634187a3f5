#!/bin/sh
# The start command (stands in for installing and opening the app on a device): builds, then runs the
# launcher com.ellavel.yl.StartApp under Robolectric, which starts stubs.CmsServer and stubs.PushServer
# in-process, sets the proxy, opens the app, prints the visible texts and saves target/screen.png.
cd "$(dirname "$0")/.." || exit 1
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false || exit 1
echo "Screen picture: $(pwd)/target/screen.png"

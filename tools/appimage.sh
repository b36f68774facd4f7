#!/bin/bash
# Stand-in for the launcher's Linux install, an AppImage (jpackage + appimagetool are not run here), so that the
# self-update can be applied. Run after the Maven build (mvn compile); lays out under target/:
#   DorraVoLauncher.AppDir/  the install image, as LauncherInstallLocator finds it from the running java:
#       runtime/  a Java runtime made with jlink from this machine's JDK (a copy of it when the JDK has no jmods)
#       app/      the launcher's classes as dorravo-launcher.jar plus its dependency jars
#       bin/DorraVoLauncher  stand-in for jpackage's native launcher: starts runtime/bin/java on app/*
#   DorraVoLauncher.AppImage  stand-in for the AppImage file: exports APPIMAGE as its own path and starts
#       the image's runtime/bin/java with the stubs' hosts file and trust store, as exec:exec does.
# Start the launcher as target/DorraVoLauncher.AppImage; the update replaces that file and starts the new one.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
image="$root/target/DorraVoLauncher.AppDir"
[ -d "$root/target/classes/dev" ] || { echo "build first: mvn -B -ntp -q compile" >&2; exit 1; }
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
rm -rf "$image" && mkdir -p "$image/bin" "$image/app"
if [ -d "$jdk/jmods" ]; then
  jlink --module-path "$jdk/jmods" --add-modules ALL-MODULE-PATH --no-header-files --no-man-pages --output "$image/runtime"
else
  cp -rL "$jdk" "$image/runtime"
fi
jar --create --file "$image/app/dorravo-launcher.jar" -C "$root/target/classes" .
(cd "$root" && mvn -B -ntp -q dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$image/app")
cat > "$image/bin/DorraVoLauncher" <<'EOF'
#!/bin/sh
# Stand-in for jpackage's native launcher: the bundled runtime on app/*.
dir=$(cd "$(dirname "$0")/.." && pwd)
exec "$dir/runtime/bin/java" -cp "$dir/app/*" dev.dorravo.launcher.MainKt "$@"
EOF
cat > "$root/target/DorraVoLauncher.AppImage" <<EOF
#!/bin/sh
# Stand-in for DorraVoLauncher.AppImage (launcher 3.7.0): the AppImage runtime sets APPIMAGE to the image's path
# and starts the launcher from the mounted image, here $image.
export APPIMAGE="\$(readlink -f "\$0")"
exec "$image/runtime/bin/java" -Djdk.net.hosts.file="$root/stubs/.run/hosts" \\
  -Djavax.net.ssl.trustStore="$root/stubs/.run/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \\
  -cp "$image/app/*" dev.dorravo.launcher.MainKt "\$@"
EOF
chmod +x "$image/bin/DorraVoLauncher" "$root/target/DorraVoLauncher.AppImage"
echo "$root/target/DorraVoLauncher.AppImage"

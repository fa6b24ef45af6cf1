#!/usr/bin/env bash
# Stand-in for the Android SDK's platforms/android-22/android.jar, which no registry serves:
# the API classes of com.google.android:android:4.1.1.4 (Maven Central) plus the running JDK's
# java.base classes, which Soot needs inside the platform jar to load an apk.
# Usage: bash stubs/android-platform.sh [config folder, default ~/Desktop/AndroidCrash_config]
set -euo pipefail
out=$(mkdir -p "${1:-$HOME/Desktop/AndroidCrash_config}/libs/android-platforms/android-22" && cd "$_" && pwd)
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact=com.google.android:android:4.1.1.4 -DoutputDirectory="$tmp"
"$java_home/bin/jmod" extract --dir "$tmp/base" "$java_home/jmods/java.base.jmod"
rm "$tmp/base/classes/module-info.class"
cp "$tmp/android-4.1.1.4.jar" "$tmp/android.jar"
"$java_home/bin/jar" uf "$tmp/android.jar" -C "$tmp/base/classes" .
mv "$tmp/android.jar" "$out/android.jar"

#!/bin/sh
# Compiles the example against one part's build and runs it: example/run.sh 001_junit
# Build first with the README's command. JUNIT_JAR may point at another junit-3.8.1.jar.
set -e
part=${1:?usage: example/run.sh 001_junit|002_junit|003_junit}
cd "$(dirname "$0")"
junit=${JUNIT_JAR:-$HOME/.m2/repository/junit/junit/3.8.1/junit-3.8.1.jar}
classpath=../$part/target/classes:$junit
out=$(mktemp -d)
trap 'rm -rf "$out"' EXIT
javac -nowarn -d "$out" -cp "$classpath" VatTest.java
cp VatTest.properties "$out"
java -cp "$out:$classpath" junit.textui.TestRunner VatTest

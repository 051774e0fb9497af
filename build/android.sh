#!/bin/sh
# Run by the build (maven-antrun-plugin) from the project root: unpacks each AAR and puts its classes
# on the class path, makes R and the resource apk that Robolectric loads with Debian's aapt, and makes
# the gateway stand-in's key store and the trust store that the tests and the start command use.
# Arguments: AAR folder, test AAR folder, framework-res.apk, store password.
set -e
aars=$1; test_aars=$2; framework=$3; password=$4

unpack() {
    for f in "$1"/*.aar; do
        [ -f "$f" ] || continue
        d=${f%.aar}
        rm -rf "$d"
        unzip -q -o "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -q -o "$j" -x 'META-INF/*' -d "$2"; fi
        done
    done
}

mkdir -p target/classes target/test-classes target/generated-sources/r
unpack "$aars" target/classes
unpack "$test_aars" target/test-classes

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    $(for r in "$aars"/*/res; do [ -d "$r" ] && echo "-S $r"; done) \
    -A src/main/assets -I "$framework" -J target/generated-sources/r -F target/zenlalor.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:com.google.android.gms.common

# keytool won't overwrite an alias: make both stores afresh.
rm -f target/gateway.p12 target/truststore.p12 target/gateway.cer
keytool -genkeypair -alias gateway -keyalg RSA -validity 3650 -dname CN=ws.localhost \
    -ext SAN=dns:ws.localhost,ip:127.0.0.1 -storetype PKCS12 -keystore target/gateway.p12 \
    -storepass "$password" 2>/dev/null
keytool -exportcert -alias gateway -keystore target/gateway.p12 -storepass "$password" \
    -file target/gateway.cer 2>/dev/null
keytool -importcert -noprompt -alias gateway -file target/gateway.cer -storetype PKCS12 \
    -keystore target/truststore.p12 -storepass "$password" 2>/dev/null

#!/usr/bin/env bash
# Makes what the Java build needs beside the sources: R and the resource package (aapt, against
# Debian's framework-res.apk), Robolectric's test_config.properties, a certificate for the stand-in
# servers, and the native stand-in library. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/generated-sources/r $T/classes $T/lib $T/test-classes/com/android/tools
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J $T/generated-sources/r -F $T/resources.ap_
# R is compiled here, as the first commit's R.java in the same package is left out of the build
javac -nowarn -d $T/classes $T/generated-sources/r/com/mivilin/ignitioneu/android/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mivilin.ignitioneu.android
PROPS
# A self-signed certificate for the stand-in servers of stubs/ (made by the first build, no key in
# the tree), and a trust store holding it, which the tests use.
if [ ! -f $T/stubs-tls.p12 ]; then
	keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
		-ext SAN=dns:rc.example,dns:crashlog.example,dns:localhost,ip:127.0.0.1 \
		-keystore $T/stubs-tls.p12 -storetype PKCS12 -storepass changeit -noprompt 2>/dev/null
	keytool -exportcert -alias stub -keystore $T/stubs-tls.p12 -storepass changeit -file $T/stubs-tls.cer 2>/dev/null
	keytool -importcert -alias stub -file $T/stubs-tls.cer -keystore $T/stubs-trust.p12 -storetype PKCS12 \
		-storepass changeit -noprompt 2>/dev/null
fi
bash stubs/native/build.sh $T/lib

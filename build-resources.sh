#!/usr/bin/env bash
# Called by pom.xml (generate-sources) in target/: unpacks the AARs that Maven copied to aars/, puts their
# classes.jar into classes/, and runs Debian's aapt over the app's and the AARs' resources. It makes the
# library R classes in gen/, resources.ap_ and Robolectric's test_config.properties.
set -e
basedir=$1 framework=$2
rm -rf aar gen; mkdir -p aar gen classes test-classes/com/android/tools
pkgs='' res=''
for a in aars/*.aar; do
	d=aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
	if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
	if [ -d "$d/res" ]; then
		# aapt v1 rejects <id name="x"/>
		find "$d/res" -name '*.xml' -exec sed -i -E 's|<id name=("[^"]*")[^/]*/>|<item type="id" name=\1/>|g' {} +
		res="$res -S $d/res"
	fi
	pkgs="$pkgs:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M "$basedir/src/main/AndroidManifest.xml" -S "$basedir/src/main/res" $res \
	-I "$framework" -J gen --custom-package androidx.appcompat --extra-packages "${pkgs#:}" -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.obdaria\n' \
	"$basedir/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties

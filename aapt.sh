#!/bin/sh
# Unpacks the support library's AARs that maven-dependency-plugin copied to target/aar: their
# classes go to target/classes and their resources are packaged with the app's, so that aapt makes
# R for the app and for each library package.
set -e
cd target
mkdir -p classes generated-sources/r
S=
P=
for a in aar/*.aar; do
	d=${a%.aar}
	# An AAR is unpacked once; the next builds reuse it.
	if [ ! -d $d ]; then
		mkdir -p $d.part
		(cd $d.part && jar xf ../../$a)
		(cd classes && jar xf ../$d.part/classes.jar)
		mv $d.part $d
	fi
	if [ -d $d/res ]; then
		S="$S -S $d/res"
		P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
	fi
done
aapt package -f -m --auto-add-overlay --extra-packages ${P#:} -J generated-sources/r -M ../src/main/AndroidManifest.xml \
	-S ../src/main/res $S -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_

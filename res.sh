#!/bin/sh
# Run by the build: unpacks the aars and links the resources with aapt2.
set -e
T=target; R=""; P=""
mkdir -p $T/x $T/r $T/classes
for a in $T/dependency/*.aar; do
  d=$T/x/$(basename $a); unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $T/classes
  [ ! -d $d/res ] || { aapt2 compile --dir $d/res -o $d.zip; R="$R -R $d.zip"; }
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt2 compile --dir src/main/res -o $T/x/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --extra-packages ${P#:} --java $T/r -o $T/resources.ap_ $R -R $T/x/app.zip
javac -nowarn -d $T/classes $(find $T/r -name R.java)

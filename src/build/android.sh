#!/bin/sh
# Does what the Android Gradle plugin would: unpacks the AARs that Maven fetched into the class
# folders, and links their resources with the app's manifest into R and target/resources.ap_.
set -e
cd target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf aar res-zips lstar generated-sources/r
mkdir -p aar res-zips lstar/res/values classes test-classes generated-sources/r
packages=""
# A class in two libraries keeps its first copy, as on a class path: collection-jvm comes before
# the older collection-ktx, which repeats its classes.
for lib in libs/main/* libs/test/*; do
  case $lib in libs/test/*) out=test-classes ;; *) out=classes ;; esac
  case $lib in
    *.jar) unzip -qn "$lib" -d $out ;;
    *.aar)
      dir=aar/$(basename "$lib" .aar)
      unzip -qo "$lib" -d "$dir"
      [ ! -f "$dir/classes.jar" ] || unzip -qn "$dir/classes.jar" -d $out
      [ $out = test-classes ] && continue
      [ ! -d "$dir/res" ] || aapt2 compile --dir "$dir/res" -o "res-zips/$(basename "$dir").zip"
      [ ! -s "$dir/R.txt" ] || packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
      ;;
  esac
done
# Module descriptors of the unpacked jars would make the class folders look like one module.
rm -rf classes/module-info.class classes/META-INF/versions test-classes/module-info.class test-classes/META-INF/versions

# API 29's framework lacks android:attr/lStar, which androidx.core uses; aapt v1 can build a
# second "android" package that holds just that attribute with its real id.
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > lstar/res/values/lstar.xml
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > lstar/AndroidManifest.xml
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar.apk

aapt2 link -I $framework -I lstar.apk --manifest ../src/main/AndroidManifest.xml --auto-add-overlay \
  $(for zip in res-zips/*.zip; do echo "-R $zip"; done) \
  --java generated-sources/r --extra-packages "$(echo "${packages#:}" | tr ':' '\n' | sort -u | paste -sd:)" \
  -o resources.ap_

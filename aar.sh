#!/bin/bash
# Run by Maven: fetches the AndroidX AARs and jars listed (group:artifacts:version[:aar]) without
# their POMs, unpacks their classes and links their resources with the app's into target/res.apk.
set -e
cd "$(dirname "$0")/target"
LIST="androidx.compose.runtime:runtime-android,runtime-saveable-android:1.7.6:aar
androidx.compose.ui:ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-unit-android,ui-util-android:1.7.6:aar
androidx.compose.foundation:foundation-android,foundation-layout-android:1.7.6:aar
androidx.compose.animation:animation-android,animation-core-android:1.7.6:aar
androidx.compose.material:material-ripple-android:1.7.6:aar
androidx.compose.material3:material3-android:1.3.1:aar
androidx.activity:activity,activity-compose:1.9.3:aar
androidx.core:core:1.13.1:aar
androidx.lifecycle:lifecycle-common-jvm:2.8.3
androidx.lifecycle:lifecycle-runtime-android,lifecycle-runtime-compose-android,lifecycle-viewmodel-android,lifecycle-viewmodel-savedstate:2.8.3:aar
androidx.savedstate:savedstate:1.2.1:aar
androidx.emoji2:emoji2:1.3.0:aar
androidx.customview:customview-poolingcontainer:1.0.0:aar
androidx.graphics:graphics-path:1.0.1:aar
androidx.arch.core:core-common:2.2.0
androidx.arch.core:core-runtime:2.2.0:aar
androidx.annotation:annotation-jvm:1.8.1
androidx.annotation:annotation-experimental:1.4.1:aar
androidx.collection:collection-jvm:1.4.4
androidx.security:security-crypto:1.1.0:aar
com.google.crypto.tink:tink-android:1.8.0
com.google.code.gson:gson:2.8.9
androidx.test:monitor:1.7.2:aar"
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aar</artifactId><version>1</version><dependencies>'
  for line in $LIST; do
    IFS=: read -r group names version type <<< "$line"
    for name in ${names//,/ }; do
      echo "<dependency><groupId>$group</groupId><artifactId>$name</artifactId><version>$version</version><type>${type:-jar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
  done
  echo '</dependencies></project>'
} > aar.xml
mvn -q -B -f aar.xml dependency:copy-dependencies -DoutputDirectory=aar
rm -rf aarx gen && mkdir -p aarx gen classes
res=() packages=()
for file in aar/*; do
  if [[ $file != *.aar ]]; then unzip -qo "$file" -d classes; continue; fi
  dir=aarx/$(basename "$file" .aar)
  unzip -qo "$file" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    sed -i 's#<id name=#<item type="id" name=#g; s#<attr name="android:lStar"/>##g' "$dir"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$dir/res")
  fi
done
rm -rf classes/module-info.class classes/META-INF/versions
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J gen -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" --auto-add-overlay \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F res.apk
rm gen/xyz/jaltadex/client/R.java
javac -nowarn -d classes $(find gen -name R.java)
mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_merged_assets=$PWD/../src/main/assets
android_resource_apk=$PWD/res.apk
android_custom_package=xyz.jaltadex.client
END

#!/bin/bash
set -e
cd "$(dirname "$0")"
T=$PWD/target C=$PWD/target/classes TC=$PWD/target/test-classes
G=$T/gen R=$T/ares X=$T/ax
rm -rf $G $R $X
mkdir -p $C $TC/com/android/tools $G $R $X
S=() P=()
for a in $T/aart/*.aar; do
  n=$(basename $a .aar) d=$X/$n o=$TC
  [ -f $T/aar/$n.aar ] && o=$C
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $o; done
  P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    cp -r $d/res $R/$n
    find $R/$n -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g;s/<attr name="android:lStar" *\/>//g;s/ android:lStar="[^"]*"//g' {} +
    S+=(-S $R/$n)
  fi
done
rm -rf $C/module-info.class $C/META-INF/versions $TC/module-info.class $TC/META-INF/versions
E=$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $G --extra-packages $E -F $T/resources.ap_
find $G -name R.java -exec sed -i -E 's/^( *)public static( final)? int ColorStateListItem_lStar *= *([^;]+);/&\n\1public static final int ColorStateListItem_android_lStar=\3;/' {} +
javac -nowarn -encoding UTF-8 -d $C $(find $G -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.example.mapnavigation\n' \
  $T/resources.ap_ $PWD/src/main/AndroidManifest.xml > $TC/com/android/tools/test_config.properties

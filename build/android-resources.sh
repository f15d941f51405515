#!/usr/bin/env bash
# Maven resolves no androidx AAR's POM (fixed version ranges that conflict, metadata-only roots)
# and puts no AAR on a class path. So a generated POM copies each AAR of build/aars.txt without
# its dependencies; their classes go into target/classes (main) or target/test-classes (test);
# Debian's aapt compiles the app's and the AARs' resources into the resources apk that
# Robolectric loads, with R for every library package.
set -euo pipefail
t=target; gen=$t/generated-sources/r; ex=$t/aar; rm -rf "$ex" "$gen" $t/aars; mkdir -p "$gen" $t/aars $t/classes $t/test-classes
{ echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>aars</groupId>'
  echo '<artifactId>aars</artifactId><version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId>'
  echo '<version>3.8.1</version><executions>'
  for kind in main test; do
    echo "<execution><id>$kind</id><phase>initialize</phase><goals><goal>copy</goal></goals><configuration>"
    echo "<outputDirectory>$kind</outputDirectory><prependGroupId>true</prependGroupId><artifactItems>"
    while read -r k group version names; do
      [ "$k" = $kind ] && for a in $names; do
        echo "<artifactItem><groupId>$group</groupId><artifactId>$a</artifactId><version>$version</version><type>aar</type></artifactItem>"
      done
    done < build/aars.txt
    echo '</artifactItems></configuration></execution>'
  done
  echo '</executions></plugin></plugins></build></project>'
} > $t/aars/pom.xml
(cd $t/aars && mvn -B -q initialize)
res=(); pkgs=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for aar in $t/aars/$kind/*.aar; do
    d=$ex/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    [ $kind = test ] && continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      # aapt 1 knows neither <id name="x"/> nor android:lStar (API 31)
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res+=(-S "$d/res")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app keeps its committed R.java; androidx.core reads an lStar field that aapt 1 does not make.
rm "$gen"/com/syritia/morsera/R.java
sed -i 's/public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n        public static final int ColorStateListItem_android_lStar = \1;/' "$gen"/androidx/core/R.java
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.syritia.morsera\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties

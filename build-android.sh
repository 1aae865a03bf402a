# Unpacks the androidx AARs into the class folders and links the app's resources with aapt into R.java
# and target/resources.ap_, which Robolectric reads through test_config.properties. Run by Maven.
set -e
T=target
mkdir -p $T/test $T/classes $T/test-classes $T/generated-sources/r $T/test-classes/com/android/tools $T/aar-x
for a in $T/aar/*.aar $T/aar-test/*.aar; do n=$(basename $a .aar); mkdir -p $T/aar-x/$n; unzip -qo $a classes.jar 'res/*' R.txt AndroidManifest.xml -d $T/aar-x/$n 2>/dev/null || true; done
for a in $T/aar/*.aar; do j=$T/aar-x/$(basename $a .aar)/classes.jar; [ -f $j ] && unzip -qo $j -d $T/classes; done
for a in $T/aar-test/*.aar; do j=$T/aar-x/$(basename $a .aar)/classes.jar; [ -f $j ] && unzip -qo $j -d $T/test-classes; done
S=""; P=""
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename $a .aar)
  [ -s $d/R.txt ] && [ -d $d/res ] || continue
  find $d/res -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# Tests see the app's manifest merged with the activity that ui-test-manifest declares for createComposeRule.
sed 's#</application>#  <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n  </application>#' \
  src/main/AndroidManifest.xml > $T/test/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/test/AndroidManifest.xml -S src/main/res $S --extra-packages ${P#:} \
  -I $T/sdk/android-all-14-robolectric-10818077.jar -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$T/test/AndroidManifest.xml
android_custom_package=com.summitgames.rummy
P

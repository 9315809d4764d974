#!/usr/bin/env bash
# Links the app's resources with those of its AARs by Debian's aapt into one resource APK for
# Robolectric, writes the AARs' R classes, and puts the AARs' classes on the class path.
# Run by Maven (generate-sources), after the AARs are copied to target/aars.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -q "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        # aapt (framework API 29) reads neither <id name=".."/> nor the API 31 attribute lStar.
        [ -f "$d/res/values/values.xml" ] && sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"/d' "$d/res/values/values.xml"
        res+=(-S "$d/res")
    fi
    package=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    # androidx.fragment's R is in src/main/java.
    if [ -s "$d/R.txt" ] && [ "$package" != androidx.fragment ]; then
        packages+=("$package")
    fi
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -F $t/resources.ap_ -m -J $t/generated-sources/r \
    --custom-package "${packages[0]}" --extra-packages "$extra"
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.caller
END

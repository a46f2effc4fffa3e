#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of each AAR in target/aar on the class path, and
# has Debian's aapt make the R classes of Capacitor and of each AAR and the resource apk that
# Robolectric loads. The app's own R is the checked-in R.java.
set -euo pipefail
rm -rf target/aar-unpacked target/generated-sources/r
mkdir -p target/classes/com/android/tools target/generated-sources/r target/aar-unpacked
resources=(-S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res)
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
    unpacked="target/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$unpacked"
    for jar in "$unpacked/classes.jar" "$unpacked"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$unpacked/res" ]; then
        # Debian's aapt reads no <id name="x"/> and has no android:lStar in its framework.
        find "$unpacked/res" -name '*.xml' -exec sed -i -E \
            's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
        resources+=(-S "$unpacked/res")
        packages+=:$(sed -nE 's/.*package="([^"]*)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -n 1)
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" -A src/main/assets \
    -J target/generated-sources/r -F target/resources.apk
rm target/generated-sources/r/com/melviria/estimator/R.java
echo "android_resource_apk=$PWD/target/resources.apk" > target/classes/com/android/tools/test_config.properties

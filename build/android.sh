#!/bin/bash
# Build step that Gradle's Android plugin would do: puts the unpacked AARs' classes on the class
# path, turns stubs/ AIDL into Java, and compiles all res with aapt into R and a resource APK that
# Robolectric loads. Called by pom.xml with Capacitor's src/main folder as $1.
set -e
cap="$1"
t=target
mkdir -p $t/classes/com/android/tools $t/generated-sources/aidl $t/generated-sources/r
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
    d=${a%.aar}
    unzip -qo "$a" -d "$d"
    unzip -qo "$d/classes.jar" -d $t/classes
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        # aapt knows ids only in their <item type="id"> form.
        sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values*/*.xml
        res+=(-S "$d/res")
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
done
aidl --lang=java -I stubs -o $t/generated-sources/aidl stubs/ru/sberbank/uposnative/*.aidl
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
    -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages $pkgs -J $t/generated-sources/r -F $t/app.ap_
cat > $t/classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$cap/assets
END

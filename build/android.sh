#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, compiles the resources with Debian's aapt into R.java and a resource package,
# and writes the test_config.properties that hands that package to Robolectric.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # zip, folder
    mkdir -p "$2"
    if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$(realpath "$OLDPWD/$1")"); fi
}

# Each AAR into target/aar-x/<group tail>-<artifact>-<version>, its classes (and libs/*.jar) into the class folder.
for scope in main test; do
    classes=$T/classes; [ $scope = test ] && classes=$T/test-classes
    mkdir -p "$classes"
    find "$T/aar/$scope" -name '*.aar' 2>/dev/null | sort | while read -r aar; do
        group=$(dirname "$(dirname "$(dirname "$aar")")")
        dir=$T/aar-x/$(basename "$group")-$(basename "$aar" .aar)
        unpack "$aar" "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unpack "$jar" "$classes"; fi
        done
    done
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"

res() { echo "-S $T/aar-x/$1/res"; }
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res \
    $(res support-design-28.0.0) $(res support-appcompat-v7-28.0.0) $(res support-recyclerview-v7-28.0.0) \
    $(res support-cardview-v7-28.0.0) $(res support-coordinatorlayout-28.0.0) \
    $(res support-transition-28.0.0) $(res support-support-compat-28.0.0) $(res glide-glide-4.8.0) \
    --extra-packages android.support.design:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.v7.cardview:android.support.coordinatorlayout:android.support.transition:android.support.compat:androidx.core:com.bumptech.glide \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dallalix.fakecall
PROPS

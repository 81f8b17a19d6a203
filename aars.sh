#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied into $1/aars (classes into $1/classes, META-INF kept),
# then compiles the manifest and res/ with those AARs' res into $1/resources.ap_ and their R classes into $2.
set -e
target=$1 gen=$2
cd "$target/aars"
res=""
for aar in *.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir "$dir"
    unzip -qo "$aar" -d "$dir" 'classes.jar' 'res/*' 'R.txt' >/dev/null 2>&1 || [ $? -eq 11 ]
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    case "$dir" in core-[0-9]*) continue ;; esac # its res needs android:lStar, which this aapt lacks
    if [ -d "$dir/res" ]; then
        # This aapt wants <item name="x" type="id"/> where newer AARs write <id name="x"/>.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"[^/]*/>#<item name="\1" type="id"/>#g' {} +
        res="$res -S $dir/res"
    fi
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$target/../src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$target/../src/main/res" $res \
    --extra-packages androidx.work:androidx.activity:androidx.savedstate:androidx.lifecycle.viewmodel:androidx.startup \
    -J "$gen" -F "$target/resources.ap_"
# The app's R.java is committed with its numbers; public.xml gives the compiled resources the same ones.
rm "$gen/ae/telnevia/mealos/healthbridge/R.java"

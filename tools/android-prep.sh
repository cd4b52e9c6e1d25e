#!/usr/bin/env bash
# Does, for a plain Maven build, the Android steps that Maven cannot do itself.
# Called by exec-maven-plugin in the initialize phase, after maven-dependency-plugin copied every
# resolved AAR to target/aar/main (compile+runtime scope) and target/aar/all (all scopes).
# Needs: bash, unzip, sed, awk, javac, and Debian's aapt + android-framework-res.
#
#  1. Unzip classes.jar (and libs/*.jar) of each AAR: main AARs into target/classes, test-only AARs
#     into target/test-classes, so that kotlinc, javac, kapt and surefire all see them.
#  2. Copy each AAR's res/ and rewrite what Debian's aapt (aapt1, Android 10) cannot read.
#  3. Merge the <application> children of the test-only AARs' manifests (ui-test-manifest's
#     ComponentActivity, androidx.test core's activities) into a copy of src/main/AndroidManifest.xml.
#  4. aapt package: app res + AAR res -> target/android/resources.ap_, and R.java for every library
#     package (--extra-packages); the app's own R.java is committed, so the generated one is only
#     compared with it (the ids must be equal) and then dropped.
#  5. javac the library R classes into target/classes (test-only libraries': target/test-classes).
#  6. Write com/android/tools/test_config.properties (read by Robolectric) into target/test-classes.
set -euo pipefail

base=${1:?project basedir}
out=${2:?project build directory}
java_home=${3:?java.home}
app_pkg=${4:-tv.own.owntv}

framework_res=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework_res" ] || {
  echo "android-prep: needs Debian's aapt and framework-res: apt-get install -y aapt android-framework-res" >&2
  exit 1
}
javac=$java_home/bin/javac
[ -x "$javac" ] || javac=$(command -v javac)

work=$out/android
classes=$out/classes
test_classes=$out/test-classes
rm -rf "$work"
mkdir -p "$work/aar" "$work/res" "$work/gen" "$classes" "$test_classes/com/android/tools"

res_args=()
extra_pkgs=()
main_rfiles=()
test_rfiles=()
test_manifests=()
shopt -s nullglob
for aar in "$out"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  x=$work/aar/$name
  mkdir -p "$x"
  unzip -q -o "$aar" -d "$x"
  if [ -e "$out/aar/main/$name.aar" ]; then dest=$classes; else dest=$test_classes; test_manifests+=("$x/AndroidManifest.xml"); fi
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    unzip -qq -o "$jar" -d "$dest" || [ $? -eq 11 ] # 11: empty jar
  done
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    cp -r "$x/res" "$work/res/$name"
    res_args+=(-S "$work/res/$name")
  fi
  if [ -s "$x/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    extra_pkgs+=("$pkg")
    [ "$dest" = "$classes" ] && main_rfiles+=("$work/gen/${pkg//.//}/R.java") || test_rfiles+=("$work/gen/${pkg//.//}/R.java")
  fi
done

# aapt1 limits: it reads the API 29 framework-res only, and knows no aapt2-only syntax.
#  - resource folders for API 30+ (values-v31 ... refer to @android:color/system_* etc.): dropped,
#    the base folders hold the same names
#  - <id name="x"/> shorthand: rewritten to <item type="id" name="x"/>
#  - android:lStar (API 31) in androidx.core's ColorStateListItem styleable: dropped here, and an
#    alias field ColorStateListItem_android_lStar is added to the generated R classes below
find "$work/res" -mindepth 2 -maxdepth 2 -type d -regextype posix-extended \
  -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -prune -exec rm -rf {} +
find "$work/res" -path '*/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +

# Manifest: app manifest + the test-only AARs' <application> children (no merge rules needed for those).
manifest=$work/AndroidManifest.xml
{
  for m in "${test_manifests[@]}"; do
    awk '/<application[ >]/{in_app=1; if ($0 ~ /\/>/) in_app=0; next} /<\/application>/{in_app=0} in_app' "$m"
  done
} | sed -E -e 's/[[:space:]]tools:[A-Za-z]+="[^"]*"//g' -e "s/\\\$\\{applicationId\\}/$app_pkg/g" > "$work/lib-components.xml"
awk -v f="$work/lib-components.xml" '/<\/application>/{while ((getline l < f) > 0) print l} {print}' \
  "$base/src/main/AndroidManifest.xml" > "$manifest"

aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$manifest" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework_res" \
  -J "$work/gen" --extra-packages "$(IFS=:; echo "${extra_pkgs[*]}")" \
  -F "$work/resources.ap_"

# The committed app R.java must carry exactly the ids aapt assigned (pinned by res/values/public.xml).
app_dir=$work/gen/${app_pkg//.//}
fields() { # "class.name value" for each int field of one R.java (value as written: decimal or 0x hex)
  awk '/ class [a-z]+ *\{/{for (i = 1; i <= NF; i++) if ($i == "class") c = $(i + 1)}
       /static (final )?int [A-Za-z0-9_]+ *= *(0x)?[0-9a-fA-F]+;/{
         l = $0; sub(/.*static (final )?int /, "", l); sub(/;.*/, "", l); gsub(/ /, "", l); split(l, kv, "=");
         print c "." kv[1], kv[2] }' "$1"
}
committed=$base/src/main/java/${app_pkg//.//}/R.java
if [ -f "$committed" ]; then
  missing=$(comm -23 <(fields "$committed" | while read -r n v; do printf '%s=0x%08x\n' "$n" "$v"; done | sort) \
                     <(fields "$app_dir/R.java" | tr ' ' '=' | sort))
  if [ -n "$missing" ]; then
    echo "android-prep: committed R.java ids differ from what aapt assigned (fix res/values/public.xml):" >&2
    echo "$missing" >&2
    exit 1
  fi
fi
rm -f "$app_dir/R.java"

# Library R classes (same ids as in the apk), plus the lStar alias; test-only libraries' R go to test-classes.
sed -i -E 's/^([[:space:]]*)public static final int ColorStateListItem_lStar( *= *[0-9]+;)/&\n\1public static final int ColorStateListItem_android_lStar\2/' \
  "${main_rfiles[@]}" "${test_rfiles[@]}"
"$javac" -nowarn -encoding UTF-8 --release 17 -implicit:none -d "$classes" "${main_rfiles[@]}"
[ ${#test_rfiles[@]} -eq 0 ] || "$javac" -nowarn -encoding UTF-8 --release 17 -implicit:none -d "$test_classes" "${test_rfiles[@]}"

cat > "$test_classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$work/resources.ap_
android_custom_package=$app_pkg
EOF
echo "android-prep: $(ls "$out"/aar/all/*.aar | wc -l) AARs, ${#extra_pkgs[@]} library R classes, resources in $work/resources.ap_"

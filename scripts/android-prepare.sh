#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin copied
#   target/aars/main : AARs of scope compile+runtime
#   target/aars/all  : AARs of every scope (incl. test)
# It
#   1. explodes each AAR, puts classes.jar + libs/*.jar into target/classes (main) or target/test-classes (test-only)
#   2. copies each AAR's res/ (stripping attributes aapt v1 + API 29 framework-res cannot resolve)
#   3. writes the test manifest = app manifest + <activity> entries of test-only AARs (ui-test-manifest etc.)
#   4. runs aapt v1 -> target/<app>.ap_ and R.java for every library package (app's own R is dropped:
#      the committed src/main/java/.../R.java is used, and res/values/public.xml pins its ids)
#   5. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail

BASEDIR=${1:?basedir}
APP_PACKAGE=${2:?app package}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

T="$BASEDIR/target"
AARS_MAIN="$T/aars/main"
AARS_ALL="$T/aars/all"
EXPLODED="$T/aar-exploded"
LIBRES="$T/aar-res"
GEN="$T/generated-sources/r"
CLASSES="$T/classes"
TEST_CLASSES="$T/test-classes"
MERGED_MANIFEST="$T/android/AndroidManifest.xml"
APK="$T/android/app.ap_"

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$EXPLODED" "$LIBRES" "$GEN" "$T/android"
mkdir -p "$EXPLODED" "$LIBRES" "$GEN" "$CLASSES" "$TEST_CLASSES" "$T/android"

# Attributes that only exist in framework-res newer than API 29 (aapt v1 cannot resolve them).
# Removed from library res (no-op with the chosen versions: core 1.13.1 has no android:lStar). NOTE: if a
# styleable loses an android:X entry, library code reading R.styleable.Foo_android_X would hit NoSuchFieldError.
STRIP_ATTRS="${STRIP_ATTRS:-lStar}"

res_dirs=()
packages=()
test_activities=""

for aar in "$AARS_ALL"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$EXPLODED/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"

  if [ -f "$AARS_MAIN/$name.aar" ]; then dest="$CLASSES"; scope=main; else dest="$TEST_CLASSES"; scope=test; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$dest"
  done

  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue

  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$LIBRES/$name"
    # aapt2-only shorthand <id name="x"/> -> aapt v1 <item type="id" name="x"/>
    { grep -rl '<id ' "$LIBRES/$name" || true; } | while read -r f; do
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' "$f"
    done
    for a in $STRIP_ATTRS; do
      # <attr name="android:lStar"/> inside declare-styleable, and <item name="android:lStar">..</item> in styles,
      # and android:lStar="..." attributes inside color state list items
      { grep -rlE "android:$a\b" "$LIBRES/$name" || true; } | while read -r f; do
        sed -i -E "/<attr name=\"android:$a\"[^>]*\/>/d; /<item name=\"android:$a\"/d; s/ android:$a=\"[^\"]*\"//g" "$f"
      done
    done
    res_dirs+=(-S "$LIBRES/$name")
    packages+=("$pkg")
  elif [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
    packages+=("$pkg")
  fi

  # test-only AARs (e.g. ui-test-manifest) contribute their <activity> declarations to the test manifest
  if [ "$scope" = test ]; then
    acts=$(awk -v pkg="$pkg" '
      # copy <activity> elements (self-closing or with children); expand relative names
      !grab && /<activity([ \t>]|$)/ {grab=1; intag=1; buf=""}
      grab {
        buf = buf $0 "\n"
        if (intag && />/) { intag=0; if (/\/>/) done=1 }
        if (/<\/activity>/) done=1
        if (done) { gsub(/android:name="\./, "android:name=\"" pkg ".", buf); printf "%s", buf; grab=0; done=0 }
      }' "$dir/AndroidManifest.xml")
    test_activities+="$acts"$'\n'
  fi
done

rm -rf "$CLASSES/META-INF/MANIFEST.MF" "$CLASSES/module-info.class" "$TEST_CLASSES/META-INF/MANIFEST.MF" "$TEST_CLASSES/module-info.class"

# Test manifest: app manifest + test-only activities (aapt and Robolectric both read this one).
awk -v acts="$test_activities" '/<\/application>/ {printf "%s", acts} {print}' \
  "$BASEDIR/src/main/AndroidManifest.xml" > "$MERGED_MANIFEST"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx "$APP_PACKAGE" | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$MERGED_MANIFEST" \
  -S "$BASEDIR/src/main/res" "${res_dirs[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$extra" \
  -J "$GEN" -F "$APK"

# The app package's R comes from the committed R.java (ids pinned via res/values/public.xml); androidx.fragment
# keeps its committed R.java too (unpinned: aapt v1 cannot give its attr type 0x03).
rm -f "$GEN/${APP_PACKAGE//.//}/R.java" "$GEN/androidx/fragment/R.java"

# Robolectric (binary resources mode) reads this from the test class path.
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$APK
android_merged_manifest=$MERGED_MANIFEST
android_custom_package=$APP_PACKAGE
EOF
echo "android-prepare: $(ls "$AARS_ALL" | wc -l) AARs, ${#packages[@]} packages with resources, apk $(du -h "$APK" | cut -f1)"

#!/usr/bin/env bash
# Android build step for Maven (no Android SDK, no Gradle).  Run by exec-maven-plugin in
# generate-sources, after maven-dependency-plugin copied every AAR dependency to target/aar-files/.
#   1. unpacks each AAR to target/aar/<name>/ and merges its classes.jar (and libs/*.jar) into
#      target/classes, so kotlinc, javac and Surefire see them (Maven puts no AAR on a class path);
#   2. runs Debian's aapt over the app's res/ plus every AAR's res/, writing R.java for the app and
#      for every library package (same ids everywhere) and a resources APK for Robolectric;
#   3. writes target/test-classes/com/android/tools/test_config.properties, which tells
#      Robolectric where the manifest and that resources APK are.
# Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
BASE=${1:?usage: android-prep.sh PROJECT_BASEDIR}
B="$BASE/target"
MANIFEST="$BASE/src/main/AndroidManifest.xml"
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAR="$B/aar"; CLS="$B/classes"; GEN="$B/generated-sources/r"; OUT="$B/android"; RES="$B/aar-res"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$GEN" "$OUT" "$AAR" "$RES"
mkdir -p "$CLS/META-INF" "$GEN" "$OUT" "$AAR" "$RES" "$B/test-classes/com/android/tools"

uz() { unzip -qo "$@" 2>&1 | { grep -v '^caution: excluded filename not matched' || true; }; }   # unzip, minus noise
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
pkgs=(); resdirs=(); n=0
for f in "$B"/aar-files/*.aar; do
  name=$(basename "$f" .aar); d="$AAR/$name"; n=$((n+1))
  uz "$f" -d "$d" -x 'jni/*' 'aidl/*' 'lint.jar' 'proguard.txt' 'public.txt' 'annotations.zip'
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    uz "$j" -d "$CLS" -x 'META-INF/*.kotlin_module' 'META-INF/MANIFEST.MF'
    # kotlinc reads every META-INF/*.kotlin_module; AARs reuse names (library_release.kotlin_module),
    # so each is kept under a name of its own instead of overwriting another one.
    for m in $(unzip -Z1 "$j" | grep '^META-INF/[^/]*\.kotlin_module$' || true); do
      unzip -p "$j" "$m" > "$CLS/META-INF/${name}__$(basename "$m")"
    done
  done
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then pkgs+=("$pkg"); fi   # library code uses its own R class
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then cp -r "$d/res" "$RES/$name"; resdirs+=(-S "$RES/$name"); fi
done

# Debian's aapt (API 29 framework) predates two things library value files use:
# framework attributes newer than API 29 (android:lStar, API 31) and aapt2's <id name=".."/> shorthand.
find "$RES" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e '/<(attr|item) name="android:(lStar)"/d' \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

# the app's res/ comes first: for a resource defined twice the first -S wins
extra=$( (printf '%s\n' "${pkgs[@]}" uz.gotaksi.client.shared uz.gotaksi.navcore | sort -u | grep -vx "$app_pkg" || true) | paste -sd: -)
appres=(); [ -d "$BASE/src/main/res" ] && appres=(-S "$BASE/src/main/res")
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" "${appres[@]}" "${resdirs[@]}" \
  "${assets[@]}" -I "$FRAMEWORK" -J "$GEN" ${extra:+--extra-packages "$extra"} -F "$OUT/resources.ap_" 2>&1 | grep -v 'libpng warning' || true
[ -f "$OUT/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$app_pkg
EOF
[ -d "$BASE/src/main/assets" ] && echo "android_merged_assets=$BASE/src/main/assets" >> "$B/test-classes/com/android/tools/test_config.properties"
echo "android-prep: $n AARs; R.java for $app_pkg and ${#pkgs[@]} library packages"

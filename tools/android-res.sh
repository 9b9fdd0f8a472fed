#!/usr/bin/env bash
# Android resources for a Maven-only build (no Android SDK, no Gradle).
#
#   android-res.sh <basedir> <target-dir> <framework-res.apk>
#
# Run by maven-antrun-plugin in generate-sources, after maven-dependency-plugin copied the
# AAR files to <target>/aar/main (compile+runtime scope) and <target>/aar/test (test scope).
# It
#   1. unzips every AAR to <target>/aapt/<scope>/<groupId.artifactId>/ and its classes.jar
#      (+ libs/*.jar) into <target>/classes or <target>/test-classes, which are on Maven's
#      class paths;
#   2. links the app's res/ and every library's res/ with aapt 1 (Debian package "aapt",
#      Android 10) against framework-res.apk (API 29) into <target>/resources.ap_, the
#      binary resources that Robolectric loads (see src/test/resources/com/android/tools/
#      test_config.properties);
#   3. writes the R classes of the libraries (their code reads its own R fields at run time)
#      to <target>/generated-sources/aapt (main) and generated-test-sources/aapt (test);
#      aapt's own com.belbenix.popplayer.R is NOT written (the app keeps its hand-written
#      R.java, whose ids res/values/public.xml pins), and
#   4. fails if the hand-written R.java and the linked table disagree on the id of a resource
#      that res/ defines.
#
# aapt 1 predates some things libraries and manifests use now; the copies it reads are
# patched (the originals are untouched):
#   - <id name="x"/> (aapt2 only)                    -> <item name="x" type="id"/>
#   - android: attributes newer than API 29 (e.g. android:lStar in androidx.core's
#     declare-styleable ColorStateListItem, android:dataExtractionRules in the manifest)
#     are dropped: the known ones up front, any new one when aapt names it (retry loop;
#     Robolectric still reads the original manifest); for a dropped styleable entry S_android_X an
#     alias field S_android_X = S_X is added when the styleable has a plain X
#     (androidx.core reads ColorStateListItem_android_lStar on API 31+).
# Needs bash, unzip, sed, aapt.
set -euo pipefail

BASE=$1
OUT=$2
FW=$3
APP_MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_R=$BASE/src/main/java/com/belbenix/popplayer/R.java
WORK=$OUT/aapt
GEN=$OUT/generated-sources/aapt
GEN_TEST=$OUT/generated-test-sources/aapt
APK=$OUT/resources.ap_

command -v aapt >/dev/null || { echo "android-res: aapt not found (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-res: unzip not found (apt-get install -y unzip)" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-res: $FW not found (apt-get install -y android-framework-res)" >&2; exit 1; }

# classes/ and test-classes/ are rebuilt from scratch (kotlinc and javac recompile everything
# anyway), so classes of an AAR version that is no longer a dependency cannot linger there
rm -rf "$WORK" "$GEN" "$GEN_TEST" "$APK" "$OUT/classes" "$OUT/test-classes"
mkdir -p "$WORK" "$GEN" "$GEN_TEST" "$OUT/classes" "$OUT/test-classes"

lib_res=()       # library res dirs; aapt gets -S app first (it wins), then these
main_pkgs=()     # packages whose code reads an R class
test_pkgs=()
for scope in main test; do
  classes=$OUT/classes
  [ "$scope" = test ] && classes=$OUT/test-classes
  for aar in "$OUT/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$WORK/$scope/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      lib_res+=("$dir/res")
      # aapt 1 knows no <id name=".."/> shorthand
      { grep -rlE '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
    fi
    if [ -s "$dir/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      if [ "$scope" = main ]; then main_pkgs+=("$pkg"); else test_pkgs+=("$pkg"); fi
    fi
  done
done

rm -rf "$OUT/classes/META-INF/MANIFEST.MF" "$OUT/classes/module-info.class" "$OUT/classes/META-INF/versions" \
       "$OUT/test-classes/META-INF/MANIFEST.MF" "$OUT/test-classes/module-info.class" "$OUT/test-classes/META-INF/versions"

mkdir -p "$WORK/app"
cp "$APP_MANIFEST" "$WORK/app/AndroidManifest.xml"

res_args=()
for d in "${lib_res[@]}"; do res_args+=(-S "$d"); done
all_pkgs=($(printf '%s\n' "${main_pkgs[@]}" "${test_pkgs[@]}" | sort -u))
extra=$(IFS=:; echo "${all_pkgs[*]:1}")
aliases=()   # "Styleable_android_x Styleable_x"

# Known aapt-1 misfits, patched up front (the loop below catches new ones the same way)
{ grep -rlF '<attr name="android:lStar"/>' "${lib_res[@]}" || true; } | while read -r f; do
  sed -i '/<attr name="android:lStar"\/>/d' "$f"; echo "android-res: dropped android:lStar (API 31) from $f"
done
aliases+=("ColorStateListItem_android_lStar ColorStateListItem_lStar")
for attr in dataExtractionRules; do
  if grep -q "android:$attr=" "$WORK/app/AndroidManifest.xml"; then
    sed -i -E "s/[[:space:]]*android:$attr=\"[^\"]*\"//g" "$WORK/app/AndroidManifest.xml"
    echo "android-res: dropped android:$attr (API 31) from the manifest copy aapt reads"
  fi
done

aapt_cmd=(aapt package -f -m --auto-add-overlay
  -M "$WORK/app/AndroidManifest.xml"
  -S "$APP_RES" "${res_args[@]}"
  -I "$FW"
  -F "$APK"
  -J "$WORK/gen" --custom-package "${all_pkgs[0]}" --extra-packages "$extra"
  --output-text-symbols "$WORK")
printf '%q ' "${aapt_cmd[@]}" > "$WORK/aapt-command.txt"

for round in $(seq 1 30); do
  rm -rf "$WORK/gen"; mkdir -p "$WORK/gen"
  if "${aapt_cmd[@]}" >"$WORK/aapt.log" 2>&1; then
    break
  fi
  fixed=0
  # manifest attribute unknown to API 29:  file:line: error: No resource identifier found for attribute 'X' in package 'android'
  while read -r attr; do
    sed -i -E "s/[[:space:]]*android:$attr=\"[^\"]*\"//g" "$WORK/app/AndroidManifest.xml"
    echo "android-res: aapt 1 does not know android:$attr; dropped it from the manifest copy aapt reads"; fixed=1
  done < <(sed -n "s/.*No resource identifier found for attribute '\([A-Za-z_]*\)' in package 'android'.*/\1/p" "$WORK/aapt.log" | sort -u)
  # styleable entry unknown to API 29:  ERROR: In <declare-styleable> S, unable to find attribute android:X
  while read -r styleable attr; do
    for f in $(grep -rlF "<attr name=\"android:$attr\"/>" "${lib_res[@]}"); do
      sed -i "/<attr name=\"android:$attr\"\/>/d" "$f"
      echo "android-res: aapt 1 does not know android:$attr; dropped it from $f"; fixed=1
    done
    aliases+=("${styleable}_android_$attr ${styleable}_$attr")
  done < <(sed -n 's/.*In <declare-styleable> \([A-Za-z0-9_.]*\), unable to find attribute android:\([A-Za-z_]*\).*/\1 \2/p' "$WORK/aapt.log" | sort -u)
  # style item unknown to API 29:  No resource found that matches the given name: attr 'android:X'.
  while read -r attr; do
    for f in $(grep -rlF "name=\"android:$attr\"" "${lib_res[@]}"); do
      sed -i "/<item name=\"android:$attr\"/d" "$f"
      echo "android-res: aapt 1 does not know android:$attr; dropped style items from $f"; fixed=1
    done
  done < <(sed -n "s/.*No resource found that matches the given name: attr 'android:\([A-Za-z_]*\)'.*/\1/p" "$WORK/aapt.log" | sort -u)
  if [ "$fixed" = 0 ]; then cat "$WORK/aapt.log" >&2; echo "android-res: aapt failed" >&2; exit 1; fi
done
[ -f "$APK" ] || { echo "android-res: aapt kept failing" >&2; exit 1; }

# R classes: aliases for dropped styleable entries, then main / test source roots
for a in "${aliases[@]}"; do
  set -- $a
  for r in $(find "$WORK/gen" -name R.java); do
    sed -i -E "s/^([[:space:]]*)public static final int $2 = ([0-9]+);/&\n\1public static final int $1 = \2;/" "$r"
  done
done
for p in "${all_pkgs[@]}"; do
  d=${p//.//}
  if printf '%s\n' "${main_pkgs[@]}" | grep -qx "$p"; then dest=$GEN; else dest=$GEN_TEST; fi
  mkdir -p "$dest/$d"
  mv "$WORK/gen/$d/R.java" "$dest/$d/R.java"
done

# The hand-written app R must match the linked table
bad=0
cls=
while IFS= read -r line; do
  if [[ $line =~ class\ ([a-z]+)\ \{ ]]; then cls=${BASH_REMATCH[1]}; fi
  if [[ $line =~ public\ static\ (final\ )?int\ ([A-Za-z0-9_]+)\ =\ (0x[0-9a-fA-F]+) ]]; then
    name=${BASH_REMATCH[2]}; id=${BASH_REMATCH[3]}
    got=$(awk -v t="$cls" -v n="$name" '$1=="int" && $2==t && $3==n {print $4}' "$WORK/R.txt")
    # R.java names that no resource of res/ defines (the app ships only what its jobs use) are skipped
    if [ -n "$got" ] && [ "${got,,}" != "${id,,}" ]; then
      echo "android-res: R.$cls.$name is $id in R.java but ${got:-missing} in the linked resources" >&2; bad=1
    fi
  fi
done < "$APP_R"
[ "$bad" = 0 ] || exit 1

echo "android-res: linked ${#lib_res[@]} library res dirs, R for ${#all_pkgs[@]} packages -> $APK"

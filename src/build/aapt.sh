#!/bin/bash
# Build step run by Maven (generate-sources) from the project root: bash src/build/aapt.sh target
# 1. unpacks the AARs that maven-dependency-plugin copied to target/aars/{compile,test}: their classes.jar
#    (and libs/*.jar) into target/classes or target/test-classes, their res into target/aar/<name>/res;
# 2. runs Debian's aapt (apt-get install aapt android-framework-res) over the app's res (first -S wins) and
#    the libraries' res: target/resources.ap_ plus the libraries' R.java (--extra-packages) in
#    target/generated-sources/r. The app's R stays src/main/java/app/elmenix/android/R.java, whose ids
#    res/values/public.xml pins; the step fails when aapt's ids and R.java's differ;
# 3. writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
set -euo pipefail
t=$(cd "$1" && pwd)
app=app.elmenix.android
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res=() pkgs=()
for scope in compile test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
    done
    if [ -d "$d/res" ]; then
      # Debian's aapt predates aapt2's <id name="x"/> and API 31's android:lStar (in core's ColorStateListItem)
      { grep -rlE '<id name=|android:lStar' "$d/res" || true; } | xargs -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
  done
done

# The manifest aapt and Robolectric read: the app's, without android:dataExtractionRules (API 31, unknown
# to the API 29 framework-res), plus ui-test-manifest's ComponentActivity for createComposeRule().
mkdir -p "$t/aapt"
sed -e '/android:dataExtractionRules=/d' \
    -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
    src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M "$t/aapt/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${assets[@]}" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

# Keep the repo's R.java as the app's R; it must agree with what aapt assigned.
gen=$t/generated-sources/r/${app//.//}/R.java
ids() {
  sed -nE -e 's/.*class ([a-z]+) .*/C \1/p' -e 's/.* int ([A-Za-z_0-9]+) ?= ?(0x[0-9a-fA-F]+|[0-9]+);.*/\1 \2/p' "$1" |
    while read -r a b; do if [ "$a" = C ]; then c=$b; else printf '%s.%s %d\n' "$c" "$a" "$b"; fi; done | sort
}
missing=$(comm -23 <(ids src/main/java/${app//.//}/R.java) <(ids "$gen"))
if [ -n "$missing" ]; then echo "aapt.sh: R.java ids that aapt did not assign the same way:" >&2; echo "$missing" >&2; exit 1; fi
rm "$gen"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$t/aapt/AndroidManifest.xml
android_custom_package=$app
EOF

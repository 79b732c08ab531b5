#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs' classes onto the class paths and
# links the app's and the libraries' resources with Debian's aapt into target/resources.ap_, with
# the libraries' R classes, and tells Robolectric where the APK and the manifest are.
# Usage: android-prep.sh BASEDIR TARGETDIR
set -euo pipefail
base=$1; target=$2
aar=$target/aar; mkdir -p "$aar" "$target/classes" "$target/test-classes/com/android/tools"

resdirs=(); pkgs=()
for f in "$target"/aar-test-files/*.aar; do
  name=$(basename "$f" .aar); dir=$aar/$name
  dest=$target/test-classes
  [ -e "$target/aar-files/$name.aar" ] && dest=$target/classes
  if [ ! -e "$dir/.done" ] || [ "$f" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$f" -d "$dir"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'module-info.class' || [ $? = 11 ]; fi
    done
    # aapt v1 reads <item type="id" name=…/>, not the short form aapt2 writes into AARs.
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' \
      -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

gen=$target/generated-sources/r; rm -rf "$gen"; mkdir -p "$gen"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  -I "$target/android-all-aapt.jar" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" -F "$target/resources.ap_"

# The app's R.java is committed; its ids must be the ones aapt gave (res/values/public.xml fixes them).
app=$gen/com/garvalin/chatbfaceattendance/R.java
committed=$base/src/main/java/com/garvalin/chatbfaceattendance/R.java
ids() { tr -d '\r' < "$1" | awk '/class [a-z_]+ *\{/{match($0,/class [a-z_]+/);t=substr($0,RSTART+6,RLENGTH-6)}
  /public static (final )?int [A-Za-z_0-9]+ *= *0x/{gsub(/[;=]/," ");n=split($0,w," ");print t"."w[n-1]" "w[n]}' | sort; }
want=$(ids "$committed"); got=$(ids "$app" | join - <(echo "$want" | cut -d' ' -f1))
if [ "$want" != "$got" ]; then
  echo "R.java ids differ from aapt (fix res/values/public.xml):" >&2
  diff <(echo "$want") <(echo "$got") >&2 || true
  exit 1
fi
rm "$app"
echo "android-prep: $(echo "$want" | wc -l) committed R ids match aapt; ${#pkgs[@]} library packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.garvalin.chatbfaceattendance
EOF

#!/usr/bin/env bash
# Links the app's resources with the libraries' (Debian's aapt 1), puts the AARs' classes on the class
# path, and writes what Robolectric and the stub backend read. Run by Maven (pom.xml) as:
#   resources.sh <build directory> <stub backend address>
set -euo pipefail
out=$1; ip=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/classes" "$out/aar" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

res_args=(); packages=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$out/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir" 'classes.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*' >/dev/null 2>&1 || true
    # Kotlin finds a library's top-level functions through its META-INF/*.kotlin_module.
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$out/classes" >/dev/null 2>&1 || true
    if [ -d "$dir/res" ]; then
      # What aapt 1 cannot read: <id name=…/>, "@id/" in layouts, and format on android: attrs.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
        s/<id name=/<item type="id" name=/g;
        s/(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:)/$1$2/g;
        s/(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    fi
    touch "$dir/.done"
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done

assets=()
[ -d "$root/src/main/assets" ] && assets+=(-A "$root/src/main/assets")
[ -d "$out/assets" ] && assets+=(-A "$out/assets")
rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${res_args[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/app.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d "$out/classes" $(find "$out/generated-sources/r" -name R.java)

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.meltano.link
PROPS

# Every placeholder host of the backend, pointed at the stub.
: > "$out/stub-hosts"
for host in $(cat "$root/stubs/hosts"); do echo "$ip $host" >> "$out/stub-hosts"; done

#!/usr/bin/env bash
# Puts the AARs' classes on the class path (target/classes) and links the app's and the AARs' resources with aapt:
# R classes in the generated-sources dir, target/resources.ap_, and Robolectric's test_config.properties.
set -euo pipefail
base=$1 aars=$2 gen=$3 target=$4 share_url=$5
classes=$target/classes
mkdir -p "$classes" "$gen" "$target/aar-x"
res_args=() pkgs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-x/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'; done
    touch "$dir/.done"
  fi
  case $name in androidx.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
manifest=$base/src/main/AndroidManifest.xml
[ -f "$manifest" ] || exit 0
# share_url (the link shortener) follows the host setting, so it is written at build time.
mkdir -p "$target/generated-res/values"
cat > "$target/generated-res/values/share_url.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<resources>
    <string name="share_url" formatted="false">$share_url</string>
</resources>
XML
mkdir -p "$target/r-new"
app_res=()
[ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
app_res+=(-S "$target/generated-res")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$manifest" -I /usr/share/android-framework-res/framework-res.apk \
  "${app_res[@]}" "${res_args[@]}" -J "$target/r-new" -F "$target/resources.ap_" --extra-packages "$extra" 2>&1 \
  | tee "$target/aapt.log"
if grep -q -i "error" "$target/aapt.log"; then echo "aapt reported errors" >&2; exit 1; fi
# Only changed R files are copied, so an unchanged build does not recompile everything.
(cd "$target/r-new" && find . -name '*.java') | while read -r f; do
  cmp -s "$target/r-new/$f" "$gen/$f" || { mkdir -p "$(dirname "$gen/$f")"; cp "$target/r-new/$f" "$gen/$f"; }
done
[ -f "$target/resources.ap_" ] || { echo "aapt made no resources.ap_" >&2; exit 1; }
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.lanrodex.arifzefen
PROPS

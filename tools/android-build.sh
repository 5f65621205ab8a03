#!/usr/bin/env bash
# Build step the pom runs before compiling: unpacks the AARs that Maven copied (their classes onto the class path,
# their res/ to aapt), makes R with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aars/x"
res_args=() packages=(com.bigkoo.pickerview com.elrotro.media)
unpack() { # aar dir, classes dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    x="$target/aars/x/$(basename "$aar" .aar)"
    if [ ! -d "$x" ] || [ "$aar" -nt "$x" ]; then
      rm -rf "$x"; mkdir -p "$x"; unzip -qo "$aar" -d "$x"
    fi
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    if [ "$2" = "$target/classes" ]; then
      if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
        res_args+=(-S "$x/res")
        packages+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
      fi
    fi
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
python3 tools/asset-index.py src/main/assets "$target/generated-sources/r/com/elrotro/mgarden/R/R.java"
top=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$top/$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.elrotro.story.huawei
PROPS
# The backend stand-in (stubs/server): the code's hosts point at this machine, and api.example's TLS certificate.
printf '127.0.0.1 %s\n' www.kidsapp.example pay.kidsapp.example api.example www.api.example www.app-host.example \
  www.example pay.example orders.example > "$target/hosts"
if [ ! -f "$target/backend.jks" ]; then
  keytool -genkeypair -noprompt -keystore "$target/backend.jks" -storepass changeit -keypass changeit -alias api \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example -ext SAN=dns:api.example,dns:www.kidsapp.example >/dev/null 2>&1
fi

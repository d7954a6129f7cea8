#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path, and makes R classes and the
# resource APK with Debian's aapt. Called by the pom: android-resources.sh <basedir>
set -euo pipefail
base=$1; t=$base/target
rm -rf "$t/aar" "$t/aar-res"; mkdir -p "$t/aar" "$t/aar-res" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res_args=(); pkgs=()
for aar in "$t"/aars-all/*.aar; do
  name=$(basename "$aar" .aar); dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  if [ -f "$t/aars/$name.aar" ]; then dest=$t/classes; else dest=$t/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  [ "$dest" = "$t/classes" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$t/aar-res/$name"
    find "$t/aar-res/$name" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    find "$t/aar-res/$name" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
    res_args+=(-S "$t/aar-res/$name")
  fi
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
rm -f "$t"/classes/module-info.class "$t"/classes/META-INF/*.SF "$t"/classes/META-INF/*.RSA "$t"/classes/META-INF/*.DSA
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.selbelia.spring | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.selbelia.spring
PROPS
# BuildConfig, as Gradle would write it; the backend address is a setting read at run time
cat > "$t/generated-sources/r/com/selbelia/spring/BuildConfig.java" <<JAVA
package com.selbelia.spring;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.selbelia.spring";
  public static final String API_BASE_URL = System.getProperty("spring.apiBaseUrl", "https://app-backend.example/");
  public static final String APP_UPDATE_MANIFEST_URL = System.getProperty("spring.appUpdateManifestUrl", "https://app-backend.example/app-update.json");
  public static final String GOOGLE_SERVER_CLIENT_ID = System.getProperty("spring.googleServerClientId", "spring-google-server-client");
}
JAVA

#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run by exec-maven-plugin:
#   main: unpack the main AARs' classes into target/classes and link resources with aapt into
#         target/resources.ap_, writing R.java for the app and every library with resources.
#   test: unpack the test AARs into target/test-classes, link a test apk whose manifest also
#         holds ui-test-manifest's ComponentActivity, and point Robolectric at it.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

explode() { # $1 main|test, $2 class output folder
  for aar in "$T/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    if [ "$1" = test ] && [ -e "$T/aar/main/$(basename "$aar")" ]; then continue; fi
    local dir="$T/exploded/$1/$(basename "$aar" .aar)"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -qq -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? -eq 11 ] # 11: an empty jar
    done
    # aapt v1 does not know <id name="x"/> in values
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' {} +
    fi
  done
}

lstar_apk() { # a tiny framework overlay defining android:lStar (API 31), absent from framework-res
  local d="$T/lstar"
  mkdir -p "$d/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$d/AndroidManifest.xml"
  cat > "$d/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M "$d/AndroidManifest.xml" -S "$d/res" -I "$FRAMEWORK" -F "$d/lstar.apk" >/dev/null 2>&1
}

link() { # $1 manifest, $2 output apk, $3 exploded AAR folders, then aapt's extra args
  local manifest=$1 out=$2 kinds=$3; shift 3
  local res=(-S src/main/res) pkgs=()
  for dir in $(for k in $kinds; do ls -d "$T/exploded/$k"/*/; done | sort); do
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
  local extra=$(IFS=:; echo "${pkgs[*]}")
  aapt package -f --auto-add-overlay --no-version-vectors -M "$manifest" "${res[@]}" \
    -I "$FRAMEWORK" -I "$T/lstar/lstar.apk" --extra-packages "$extra" -F "$out" "$@" 2>&1 \
    | grep -v -E 'entry count inconsistent|beyond type entryCount|^\s*$' || true
  [ -f "$out" ]
}

case "$1" in
  main)
    explode main "$T/classes"
    lstar_apk
    mkdir -p "$T/generated-sources/aapt"
    link src/main/AndroidManifest.xml "$T/resources.ap_" main -m -J "$T/generated-sources/aapt"
    ;;
  test)
    explode test "$T/test-classes"; mkdir -p "$T/test-manifest"
    sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
      src/main/AndroidManifest.xml > "$T/test-manifest/AndroidManifest.xml" # aapt wants this name
    link "$T/test-manifest/AndroidManifest.xml" "$T/test-resources.ap_" main # test AAR styles would shift the app's ids
    mkdir -p "$T/test-classes/com/android/tools" "$T/tmp"
    cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/test-manifest/AndroidManifest.xml
android_resource_apk=$PWD/$T/test-resources.ap_
android_custom_package=com.renlebex.app
PROPS
    ;;
esac

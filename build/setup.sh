#!/usr/bin/env bash
# Installs what the build needs beside Maven's own downloads: Maven itself, Debian's aapt and the
# framework resources it links against. Does nothing when they are already there.
set -euo pipefail
need=()
command -v mvn >/dev/null || need+=(maven)
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

#!/bin/sh
# Stand-in for the phone: puts Debian's ffmpeg, chmod and the app's logo_bg.png at the paths
# that FFMpegVideoRender uses on the device. Run as root; running it again does no harm.
set -e
here=$(cd "$(dirname "$0")/.." && pwd)
app=/data/data/com.jaltevik.veditor_english
if ! command -v ffmpeg >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q ffmpeg
fi
mkdir -p /system/bin "$app"
ln -sf "$(command -v chmod)" /system/bin/chmod
ln -sf "$(command -v ffmpeg)" "$app/ffmpeg"
cp "$here/src/main/assets/logo_bg.png" "$app/logo_bg.png"

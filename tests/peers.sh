#!/bin/bash
# Runs a command beside real UPnP peers; call it inside ../shared/netns-run:
#   ../shared/netns-run tests/peers.sh ./run.sh cli --scan --timeout=5
# minidlna (media server "Test Media Server" on v0, serving $MEDIA (audio, images, video) or a made-up tone) and
# gmediarender (renderer "Test Renderer", uuid:7e57ae11-0000-4000-8000-000000000001, on v1, playing in real time into a fakesink). Both are stopped when the command ends.
W=$(mktemp -d)
MEDIA=${MEDIA:-$W/media}
mkdir -p "$MEDIA" "$W/db"
[ -n "$(ls -A "$MEDIA")" ] || sox -q -n -r 44100 -c 2 "$MEDIA/tone.wav" synth 3 sine 440
cat > "$W/minidlna.conf" <<EOC
media_dir=$MEDIA
db_dir=$W/db
port=8200
friendly_name=Test Media Server
network_interface=v0
inotify=no
log_dir=$W
EOC
minidlnad -f "$W/minidlna.conf" -P "$W/minidlna.pid" -S > "$W/minidlna.out" 2>&1 &
MD=$!
gmediarender -f "Test Renderer" -u ${RENDERER_UUID:-7e57ae11-0000-4000-8000-000000000001} -I v1 --gstout-audiopipe="fakesink sync=true" > "$W/gmediarender.log" 2>&1 &
GMR=$!
trap 'kill $GMR $MD $CMD 2>/dev/null; wait; rm -rf "$W"' EXIT
trap 'exit 143' TERM INT
sleep 3
"$@" &
CMD=$!
wait $CMD

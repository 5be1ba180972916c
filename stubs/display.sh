#!/usr/bin/env bash
# Runs a command under a display with a system tray: when DISPLAY is not set, it starts Xvfb and
# trayer (Debian's xvfb and trayer packages), which stand in for the desktop and its tray area,
# and stops them once the command has ended, keeping its exit status.
set -u
if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:${DISPLAY_NUMBER:-99}
  if ! xdpyinfo >/dev/null 2>&1; then
    Xvfb "$DISPLAY" -screen 0 1280x800x24 -nolisten tcp </dev/null >/dev/null 2>&1 3>&- &
    started=$!
    trap 'kill $started 2>/dev/null; wait' EXIT
    for _ in $(seq 50); do xdpyinfo >/dev/null 2>&1 && break; sleep 0.1; done
    trayer --edge top --align right --widthtype request --height 24 </dev/null >/dev/null 2>&1 3>&- &
    started="$started $!"
    sleep 1
  fi
fi
[ -n "${started:-}" ] || exec "$@"
"$@"

#!/system/bin/sh
# NEXON X11, after MODE=apply|restore: the legacy listener keeps running but stops holding the box
# awake; its wake lock mode is saved first and given back on restore.
P=info.syvolix.steshmodifier
B=/data/local/tmp/syvolix-x11-sleep
if ! pm path $P > /dev/null; then
  true
elif [ "$MODE" = apply ]; then
  { [ -f $B ] || cmd appops get $P WAKE_LOCK > $B; } && cmd appops set $P WAKE_LOCK ignore
elif [ -f $B ]; then
  M=default
  grep -q ': allow' $B && M=allow
  grep -q ': ignore' $B && M=ignore
  grep -q ': deny' $B && M=deny
  cmd appops set $P WAKE_LOCK $M && rm $B
fi

#!/system/bin/sh
# NEXON X11, after MODE=apply|restore: the legacy app's overlay moves into Home, which bundles it;
# its overlay mode is saved first and given back on restore.
P=info.syvolix.steshmodifier
B=/data/local/tmp/syvolix-x11-bundle
if ! pm path $P > /dev/null; then
  true
elif [ "$MODE" = apply ]; then
  { [ -f $B ] || cmd appops get $P SYSTEM_ALERT_WINDOW > $B; } && cmd appops set $P SYSTEM_ALERT_WINDOW ignore
elif [ -f $B ]; then
  M=default
  grep -q ': allow' $B && M=allow
  grep -q ': ignore' $B && M=ignore
  grep -q ': deny' $B && M=deny
  cmd appops set $P SYSTEM_ALERT_WINDOW $M && rm $B
fi

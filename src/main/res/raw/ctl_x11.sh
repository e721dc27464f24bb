#!/system/bin/sh
# NEXON X11 control, run as the shell user after MODE=apply|restore and PART=runtime|remote.
# runtime: Home's overlay service and key watcher may run in the background.
# remote: LIST is the accessibility service list to set (Home keeps the one it found).
H=info.syvolix.home
if [ "$PART" = runtime ] && [ "$MODE" = apply ]; then
  cmd deviceidle whitelist +$H && cmd appops set $H RUN_ANY_IN_BACKGROUND allow
elif [ "$PART" = runtime ]; then
  cmd deviceidle whitelist -$H && cmd appops set $H RUN_ANY_IN_BACKGROUND default
elif [ "$LIST" = null ]; then
  settings delete secure enabled_accessibility_services
else
  settings put secure enabled_accessibility_services "$LIST" && settings put secure accessibility_enabled 1
fi

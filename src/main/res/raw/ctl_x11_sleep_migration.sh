#!/system/bin/sh
# pending

#!/bin/sh
# Stand-in for the appliance script /opt/brivivan/bin/update.sh <admin password> (called by
# admin.MaintenanceAction): it only prints what it was asked to do and installs nothing. Like the
# real one it writes to standard error only on failure (here: no password given).
if [ -z "$1" ]; then
  echo "stand-in update.sh: no admin password given" >&2
  exit 1
fi
echo "stand-in update.sh: would update the Brivivan software"

#!/bin/sh
# Stand-in for the appliance script /opt/brivivan/bin/app_restart.sh (called by
# admin.MaintenanceAction): it only prints what it was asked to do and restarts nothing.
echo "stand-in app_restart.sh: would restart the Brivivan application"

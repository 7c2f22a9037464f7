#!/bin/sh
# Stand-in for the appliance script /opt/brivivan/bin/svr_restart.sh (called by
# admin.MaintenanceAction): it only prints what it was asked to do and restarts nothing.
echo "stand-in svr_restart.sh: would restart the server"

#!/bin/sh
# Stand-in for the appliance script /opt/brivivan/bin/eth_restart.sh <interface> (called by
# admin.MaintenanceAction): it only prints what it was asked to do; no network setting is touched.
echo "stand-in eth_restart.sh: would restart network interface $1"

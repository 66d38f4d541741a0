#!/usr/bin/env bash
# Stand-in for the gpio node (a device), not the real node: for the tree in the installed
# mqtt.json (or given as $1) it answers each {cmd:N} on to/<tree>/gpio/<name>
# with {"event":N} on from/<tree>/gpio/<name>, as a real output does once switched.
albero=${1:-$(sed -n 's/.*"mqttTree" *: *"\([^"]*\)".*/\1/p' /home/debian/CONFIG/antifurto/res/CONF/mqtt.json)}
mosquitto_sub -v -t "to/$albero/gpio/+" | while read -r topic messaggio; do
  n=$(echo "$messaggio" | sed -n 's/.*cmd:\([0-9]*\).*/\1/p')
  [ -n "$n" ] && mosquitto_pub -t "from/${topic#to/}" -m "{\"event\":$n}"
done

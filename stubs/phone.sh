#!/bin/bash
# Phone stand-in: starts the GSM modem stand-in (stubs/phone/Phone.java) behind a pseudo-terminal
# made by socat, so the programs open <port path> as their serial port.
# Usage: stubs/phone.sh <port path> <store file> <own number>
# e.g.   stubs/phone.sh /dev/COM1 store.txt 01700000000
if [ $# -ne 3 ]; then
  echo "usage: $0 <port path> <store file> <own number>" >&2
  exit 2
fi
exec socat "pty,link=$1,raw,echo=0,ignoreeof" "EXEC:java $(dirname "$0")/phone/Phone.java $2 $3"

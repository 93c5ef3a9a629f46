#!/bin/bash
# Runs the servers of README.md in .run/ until stopped or, given a command, while it runs.
set -e
cd "$(dirname "$0")"
RUN=$PWD/.run
mkdir -p "$RUN/mail"
cd "$RUN"
if [ ! -f trust.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 365 -subj /CN=JaltaDex-test-CA 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj /CN=localhost 2>/dev/null
  echo subjectAltName=DNS:localhost > san.ext
  openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -out server.pem -days 365 -extfile san.ext 2>/dev/null
  keytool -importcert -noprompt -alias ca -file ca.pem -keystore trust.p12 -storetype PKCS12 -storepass changeit
fi
: > passwd
cat > ocserv.conf <<END
auth = "plain[passwd=$RUN/passwd]"
device = vpns
tcp-port = 443
listen-host = 127.0.0.1
socket-file = $RUN/ocserv.sock
occtl-socket-file = $RUN/occtl.sock
pid-file = $RUN/ocserv.pid
server-cert = $RUN/server.pem
server-key = $RUN/server.key
ipv4-network = 10.77.0.0
ipv4-netmask = 255.255.255.248
dns = 10.77.0.1
mtu = 1372
no-route = 198.51.100.0/255.255.255.0
no-route = 203.0.113.0/255.255.255.0
dpd = 10
keepalive = 30
cisco-client-compat = true
isolate-workers = true
END
trap 'kill $(jobs -p) 2>/dev/null' EXIT
trap exit TERM INT
ocserv -f -c ocserv.conf > ocserv.log 2>&1 &
python3 ../stubs/account.py > account.log 2>&1 &
for i in {1..100}; do
  (: < /dev/tcp/localhost/443 && : < /dev/tcp/localhost/8443) 2>/dev/null && break
  sleep 0.1
done
cd ..
if [ $# -gt 0 ]; then "$@"; else wait -n; fi

#!/usr/bin/env bash
# Starts this machine's servers on loopback, as the bundled servers file names them:
#   tinyproxy on 8888 (the servers' "Squid"), allowing CONNECT to 1194 and 2222;
#   sshd on 2222 with password login for the test account vpntest / vpntest-pass;
#   stunnel4 on 4443: TLS (its defaults, TLSv1.2 and up) in front of that sshd.
# Needs root and Debian's tinyproxy, openssh-server, stunnel4 and openssl. Run again to restart.
set -euo pipefail
D=/tmp/vpn-injector-servers
mkdir -p $D /run/sshd
for p in $D/*.pid; do [ -f "$p" ] && kill "$(cat "$p")" 2>/dev/null || true; rm -f "$p"; done
sleep 0.5

id vpntest >/dev/null 2>&1 || useradd -m -s /bin/sh vpntest
echo 'vpntest:vpntest-pass' | chpasswd
ssh-keygen -A >/dev/null
/usr/sbin/sshd -p 2222 -o ListenAddress=127.0.0.1 -o PasswordAuthentication=yes \
  -o KbdInteractiveAuthentication=no -o UsePAM=yes -o PidFile=$D/sshd.pid

cat > $D/tinyproxy.conf <<CONF
User nobody
Group nogroup
Port 8888
Listen 127.0.0.1
Timeout 600
Allow 127.0.0.1
ConnectPort 1194
ConnectPort 2222
PidFile "$D/tinyproxy.pid"
CONF
chmod 777 $D
tinyproxy -c $D/tinyproxy.conf

[ -f $D/stunnel.pem ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
  -keyout $D/stunnel.key -out $D/stunnel.pem 2>/dev/null
cat > $D/stunnel.conf <<CONF
pid = $D/stunnel.pid
[ssh]
accept = 127.0.0.1:4443
connect = 127.0.0.1:2222
cert = $D/stunnel.pem
key = $D/stunnel.key
CONF
stunnel4 $D/stunnel.conf

for port in 8888 2222 4443; do
  for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
done
echo "servers up: tinyproxy 127.0.0.1:8888, sshd 127.0.0.1:2222, stunnel 127.0.0.1:4443"

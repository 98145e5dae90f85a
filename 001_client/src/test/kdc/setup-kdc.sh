#!/usr/bin/env bash
# A throw-away Kerberos realm for KerberosTest: Debian's MIT KDC on 127.0.0.1, a user principal
# and the stand-in server's service principal with its keytab.
#
# Usage (as root): setup-kdc.sh DIR        creates the realm in DIR and starts its KDC
#                  setup-kdc.sh DIR stop   stops that KDC and removes DIR
#
# Installs krb5-kdc and krb5-admin-server when they are missing. Running it again stops the KDC
# it started before and makes the realm anew. Everything lives in DIR (its own krb5.conf and
# kdc.conf, the database, the keytab, the log); DIR/kdc.properties tells the test what it needs.
# The tests find DIR through the environment variable KRB5_STANDIN_DIR.
#
# The KDC listens on port 88 of 127.0.0.1 only: the client hands the KDC to the JDK as
# java.security.krb5.kdc, which takes no port (the JDK reads ':' there as a list separator).
set -euo pipefail

DIR=${1:?usage: setup-kdc.sh DIR [stop]}
ACTION=${2:-start}
REALM=STANDIN.TEST
KDC_HOST=127.0.0.1
KDC_PORT=88
USER_NAME=alice
USER_PASSWORD=alice-secret
SERVICE=iarc/127.0.0.1
export PATH="$PATH:/usr/sbin:/sbin"

stop_kdc() {
	if [ -f "$DIR/krb5kdc.pid" ]; then
		pid=$(cat "$DIR/krb5kdc.pid")
		if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null && grep -q krb5kdc "/proc/$pid/comm" 2>/dev/null; then
			kill "$pid"
			for _ in $(seq 50); do
				kill -0 "$pid" 2>/dev/null || break
				sleep 0.1
			done
		fi
		rm -f "$DIR/krb5kdc.pid"
	fi
}

if [ stop = "$ACTION" ]; then
	stop_kdc
	case "$DIR" in
		/|/tmp|"$HOME") ;;
		*) [ -f "$DIR/kdc.conf" ] && rm -rf "$DIR" ;;
	esac
	exit 0
fi

if ! command -v krb5kdc >/dev/null || ! command -v kdb5_util >/dev/null || ! command -v kadmin.local >/dev/null; then
	echo "setup-kdc: installing krb5-kdc and krb5-admin-server"
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q >/dev/null
	apt-get install -y -q krb5-kdc krb5-admin-server >/dev/null
fi

mkdir -p "$DIR"
DIR=$(cd "$DIR" && pwd)
stop_kdc
rm -f "$DIR/principal"* "$DIR/stash" "$DIR/iarc.keytab" "$DIR/kdc.log" "$DIR/kdc.properties"

cat >"$DIR/krb5.conf" <<EOF
[libdefaults]
	default_realm = $REALM
	dns_lookup_kdc = false
	dns_lookup_realm = false
	dns_canonicalize_hostname = false
	rdns = false

[realms]
	$REALM = {
		kdc = $KDC_HOST:$KDC_PORT
	}
EOF

cat >"$DIR/kdc.conf" <<EOF
[kdcdefaults]
	kdc_listen = $KDC_HOST:$KDC_PORT
	kdc_tcp_listen = $KDC_HOST:$KDC_PORT

[realms]
	$REALM = {
		database_name = $DIR/principal
		key_stash_file = $DIR/stash
		acl_file = $DIR/kadm5.acl
		kdc_listen = $KDC_HOST:$KDC_PORT
		kdc_tcp_listen = $KDC_HOST:$KDC_PORT
		max_life = 1h
	}

[logging]
	kdc = FILE:$DIR/kdc.log
EOF
: >"$DIR/kadm5.acl"

export KRB5_CONFIG="$DIR/krb5.conf" KRB5_KDC_PROFILE="$DIR/kdc.conf"
kdb5_util -r "$REALM" create -s -P "$(head -c 24 /dev/urandom | base64)" >/dev/null
kadmin.local -r "$REALM" -q "addprinc -clearpolicy -pw $USER_PASSWORD +requires_preauth $USER_NAME" >/dev/null
kadmin.local -r "$REALM" -q "addprinc -clearpolicy -randkey $SERVICE" >/dev/null
kadmin.local -r "$REALM" -q "ktadd -k $DIR/iarc.keytab $SERVICE" >/dev/null
if [ ! -s "$DIR/iarc.keytab" ]; then
	echo "setup-kdc: kadmin.local wrote no keytab" >&2
	exit 1
fi
chmod 644 "$DIR/iarc.keytab"

krb5kdc -r "$REALM" -P "$DIR/krb5kdc.pid"
for _ in $(seq 50); do
	[ -s "$DIR/krb5kdc.pid" ] && grep -q "commencing operation" "$DIR/kdc.log" 2>/dev/null && break
	sleep 0.1
done
if ! grep -q "commencing operation" "$DIR/kdc.log" 2>/dev/null; then
	echo "setup-kdc: the KDC did not start; its log:" >&2
	cat "$DIR/kdc.log" >&2 || true
	exit 1
fi

cat >"$DIR/kdc.properties" <<EOF
realm=$REALM
kdc=$KDC_HOST
krb5.conf=$DIR/krb5.conf
user=$USER_NAME
password=$USER_PASSWORD
spn=$SERVICE
principal=$SERVICE@$REALM
keytab=$DIR/iarc.keytab
EOF
echo "setup-kdc: realm $REALM, KDC on $KDC_HOST:$KDC_PORT, output in $DIR"

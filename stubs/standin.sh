#!/usr/bin/env bash
# Stand-in for the FPKI hosts that this machine can't reach: the real FCPCA G2 root, the playbooks
# site that serves the intermediates bundle, and the FPKI OCSP responders and CRL servers.
# It makes a small PKI with openssl into standin/ (git ignores it) and serves it on 127.0.0.1:
# `openssl ocsp` answers for each CA, signing with that CA, and `python3 -u -m http.server` serves the
# CRLs and the bundle. Nothing here is real FPKI data.
#   bash stubs/standin.sh start   makes the PKI if standin/ has none, then starts the servers
#   bash stubs/standin.sh stop    stops the servers that start started, by their pids
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=standin
HTTP_PORT=18080 ROOT_OCSP_PORT=18081 CA_OCSP_PORT=18082 DEAD_PORT=18083
COMMON_OID=2.16.840.1.101.3.2.1.3.13 ISSUER_OID=1.3.6.1.4.1.55555.1.13

config() {
	for ca in root issuing; do cat <<EOF
[ $ca ]
dir = $OUT/$ca
database = \$dir/index.txt
serial = \$dir/serial
crlnumber = \$dir/crlnumber
new_certs_dir = \$dir
certificate = \$dir/ca.pem
private_key = \$dir/ca.key
default_md = sha256
default_days = 3650
default_crl_days = 30
policy = names
unique_subject = no
EOF
	done
	cat <<EOF
[ names ]
countryName = optional
organizationName = optional
commonName = supplied
[ v3_root ]
basicConstraints = critical,CA:true
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash
[ v3_issuing ]
basicConstraints = critical,CA:true
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
certificatePolicies = $COMMON_OID
policyMappings = $COMMON_OID:$ISSUER_OID
authorityInfoAccess = OCSP;URI:http://127.0.0.1:$ROOT_OCSP_PORT
crlDistributionPoints = URI:http://127.0.0.1:$HTTP_PORT/root.crl
[ v3_ee ]
basicConstraints = CA:false
keyUsage = critical,digitalSignature
authorityKeyIdentifier = keyid
certificatePolicies = $ISSUER_OID
authorityInfoAccess = OCSP;URI:http://127.0.0.1:\${ENV::EE_OCSP_PORT}
crlDistributionPoints = URI:http://127.0.0.1:$HTTP_PORT/issuing.crl
[ v3_ee_nopolicy ]
basicConstraints = CA:false
keyUsage = critical,digitalSignature
authorityKeyIdentifier = keyid
authorityInfoAccess = OCSP;URI:http://127.0.0.1:\${ENV::EE_OCSP_PORT}
crlDistributionPoints = URI:http://127.0.0.1:$HTTP_PORT/issuing.crl
EOF
}

# issue CA EXTENSIONS NAME CN [openssl ca date options]: a new P-256 key and a certificate from CA
issue() {
	local ca=$1 ext=$2 name=$3 cn=$4
	shift 4
	openssl req -new -newkey ec -pkeyopt ec_paramgen_curve:P-256 -nodes -keyout "$OUT/$name.key" \
		-subj "/C=US/O=pathbuilder stand-in PKI/CN=$cn" -out "$OUT/$name.csr" 2>/dev/null
	openssl ca -batch -notext -config "$OUT/ca.cnf" -name "$ca" -extensions "$ext" \
		-in "$OUT/$name.csr" -out "$OUT/$name.pem" "$@" 2>/dev/null
}

make_pki() {
	rm -rf "$OUT"
	mkdir -p "$OUT/root" "$OUT/issuing" "$OUT/www"
	for ca in root issuing; do
		touch "$OUT/$ca/index.txt"
		echo 1000 > "$OUT/$ca/serial"
		echo 1000 > "$OUT/$ca/crlnumber"
	done
	config > "$OUT/ca.cnf"
	export EE_OCSP_PORT=$CA_OCSP_PORT
	issue root v3_root root/ca "Stand-in for Federal Common Policy CA G2, not the real root" \
		-selfsign -startdate 20200101000000Z -enddate 20451231000000Z
	issue root v3_issuing issuing/ca "Stand-in Issuing CA" -startdate 20200101000000Z -enddate 20401231000000Z
	issue issuing v3_ee good "Stand-in Good End Entity"
	issue issuing v3_ee revoked "Stand-in Revoked End Entity"
	issue issuing v3_ee expired "Stand-in Expired End Entity" -startdate 20230101120000Z -enddate 20240101120000Z
	issue issuing v3_ee_nopolicy nopolicy "Stand-in End Entity without policies"
	EE_OCSP_PORT=$DEAD_PORT issue issuing v3_ee noocsp "Stand-in End Entity without OCSP responder"
	openssl ca -config "$OUT/ca.cnf" -name issuing -revoke "$OUT/revoked.pem" 2>/dev/null
	openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:P-256 -nodes -keyout "$OUT/stray.key" \
		-subj "/CN=Stand-in certificate that chains to nothing" -days 3650 -out "$OUT/stray.pem" 2>/dev/null
	for ca in root issuing; do
		openssl ca -gencrl -config "$OUT/ca.cnf" -name "$ca" 2>/dev/null | openssl crl -outform DER -out "$OUT/www/$ca.crl"
	done
	openssl x509 -in "$OUT/root/ca.pem" -outform DER -out "$OUT/FederalCommonPolicyCAG2.cer"
	openssl crl2pkcs7 -nocrl -certfile "$OUT/issuing/ca.pem" -outform DER -out "$OUT/www/bundle.p7b"
}

start() {
	[ -f "$OUT/FederalCommonPolicyCAG2.cer" ] || make_pki
	stop
	python3 -u -m http.server --bind 127.0.0.1 --directory "$OUT/www" $HTTP_PORT > "$OUT/http.log" 2>&1 &
	echo $! >> "$OUT/pids"
	for ca in root:$ROOT_OCSP_PORT issuing:$CA_OCSP_PORT; do
		local dir=$OUT/${ca%:*}
		openssl ocsp -index "$dir/index.txt" -port "${ca#*:}" -CA "$dir/ca.pem" -rsigner "$dir/ca.pem" \
			-rkey "$dir/ca.key" -ignore_err > "$dir/ocsp.log" 2>&1 &
		echo $! >> "$OUT/pids"
	done
	# Wait for each server to say that it listens: an empty probe connection makes `openssl ocsp` spin.
	for log in "$OUT/http.log" "$OUT/root/ocsp.log" "$OUT/issuing/ocsp.log"; do
		for _ in $(seq 50); do
			grep -qE "Serving HTTP|waiting for OCSP" "$log" && break
			sleep 0.1
		done
	done
}

stop() {
	[ -f "$OUT/pids" ] || return 0
	kill $(cat "$OUT/pids") 2>/dev/null || true
	rm -f "$OUT/pids"
}

"${1:?usage: stubs/standin.sh start|stop}"

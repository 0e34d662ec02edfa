#!/bin/sh
# STAND-IN for the smart card: Debian's SoftHSM2 (a software PKCS#11 token) plays the card, reached
# as slbCk.dll through the link beside this script (put this folder on LD_LIBRARY_PATH).
#
# Usage: make-card.sh DIR
# Writes DIR/softhsm2.conf, whose token directory is DIR/tokens, and inserts a card there: a token
# labelled "LP7 Card" (SO PIN 12345678, user PIN PIN_PLACEHOLDER) holding an RSA key pair, id 01,
# and its self-signed certificate. Point SOFTHSM2_CONF at DIR/softhsm2.conf. A card is removed by
# moving its folder out of DIR/tokens, and inserted by moving it back.
set -e
DIR=$(mkdir -p "$1" && cd "$1" && pwd)
MODULE=$(dirname "$0")/slbCk.dll
mkdir -p "$DIR/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$DIR" > "$DIR/softhsm2.conf"
export SOFTHSM2_CONF="$DIR/softhsm2.conf"

softhsm2-util --init-token --free --label "LP7 Card" --so-pin 12345678 --pin PIN_PLACEHOLDER >/dev/null
openssl req -x509 -newkey rsa:2048 -nodes -subj "/CN=LP7 Card Holder" -days 365 \
    -keyout "$DIR/card-key.pem" -out "$DIR/card-cert.pem" 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in "$DIR/card-key.pem" -out "$DIR/card-key.p8"
softhsm2-util --import "$DIR/card-key.p8" --token "LP7 Card" --label card --id 01 --pin PIN_PLACEHOLDER >/dev/null
openssl x509 -in "$DIR/card-cert.pem" -outform DER -out "$DIR/card-cert.der"
pkcs11-tool --module "$MODULE" --token-label "LP7 Card" --login --pin PIN_PLACEHOLDER \
    --write-object "$DIR/card-cert.der" --type cert --id 01 --label card >/dev/null
rm -f "$DIR/card-key.pem" "$DIR/card-key.p8" "$DIR/card-cert.pem"
echo "Card inserted in $DIR/tokens; export SOFTHSM2_CONF=$DIR/softhsm2.conf"

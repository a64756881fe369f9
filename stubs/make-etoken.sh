#!/usr/bin/env bash
# Stand-in for the USB eToken: makes a SoftHSM2 software token (Debian package softhsm2, which does
# the real PKCS#11 work) labelled eToken, holding the private key and certificate of a PFX file.
# Usage: make-etoken.sh <folder> <pfx file> <pfx password> [user PIN, default 12345678]
# In eToken mode, choose <folder>/eTPKCS11.dll and type the PIN, with the printed line exported.
set -euo pipefail
mkdir -p "$1"
dir=$(cd "$1" && pwd) pin=${4:-12345678} lib=/usr/lib/softhsm/libsofthsm2.so
export SOFTHSM2_CONF=$dir/softhsm2.conf
rm -rf "$dir/tokens" && mkdir "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$dir" > "$SOFTHSM2_CONF"
printf 'name=eToken\nlibrary=%s\n' "$lib" > "$dir/import.cfg"
softhsm2-util --init-token --free --label eToken --so-pin "$pin" --pin "$pin" > /dev/null
keytool -importkeystore -noprompt -srckeystore "$2" -srcstoretype PKCS12 -srcstorepass "$3" \
  -destkeystore NONE -deststoretype PKCS11 -deststorepass "$pin" \
  -addprovider SunPKCS11 -providerArg "$dir/import.cfg" > /dev/null
ln -sf "$lib" "$dir/eTPKCS11.dll"
echo "export SOFTHSM2_CONF=$SOFTHSM2_CONF"

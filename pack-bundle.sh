#!/usr/bin/env bash
# Packs a web UI folder into VaultManager's bundle format: 16 random IV bytes, then the
# AES-256-CBC (PKCS5 padding) encryption of a ZIP of the folder, under the internal key that
# VaultManager falls back to. The build uses it for assets/app.bin; the same script makes an
# OTA bundle.
# Usage: pack-bundle.sh <web folder> <output file>
set -euo pipefail
src=$1
out=$2
key_hex=$(printf '%s' 'YOUR_32_BYTE_VAULT_KEY_HERE_0000' | od -An -tx1 | tr -d ' \n')
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

jar cfM "$work/bundle.zip" -C "$src" .
openssl rand 16 > "$work/iv"
iv_hex=$(od -An -tx1 < "$work/iv" | tr -d ' \n')
mkdir -p "$(dirname "$out")"
cat "$work/iv" <(openssl enc -aes-256-cbc -K "$key_hex" -iv "$iv_hex" -in "$work/bundle.zip") > "$out"

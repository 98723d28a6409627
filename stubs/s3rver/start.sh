#!/usr/bin/env bash
# Replacement for the MinIO server that minioput and minioget reach (none can be had here): the npm
# package s3rver, installed here if missing, on 127.0.0.1. It takes access key and secret S3RVER.
# Usage: bash stubs/s3rver/start.sh [PORT [BUCKET]], PORT from $MINIO_PORT or 9000, BUCKET from
# $MINIO_BUCKET or "images"; the objects are kept in stubs/s3rver/data.
set -eu
cd "$(dirname "$0")"
[ -d node_modules/s3rver ] || npm install --no-audit --no-fund --loglevel=error
mkdir -p data
exec node node_modules/s3rver/bin/s3rver.js --address 127.0.0.1 --port "${1:-${MINIO_PORT:-9000}}" \
  --directory data --configure-bucket "${2:-${MINIO_BUCKET:-images}}"

#!/usr/bin/env bash
# Installs RabbitMQ from Debian's packages if it is missing, and starts it with its management
# plugin (http://localhost:15672, guest/guest) unless it is running already.
set -eu
if ! command -v rabbitmq-server >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq rabbitmq-server >/dev/null
fi
if ! timeout 20 rabbitmq-diagnostics -q ping >/dev/null 2>&1; then
  rabbitmq-plugins enable --offline rabbitmq_management >/dev/null
  nohup rabbitmq-server >/tmp/rabbitmq-server.log 2>&1 &
fi
for _ in $(seq 60); do timeout 20 rabbitmq-diagnostics -q ping >/dev/null 2>&1 && break; sleep 2; done
rabbitmqctl -q await_startup
rabbitmq-plugins -q enable rabbitmq_management >/dev/null

#!/usr/bin/env bash
# Prepares this machine for GalveNix with stand-ins for the servers it talks to: RabbitMQ with a
# mutual TLS listener on localhost:5671, the user esb_user, the queues and the x-delayed-message
# exchange type (stubs/rabbit_exchange_type_delayed.erl); MariaDB in place of MySQL with the
# database of MySqlConnector's defaults; the test certificates in the stores that GalveNix loads;
# the log folder of AppendToFile. Installs and starts what is missing. Safe to run again.
set -e
cd "$(dirname "$0")/.."
APP=/app01/haven/rabbitprojects/HAVENESBSERVICES
TLS=/etc/rabbitmq/tls

need=""
command -v rabbitmq-server >/dev/null || need="$need rabbitmq-server"
command -v amqp-declare-queue >/dev/null || need="$need amqp-tools"
command -v mariadbd >/dev/null || need="$need mariadb-server"
command -v erlc >/dev/null || need="$need erlang-base"
if [ -n "$need" ]; then apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q $need; fi

rabbit_up() {
  for i in $(seq 60); do rabbitmqctl -q await_startup >/dev/null 2>&1 && return 0; sleep 1; done
  return 1
}
rabbitmqctl -q status >/dev/null 2>&1 || rabbitmq-server -detached
rabbit_up

# Test certificates: a CA that signs the server's and the client's.
mkdir -p "$APP/truststore" "$APP/REQUEST/logs" "$TLS"
if [ ! -f "$APP/truststore/rabbitmq.jks" ]; then
  cd "$TLS"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=GalveNixTestCA -keyout ca.key -out ca.pem 2>/dev/null
  for n in server client; do
    openssl req -newkey rsa:2048 -nodes -subj /CN=localhost -keyout $n.key -out $n.csr 2>/dev/null
    openssl x509 -req -in $n.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 3650 -out $n.pem 2>/dev/null
  done
  chown -R rabbitmq:rabbitmq "$TLS"
  openssl pkcs12 -export -in client.pem -inkey client.key -out "$APP/truststore/rabbit-jms.p12" -passout pass:KEYSTORE_PASSPHRASE
  keytool -importcert -noprompt -alias ca -file ca.pem -keystore "$APP/truststore/rabbitmq.jks.new" \
    -storetype JKS -storepass TRUSTSTORE_PASSPHRASE
  mv "$APP/truststore/rabbitmq.jks.new" "$APP/truststore/rabbitmq.jks"
  cd - >/dev/null
fi

# The TLS listener and the delayed exchange plugin; RabbitMQ restarts only when these change.
changed=0
conf=$( (grep -v '^listeners.ssl\|^ssl_options' /etc/rabbitmq/rabbitmq.conf 2>/dev/null || true)
  printf '%s\n' "listeners.ssl.default = 127.0.0.1:5671" "ssl_options.cacertfile = $TLS/ca.pem" \
    "ssl_options.certfile = $TLS/server.pem" "ssl_options.keyfile = $TLS/server.key" \
    "ssl_options.verify = verify_peer" "ssl_options.fail_if_no_peer_cert = true")
if [ "$conf" != "$(cat /etc/rabbitmq/rabbitmq.conf 2>/dev/null)" ]; then
  printf '%s\n' "$conf" > /etc/rabbitmq/rabbitmq.conf; changed=1
fi
PLUGINS=$(ls -d /usr/lib/rabbitmq/lib/rabbitmq_server-*/plugins)
PLUGIN=$PLUGINS/delayed_exchange_stub-1.0.0
if ! cmp -s stubs/rabbit_exchange_type_delayed.erl "$PLUGIN/rabbit_exchange_type_delayed.erl"; then
  mkdir -p "$PLUGIN/ebin"
  ERL_LIBS=$PLUGINS erlc -o "$PLUGIN/ebin" stubs/rabbit_exchange_type_delayed.erl
  echo '{application, delayed_exchange_stub, [{description, "x-delayed-message stand-in"}, {vsn, "1.0.0"},
  {modules, [rabbit_exchange_type_delayed]}, {registered, []}, {applications, [kernel, stdlib, rabbit_common, rabbit]}, {env, []}]}.' \
    > "$PLUGIN/ebin/delayed_exchange_stub.app"
  cp stubs/rabbit_exchange_type_delayed.erl "$PLUGIN/"
  changed=1
fi
if ! grep -q delayed_exchange_stub /etc/rabbitmq/enabled_plugins 2>/dev/null; then
  rabbitmq-plugins -q enable --offline delayed_exchange_stub; changed=1
fi
if [ $changed = 1 ]; then
  rabbitmqctl -q stop
  rabbitmq-server -detached
  rabbit_up
fi

rabbitmqctl -q list_users | grep -q '^esb_user' || rabbitmqctl -q add_user esb_user RABBITMQ_PASSWORD
rabbitmqctl -q set_permissions -p / esb_user '.*' '.*' '.*'
for q in ESI_RequestQueue_RMQ ESI_LoggingReq_RMQ; do amqp-declare-queue -d -q $q >/dev/null; done

# MariaDB for MySQL: database, user and table of MySqlConnector's defaults.
if ! mariadb -uroot -e 'SELECT 1' >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
  for i in $(seq 60); do mariadb -uroot -e 'SELECT 1' >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot -e "CREATE DATABASE IF NOT EXISTS haven; CREATE USER IF NOT EXISTS 'haven'@'%' IDENTIFIED BY 'haven';
  GRANT ALL ON haven.* TO 'haven'@'%';"
mariadb -uroot haven < src/main/resources/schema.sql
echo "setup done: RabbitMQ TLS on localhost:5671, MariaDB database haven"

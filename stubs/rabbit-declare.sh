#!/usr/bin/env bash
# Stand-in for RabbitMQ's delayed-message plugin, which Debian's broker lacks: declares beforehand,
# on the local broker, the exchanges, queues and bindings that config/RabbitMqConfig names (the
# program's own declaration is switched off by spring.rabbitmq.dynamic=false).
# audio.delayed_exchange is a plain direct exchange here: it ignores the x-delay header and holds
# every message a fixed 2 s (queue audio.delayed.hold, TTL then dead-letter to
# audio.delayed.release under the same key), so a delayed message still comes after its sender's
# own writes.
set -euo pipefail
rabbitmq-plugins -q enable rabbitmq_management >/dev/null
for i in $(seq 1 30); do rabbitmqadmin -q list vhosts >/dev/null 2>&1 && break; sleep 1; done
adm() { rabbitmqadmin -q "$@" >/dev/null; }

adm declare exchange name=ehos-im-topic type=topic durable=true
adm declare queue name=ehos-im durable=true
adm declare binding source=ehos-im-topic destination=ehos-im routing_key='im.msg.#'
for n in ycjx ychy; do
  adm declare queue name=ehos-im-$n durable=true
  adm declare binding source=ehos-im-topic destination=ehos-im-$n routing_key=video.$n
done

adm declare exchange name=audio.delayed_exchange type=direct durable=true
adm declare exchange name=audio.delayed.release type=direct durable=true
adm declare queue name=audio.delayed.hold durable=true \
  arguments='{"x-message-ttl":2000,"x-dead-letter-exchange":"audio.delayed.release"}'
for key in audio.delayed_order_routing_key send.message.delayed_order_routing_key; do
  adm declare binding source=audio.delayed_exchange destination=audio.delayed.hold routing_key=$key
done
adm declare queue name=audio.delayed.order.test durable=true
adm declare binding source=audio.delayed.release destination=audio.delayed.order.test routing_key=audio.delayed_order_routing_key
adm declare queue name=send.message.delayed.order durable=true
adm declare binding source=audio.delayed.release destination=send.message.delayed.order routing_key=send.message.delayed_order_routing_key

# Retry chain: A is consumed; B..J hold a message for its expiration, then dead-letter it to A.
adm declare exchange name=ehos-im-exchangeA-new type=direct durable=true
adm declare exchange name=ehos-im-exchangeB-new type=direct durable=true
adm declare queue name=ehos-im-queueA-new durable=true
adm declare binding source=ehos-im-exchangeA-new destination=ehos-im-queueA-new routing_key=notifyKey-new
adm declare queue name=ehos-im-queueB-new durable=false arguments='{"x-dead-letter-exchange":"ehos-im-exchangeA-new"}'
adm declare binding source=ehos-im-exchangeB-new destination=ehos-im-queueB-new routing_key=notifyKey-new
for q in C D E F G H J; do
  adm declare queue name=ehos-im-queue$q-new durable=false \
    arguments='{"x-dead-letter-exchange":"ehos-im-exchangeA-new","x-dead-letter-routing-key":"notifyKey-new"}'
  adm declare binding source=ehos-im-exchangeB-new destination=ehos-im-queue$q-new routing_key=notifyKey$q-new
done
echo "rabbit-declare: exchanges, queues and bindings in place"

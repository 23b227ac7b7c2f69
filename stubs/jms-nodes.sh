#!/usr/bin/env bash
# Stand-ins for JMS node 1 (tcp://localhost:61616) and node 2 (tcp://localhost:61617): plain
# ActiveMQ brokers from Maven's activemq-all jar, kept in memory.
# Use: bash stubs/jms-nodes.sh start|stop [1|2]   (both nodes when no number is given)
set -e
JAR=~/.m2/repository/org/apache/activemq/activemq-all/5.18.6/activemq-all-5.18.6.jar
[ -f $JAR ] || mvn -q dependency:get -Dartifact=org.apache.activemq:activemq-all:5.18.6
for n in ${2:-1 2}; do
  PID=/tmp/galvenix-jms-node$n.pid URL=tcp://localhost:$((61615 + n))
  if [ "$1" = start ]; then
    nohup java -jar $JAR start "broker:($URL)?brokerName=node$n&persistent=false&useJmx=false" \
      > /tmp/galvenix-jms-node$n.log 2>&1 &
    echo $! > $PID
    echo "JMS node $n started: $URL, log /tmp/galvenix-jms-node$n.log"
  elif [ -f $PID ]; then
    kill $(cat $PID) && rm $PID && echo "JMS node $n stopped"
  fi
done

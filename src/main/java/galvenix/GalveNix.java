/*
 * Moves messages from a RabbitMQ request queue to one of two JMS nodes, one message at a time with
 * manual acknowledgement. Each outer pass rechecks MySQL and both nodes, then uses node 1 if it
 * and MySQL are up, otherwise node 2, otherwise waits 10 seconds. Each delivery is copied to the
 * logging exchange through Logging_RMQ, recorded in MySQL with its RequestNumber and the queue's
 * current count, and sent to the chosen node. A successful send is noted in the log file and
 * acknowledged. A failed one is logged, announced through PublishRMQ and requeued before control
 * returns to the checks.
 */
package galvenix;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.impl.DefaultExceptionHandler;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GalveNix {
  /**
   * Also names the log file that AppendToFile writes, so renaming the queue renames the log.
   */
  public final static String QUEUE_NAME = "ESI_RequestQueue_RMQ";
  /**
   * Set at the start of each outer pass from dbinsert.mysqlconn(); being public and static, other
   * classes can read the latest result.
   */
  public static boolean mysqlconnactive;
  
    public static void main(String[] argv) throws Exception {
        QueueSendToJMS queueSend=new QueueSendToJMS();
        PublishRMQ publishRMQ=new PublishRMQ();
        Logging_RMQ LoggingQueue=new Logging_RMQ();
        MySqlConnector dbinsert=new MySqlConnector();
        AppendToFile msgwrite=new AppendToFile();
        GrepElementTag greptag=new GrepElementTag();
        // These start true but are overwritten before being read: the node flags at each outer
        // pass, isJMSConnectionActive at each delivery.
        boolean isJMSConnectionActive=true, TestJMSNode1ConnectionActive=true, TestJMSNode2ConnectionActive=true;
        
       
               // The PKCS12 key store supplies this client's certificate and key for TLS, and the
               // same passphrase unlocks both the store and its keys.
               char[] keyPassphrase ="KEYSTORE_PASSPHRASE".toCharArray();
               KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbit-jms.p12"), keyPassphrase);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, keyPassphrase);

                char[] trustPassphrase = "TRUSTSTORE_PASSPHRASE".toCharArray();
                // The JKS trust store holds the certificates used to verify the broker during the
                // TLS handshake.
                KeyStore tks = KeyStore.getInstance("JKS");
                tks.load(new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbitmq.jks"), trustPassphrase);

                TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
                tmf.init(tks);

                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

                ConnectionFactory factory = new ConnectionFactory();
                // Host and port come from the rabbitmq.host and rabbitmq.port system properties
                // when set, otherwise from the defaults.
                factory.setHost(System.getProperty("rabbitmq.host", "203.0.113.10"));
                factory.setPort(Integer.getInteger("rabbitmq.port", 443));
                factory.setVirtualHost("/");
                factory.setUsername("esb_user");
                factory.setPassword("RABBITMQ_PASSWORD");
                factory.useSslProtocol(sslContext);          
                // With recovery on, the client reconnects after a network failure, retrying every
                // 1000 ms, and restores queues, bindings and the consumer.
                factory.setAutomaticRecoveryEnabled(true);
                factory.setTopologyRecoveryEnabled(true);
                factory.setNetworkRecoveryInterval(1000);
                factory.setExceptionHandler(new DefaultExceptionHandler());
                factory.setRequestedHeartbeat(60);         
                Connection connection = factory.newConnection();
                Channel channel = connection.createChannel();

                 System.out.println(" [*] Waiting for messages. To exit press CTRL+C");

                // A prefetch of 1 means the broker hands this consumer one unacknowledged message
                // at a time, so the next arrives only after basicAck or basicReject.
                channel.basicQos(1);
                QueueingConsumer Consumer= new QueueingConsumer(channel);

                // With autoAck false, each delivery stays unacknowledged until the code acks or
                // rejects it, so a crash before that returns it to the queue.
                channel.basicConsume(QUEUE_NAME, false, Consumer);
             channel.confirmSelect();
              
              int i=0; 
              
                while (true)
                {
                    
                    // Each outer pass rechecks all three connections; node 1 wins whenever it and
                    // MySQL are up.
                    mysqlconnactive=dbinsert.mysqlconn();
                            TestJMSNode1ConnectionActive=queueSend.TestJMSNode1Connection();
                            TestJMSNode2ConnectionActive=queueSend.TestJMSNode2Connection();
                            
                        
                            // The node chosen here stays in use until a send to it fails; then
                            // the inner loop breaks and both nodes are checked again.
                            if((mysqlconnactive==true) && (TestJMSNode1ConnectionActive==true))
                            {
                           // nextDelivery blocks until the broker hands over a message, so the
                           // loop idles while the queue is empty.
                           while (true) 
                           {  QueueingConsumer.Delivery delivery = Consumer.nextDelivery();
                                // Decodes as UTF-8, the charset Logging_RMQ publishes with.
                                String message = new String(delivery.getBody(), "UTF-8");
                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date dateobj = new Date();
                                String Timestamp = df.format(dateobj);
                                
                                //Przesylanie RMQ
                                LoggingQueue.publishToLoggingRMQ(message);
                            
                                // Re-declaring with the same durable, non-exclusive,
                                // non-auto-delete arguments returns the count of ready messages.
                                // The unacknowledged delivery being handled is not counted: 5
                                // waiting plus this one gives 5. Differing arguments would make
                                // the broker close the channel.
                                int RMQcount = channel.queueDeclare(QUEUE_NAME, true, false, false, null).getMessageCount();
                                System.out.println("MSG COUNT is  :" +RMQcount);
                                  // The RequestNumber value is passed along with the whole message
                                  // and the count to the database insert.
                                  String RequestNumber=greptag.gettagvalue(message,"RequestNumber", 0);
                                  // The insert runs before the send, so a message that is rejected
                                  // and redelivered reaches insert once per delivery.
                                  dbinsert.insert(RequestNumber,message,RMQcount);
                                  // Any exception from the send counts the same as a false result:
                                  // the node is treated as down.
                                  try{
                                      isJMSConnectionActive = queueSend.readFromRabbitAndSendNode1(message); 
                                       System.out.println(" [x] RequestReceived '" + message + "'");
                                      }catch (Exception e){isJMSConnectionActive = false;}
                                if (isJMSConnectionActive == true) {
                                    doWork(message);
                                    System.out.println(" [x] Done");
                                    msgwrite.WritetoFile("\n\n\nmessage has beeen sucessfully sent to JMS Node1 queue: \"" + QueueSendToJMS.QUEUE_NAME + "\" \n\n\n");
                                    // The ack comes only after the send and the file note, and it
                                    // acknowledges just this delivery tag because multiple is
                                    // false.
                                    channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
                                    System.out.println(" [x] ACKDone '" + delivery.getEnvelope().getDeliveryTag() + "'");

                                } else {
                                    // Rejected back to the queue unacknowledged, to be sent again
                                    // after the nodes are checked.
                                    System.out.println("isJMSConnectionActive test: " + isJMSConnectionActive);
                                    System.out.println("JMS Node1 IS Down");
                                    String sub = "Connection Error : \"ESI Request Service\"";
                                    String Messg = Timestamp + ":\n\nJMS Node1 CONNECTION IS NOT ACTIVE\n\n" + "CAN'T READ MESSAGE FROM MQ: \"" + QUEUE_NAME + "\" UNTILL JMS IS BACKUP ";
                                    msgwrite.WritetoFile(Messg);
                                    publishRMQ.publishToRabbitQ(Messg);
                                    channel.basicReject(delivery.getEnvelope().getDeliveryTag(), true);
                                    // Leaving the inner loop lets the next outer pass choose node
                                    // 2 if node 1 is still down.
                                    break;
                                }
                           
                                
                                } 
                           }
                            
                            else if((mysqlconnactive==true) && (TestJMSNode2ConnectionActive==true))
                            {
                           // Runs the same steps as the node 1 branch and is reached only when
                           // node 1 failed its check. Node 2 stays in use even if node 1 recovers,
                           // until a node 2 send fails.
                           while (true) 
                           {  QueueingConsumer.Delivery delivery = Consumer.nextDelivery();
                                String message = new String(delivery.getBody(), "UTF-8");
                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date dateobj = new Date();
                                String Timestamp = df.format(dateobj);
                                
                                //Przesylanie RMQ
                                LoggingQueue.publishToLoggingRMQ(message);
                            
                                int RMQcount = channel.queueDeclare(QUEUE_NAME, true, false, false, null).getMessageCount();
                                System.out.println("MSG COUNT is  :" +RMQcount);
                                  String RequestNumber=greptag.gettagvalue(message,"RequestNumber", 0);
                                  dbinsert.insert(RequestNumber,message,RMQcount);
                                  try{
                                      isJMSConnectionActive = queueSend.readFromRabbitAndSendNode2(message); 
                                       System.out.println(" [x] RequestReceived '" + message + "'");
                                      }catch (Exception e){isJMSConnectionActive = false;}
                                if (isJMSConnectionActive == true) {
                                    doWork(message);
                                    System.out.println(" [x] Done");
                                    msgwrite.WritetoFile("\n\n\nmessage has beeen sucessfully sent to JMS Node2 queue: \"" + QueueSendToJMS.QUEUE_NAME + "\" \n\n\n");
                                    channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
                                    System.out.println(" [x] ACKDone '" + delivery.getEnvelope().getDeliveryTag() + "'");

                                } else {
                                    System.out.println("isJMSConnectionActive test: " + isJMSConnectionActive);
                                    System.out.println("JMS Node2 IS Down");
                                    String sub = "Connection Error : \"ESI Request Service\"";
                                    String Messg = Timestamp + ":\n\nJMS Node2 CONNECTION IS NOT ACTIVE\n\n" + "CAN'T READ MESSAGE FROM MQ: \"" + QUEUE_NAME + "\" UNTILL JMS IS BACKUP ";
                                    msgwrite.WritetoFile(Messg);
                                    publishRMQ.publishToRabbitQ(Messg);
                                    // With requeue true, the message returns to the queue for the
                                    // next pass, where node 1 gets the first chance again.
                                    channel.basicReject(delivery.getEnvelope().getDeliveryTag(), true);
                                    break;
                                }
                           
                                
                                }
                            }
                          
                           else {
                                 // When MySQL is down or no node is reachable, nothing is
                                 // consumed, and the 10000 ms sleep spaces the rechecks to one
                                 // every 10 seconds plus the check time.
                                 System.out.println("MYSQL or JMS CONNECTION IS NOT ACTIVE");
                                 Thread.sleep(10000);
                                 i++;
                                    }
               
                        }
        }
    // Walks the message characters; no processing is done per character.
    private static void doWork(String task) throws InterruptedException {
        for (char ch: task.toCharArray()) {
        }
    }
    
}

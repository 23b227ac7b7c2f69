/*
 * Sends a copy of a message to the logging queue through a delayed-message exchange that holds it
 * 15 seconds before routing. Each call builds its own TLS connection from the same stores GalveNix
 * uses, declares the exchange, publishes, binds the logging queue, then closes the channel and
 * connection. The connection and channel fields hold only the current call's objects.
 */
package galvenix;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Logging_RMQ {

public final static String EXCHANGE_NAME = "HavenLog";
	Connection connection;
	Channel channel;
        public static final String Queue_NAME = "ESI_LoggingReq_RMQ";
        /**
         * This key is used both for publishing and for the binding, so the two must match for the
         * message to reach Queue_NAME.
         */
        public static final String Routing_Key = "ESILogging";

	public void publishToLoggingRMQ(String message) throws Exception {
		
		System.out.println("<< publishToLoggingRMQ >>");
		
		//create connection to rmq
		ConnectionFactory factory = new ConnectionFactory();
                factory.setHost(System.getProperty("rabbitmq.host", "203.0.113.10"));
                factory.setPort(Integer.getInteger("rabbitmq.port", 443));
                factory.setVirtualHost("/");
                factory.setUsername("esb_user");
                factory.setPassword("RABBITMQ_PASSWORD");
                // This default TLS setup is replaced below by a context built from the stores once
                // they load.
                factory.useSslProtocol();  
		// Any failure while loading the stores or connecting is printed and not rethrown.
		try {

                char[] keyPassphrase ="KEYSTORE_PASSPHRASE".toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (FileInputStream keyStream = new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbit-jms.p12")) {
                ks.load(keyStream, keyPassphrase);
                }

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, keyPassphrase);

                char[] trustPassphrase = "TRUSTSTORE_PASSPHRASE".toCharArray();
                KeyStore tks = KeyStore.getInstance("JKS");
                try (FileInputStream trustStream = new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbitmq.jks")) {
                tks.load(trustStream, trustPassphrase);
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
                tmf.init(tks);
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);  
			factory.useSslProtocol(sslContext);
			
			connection = factory.newConnection();
			channel = connection.createChannel();
		}catch(Exception e) {
			System.out.println(" Error while creating RMQ connection");
		}

      //Delay Plugin
             Map<String, Object> args = new HashMap<String, Object>();
             // The delayed-message exchange routes like a direct exchange once a message's delay
             // is over.
             args.put("x-delayed-type", "direct");
             //Duable Mode for rabbit server
             channel.exchangeDeclare(EXCHANGE_NAME, "x-delayed-message", true, false, args);
        Map<String, Object> Headers = new HashMap<String, Object>();
        // x-delay is in milliseconds, so 15000 holds the message for 15 seconds.
        Headers.put("x-delay", 15000);
        AMQP.BasicProperties.Builder props = new AMQP.BasicProperties().builder().headers(Headers);
        //Sending message to log RMQ with delay plugin ussed(not Persistant)
                channel.basicPublish(EXCHANGE_NAME, Routing_Key, props.build(), message.getBytes("UTF-8"));  
       // Queue_NAME isn't declared here, so it must already exist; repeating an existing binding
       // on later calls changes nothing.
       channel.queueBind(Queue_NAME, EXCHANGE_NAME, Routing_Key);
             
                             //close connections
		channel.close();
		connection.close();		
	}		
        
        
	
	public class send {
		}
		
	}

/*
 * Builds a TLS 1.2 context from a PKCS12 client keystore and a JKS truststore read from fixed file
 * paths. It then connects to RabbitMQ with that context and publishes one UTF-8 notice to a
 * durable queue as a persistent text message through the default exchange. Every call repeats the
 * whole setup and opens and closes its own connection, so no state is kept between calls. Host and
 * port come from rabbitmq.host and rabbitmq.port, which the test points at a local broker.
 */
package galvenix;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Publishes a failure notice to the durable queue QUEUE_NAME, over the same TLS connection
 * settings as Logging_RMQ.
 */
public class PublishRMQ {
	public final static String QUEUE_NAME = "ESI_Notification_RMQ";

	public void publishToRabbitQ(String notice) throws Exception {
		System.out.println("<< publishToRabbitQ >>");
		char[] keyPassphrase = "KEYSTORE_PASSPHRASE".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream keyStream = new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbit-jms.p12")) {
			ks.load(keyStream, keyPassphrase);
		}
		// The key managers present the client certificate held in the keystore, and the same
		// passphrase unlocks both the store and its keys.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, keyPassphrase);
		KeyStore tks = KeyStore.getInstance("JKS");
		try (FileInputStream trustStream = new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbitmq.jks")) {
			tks.load(trustStream, "TRUSTSTORE_PASSPHRASE".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(tks);
		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(System.getProperty("rabbitmq.host", "203.0.113.10"));
		factory.setPort(Integer.getInteger("rabbitmq.port", 443));
		factory.setVirtualHost("/");
		factory.setUsername("esb_user");
		factory.setPassword("RABBITMQ_PASSWORD");
		factory.useSslProtocol(sslContext);
		Connection connection = factory.newConnection();
		Channel channel = connection.createChannel();
		// The queue is declared durable, non-exclusive and not auto-deleted. A declaration with
		// other flags for the same name is refused by the broker, so every caller must declare it
		// this way.
		channel.queueDeclare(QUEUE_NAME, true, false, false, null);
		channel.basicPublish("", QUEUE_NAME, MessageProperties.PERSISTENT_TEXT_PLAIN, notice.getBytes("UTF-8"));
		channel.close();
		connection.close();
	}
}

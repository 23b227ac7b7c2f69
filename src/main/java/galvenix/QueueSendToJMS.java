/*
 * Reaches two JMS nodes through JNDI, building a new initial context on each call whose provider
 * URL comes from that node's system property. Node 1 and node 2 differ only in that URL. Each
 * public method looks up the connection factory and then does one of two things: it opens, starts
 * and closes a connection as a health check, or it sends one text message to the looked-up queue
 * in a non-transacted, auto-acknowledged session. Any exception becomes false, so callers choose a
 * node from the boolean alone.
 */
package galvenix;

import java.util.Hashtable;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Checks and sends to the two JMS nodes. The provider's JNDI settings are in jndi.properties; the
 * settings jms.node1.url and jms.node2.url give each node's provider URL.
 */
public class QueueSendToJMS {
	public final static String QUEUE_NAME = "jms/ESIMEC_RequestQueue_JMS";
	public final static String FACTORY_NAME = "ConnectionFactory";

	public boolean TestJMSNode1Connection() {
		return testConnection(System.getProperty("jms.node1.url", "tcp://localhost:61616"));
	}

	public boolean TestJMSNode2Connection() {
		return testConnection(System.getProperty("jms.node2.url", "tcp://localhost:61617"));
	}

	public boolean readFromRabbitAndSendNode1(String message) {
		return send(System.getProperty("jms.node1.url", "tcp://localhost:61616"), message);
	}

	public boolean readFromRabbitAndSendNode2(String message) {
		return send(System.getProperty("jms.node2.url", "tcp://localhost:61617"), message);
	}

	/**
	 * Only the provider URL is set here. The initial context factory and the queue's JNDI binding
	 * come from jndi.properties, which InitialContext merges in.
	 */
	private Context context(String url) throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.PROVIDER_URL, url);
		return new InitialContext(env);
	}

	private boolean testConnection(String url) {
		try {
			Context ctx = context(url);
			javax.jms.Connection connection = ((ConnectionFactory) ctx.lookup(FACTORY_NAME)).createConnection();
			connection.start();
			connection.close();
			ctx.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean send(String url, String message) {
		try {
			Context ctx = context(url);
			javax.jms.Connection connection = ((ConnectionFactory) ctx.lookup(FACTORY_NAME)).createConnection();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createProducer((Queue) ctx.lookup(QUEUE_NAME)).send(session.createTextMessage(message));
			connection.close();
			ctx.close();
			return true;
		} catch (Exception e) {
			System.out.println("JMS send to " + url + " failed: " + e.getMessage());
			return false;
		}
	}
}

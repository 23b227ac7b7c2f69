/*
 * Runs the relay end to end. Two embedded, non-persistent ActiveMQ brokers stand in for the JMS
 * nodes on test ports, and system properties redirect the code's RabbitMQ and JMS URLs to them.
 * One plain RabbitMQ connection is shared for publishing, purging and draining. The main test runs
 * GalveNix.main on a daemon thread and checks JMS delivery, log lines, acknowledgements, database
 * rows and the delayed logging copies, then stops node 1 to watch failover. Node 1 is always
 * restarted in a finally block, because JUnit does not fix test order.
 */
package galvenix;

import static org.junit.Assert.*;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against RabbitMQ (TLS on localhost:5671), MariaDB and the log folder prepared by
 * stubs/setup.sh, with the two JMS nodes as embedded brokers on their own ports.
 */
public class GalveNixTest {
	static final String NODE1 = "tcp://localhost:61626", NODE2 = "tcp://localhost:61627";
	static final Path LOG = Paths.get("/app01/haven/rabbitprojects/HAVENESBSERVICES/REQUEST/logs/ESI_RequestQueue_RMQ.log");
	static BrokerService node1, node2;
	static com.rabbitmq.client.Connection rabbit;
	static Channel channel;

	static BrokerService startNode(String url) throws Exception {
		BrokerService broker = new BrokerService();
		// With no store, a restarted node starts with empty queues.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(url);
		broker.start();
		return broker;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// These must be set before anything runs, because the helpers read the properties on each
		// call.
		System.setProperty("rabbitmq.host", "localhost");
		System.setProperty("rabbitmq.port", "5671");
		System.setProperty("jms.node1.url", NODE1);
		System.setProperty("jms.node2.url", NODE2);
		node1 = startNode(NODE1);
		node2 = startNode(NODE2);
		// Uses the client library's defaults, a plain connection to the local broker, kept apart
		// from the TLS connection the code under test opens.
		rabbit = new ConnectionFactory().newConnection();
		channel = rabbit.createChannel();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		rabbit.close();
		node1.stop();
		node2.stop();
	}

	static String receive(String url) throws Exception {
		javax.jms.Connection connection = new ActiveMQConnectionFactory(url).createConnection();
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// This is the broker-side queue name, which the code reaches through the JNDI name
		// jms/ESIMEC_RequestQueue_JMS. The receive waits up to 20 seconds and returns null when
		// nothing arrives.
		TextMessage message = (TextMessage) session.createConsumer(session.createQueue("ESIMEC_RequestQueue_JMS")).receive(20000);
		connection.close();
		return message == null ? null : message.getText();
	}

	static String readLog() throws Exception {
		// Returns an empty string when the file is absent, so baselines and substring offsets
		// start at zero.
		return Files.exists(LOG) ? new String(Files.readAllBytes(LOG)) : "";
	}

	static String unacked() throws Exception {
		// The broker CLI prints tab-separated name and unacknowledged-count pairs. This returns
		// the count for the GalveNix queue, or null when that queue is not listed.
		Process p = new ProcessBuilder("rabbitmqctl", "-q", "list_queues", "name", "messages_unacknowledged").start();
		String line;
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		while ((line = out.readLine()) != null) {
			if (line.startsWith(GalveNix.QUEUE_NAME + "\t")) return line.split("\t")[1];
		}
		return null;
	}

	static void drain(List<String> copies) throws Exception {
		// Each auto-acknowledged get removes one message, and the loop ends when the queue is
		// empty.
		GetResponse copy;
		while ((copy = channel.basicGet(Logging_RMQ.Queue_NAME, true)) != null) copies.add(new String(copy.getBody(), "UTF-8"));
	}

	@Test(timeout = 90000)
	public void relaysEachRequestThroughNode1AndLogsACopyAfterTheDelay() throws Exception {
		// Purging first keeps leftovers from earlier runs out of the deliveries and copies counted
		// below.
		channel.queuePurge(GalveNix.QUEUE_NAME);
		channel.queuePurge(Logging_RMQ.Queue_NAME);
		// nanoTime makes every run's texts unique, so the database lookup by message finds only
		// this run's rows.
		String id = "T-" + System.nanoTime(), xml = "<Request><RequestNumber>" + id + "</RequestNumber></Request>", text = "not xml " + id;
		// This is the log baseline, used both for counting new lines and for the substring check
		// after failover.
		String log = readLog();
		Thread service = new Thread(() -> {
			try {
				GalveNix.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		service.setDaemon(true);
		service.start();
		long sent = System.currentTimeMillis();
		channel.basicPublish("", GalveNix.QUEUE_NAME, null, xml.getBytes("UTF-8"));
		channel.basicPublish("", GalveNix.QUEUE_NAME, null, text.getBytes("UTF-8"));

		assertEquals(xml, receive(NODE1));
		assertEquals(text, receive(NODE1));
		List<String> copies = new ArrayList<String>();
		drain(copies);
		// Right after delivery no logging copy may exist yet; the copies must arrive later.
		assertFalse(copies.contains(xml) || copies.contains(text));
		// With limit -1, split keeps trailing empty pieces, so the piece count equals occurrences
		// plus one. The loop waits for two new occurrences, for example 3 pieces growing to 5,
		// then waits until the queue reports 0 unacknowledged messages.
		String node1Line = "sent to JMS Node1 queue";
		while (readLog().split(node1Line, -1).length < log.split(node1Line, -1).length + 2) Thread.sleep(200);
		while (!"0".equals(unacked())) Thread.sleep(500);
		try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/haven", "haven", "haven");
				PreparedStatement query = db.prepareStatement("SELECT RequestNumber FROM esi_request WHERE message = ?")) {
			for (String message : new String[] { xml, text }) {
				query.setString(1, message);
				ResultSet row = query.executeQuery();
				assertTrue(row.next());
				// The == comparison works because message is the very string object taken from the
				// array. The non-XML text must have a null RequestNumber.
				assertEquals(message == xml ? id : null, row.getString(1));
			}
		}
		// A failed send puts the request back on the queue; the next pass sends it to node 2.
		node1.stop();
		// Waiting ensures the next send meets a closed port rather than a broker that is still
		// shutting down.
		node1.waitUntilStopped();
		try {
			String third = "after node 1 stopped " + id;
			channel.basicPublish("", GalveNix.QUEUE_NAME, null, third.getBytes("UTF-8"));
			assertEquals(third, receive(NODE2));
			// Only text written after the baseline is searched, so an older failure line cannot
			// satisfy the check.
			assertTrue(readLog().substring(log.length()).contains("JMS Node1 CONNECTION IS NOT ACTIVE"));
		} finally {
			node1 = startNode(NODE1);
		}
		// Polls until both early messages have appeared as logging copies.
		while (!copies.containsAll(Arrays.asList(xml, text))) {
			Thread.sleep(500);
			drain(copies);
		}
		// The copies must not all be seen until at least 14 seconds after the first publish.
		assertTrue(System.currentTimeMillis() - sent >= 14000);
	}

	@Test
	public void node2TakesOverWhenNode1IsDownAndAMissingDatabaseIsSeen() throws Exception {
		QueueSendToJMS queueSend = new QueueSendToJMS();
		node1.stop();
		node1.waitUntilStopped();
		try {
			assertFalse(queueSend.TestJMSNode1Connection());
			assertFalse(queueSend.readFromRabbitAndSendNode1("lost"));
			assertTrue(queueSend.TestJMSNode2Connection());
			assertTrue(queueSend.readFromRabbitAndSendNode2("to node 2"));
			assertEquals("to node 2", receive(NODE2));
		} finally {
			node1 = startNode(NODE1);
		}
		assertTrue(new MySqlConnector().mysqlconn());
		// Nothing listens on port 1, so the connection fails. Clearing the property restores the
		// default URL for later calls.
		System.setProperty("mysql.url", "jdbc:mysql://localhost:1/haven");
		try {
			assertFalse(new MySqlConnector().mysqlconn());
		} finally {
			System.clearProperty("mysql.url");
		}
	}

	@Test
	public void failureNoticeReachesTheNotificationQueue() throws Exception {
		// Declared with the same flags PublishRMQ uses, so the purge works even before the queue
		// has ever been created.
		channel.queueDeclare(PublishRMQ.QUEUE_NAME, true, false, false, null);
		channel.queuePurge(PublishRMQ.QUEUE_NAME);
		new PublishRMQ().publishToRabbitQ("JMS Node1 CONNECTION IS NOT ACTIVE");
		assertEquals("JMS Node1 CONNECTION IS NOT ACTIVE", new String(channel.basicGet(PublishRMQ.QUEUE_NAME, true).getBody(), "UTF-8"));
	}

	@Test
	public void requestNumberIsReadByIndexAndIsNullWhenAbsentOrNotXml() {
		GrepElementTag greptag = new GrepElementTag();
		// Index 1 selects the second RequestNumber element in document order.
		assertEquals("R-2", greptag.gettagvalue("<r><RequestNumber>R-1</RequestNumber><RequestNumber>R-2</RequestNumber></r>", "RequestNumber", 1));
		assertNull(greptag.gettagvalue("<r><Other>R-1</Other></r>", "RequestNumber", 0));
		assertNull(greptag.gettagvalue("not xml", "RequestNumber", 0));
	}

	@Test
	public void logFileIsAppendedTo() throws Exception {
		String before = readLog(), line = "appended " + System.nanoTime();
		new AppendToFile().WritetoFile(line);
		// The line must be appended exactly, with no separator added.
		assertEquals(before + line, readLog());
	}
}

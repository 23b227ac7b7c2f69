/*
 * Opens a new JDBC connection on every call from the mysql.* system properties, which default to a
 * local haven database. mysqlconn opens and closes one connection only to report whether the
 * database can be reached. insert writes one row of request number, message and count through a
 * prepared statement. Errors are printed instead of thrown, so a caller gets false from mysqlconn
 * and no signal at all from insert.
 */
package galvenix;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Checks the MySQL connection and records each request in the table of
 * src/main/resources/schema.sql. The settings mysql.url, mysql.user and mysql.password point it
 * at the database.
 */
public class MySqlConnector {
	public final static String INSERT_SQL = "INSERT INTO esi_request (RequestNumber, message, RMQcount) VALUES (?, ?, ?)";

	/**
	 * The properties are read on each call, so a test can change mysql.url between two calls and
	 * the next connection uses it.
	 */
	private Connection connect() throws SQLException {
		return DriverManager.getConnection(System.getProperty("mysql.url", "jdbc:mysql://localhost:3306/haven"),
				System.getProperty("mysql.user", "haven"), System.getProperty("mysql.password", "haven"));
	}

	public boolean mysqlconn() {
		try (Connection connection = connect()) {
			return true;
		} catch (SQLException e) {
			System.out.println("MYSQL connection failed: " + e.getMessage());
			return false;
		}
	}

	public void insert(String RequestNumber, String message, int RMQcount) {
		try (Connection connection = connect();
				PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {
			statement.setString(1, RequestNumber);
			statement.setString(2, message);
			statement.setInt(3, RMQcount);
			statement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Reads the driver class, URL, user name and password from a database configuration element, loads
 * the driver class in the constructor, and opens a new DriverManager connection on each
 * getConnection call. The close helpers accept null and swallow SQLException, so they can sit in
 * finally blocks without hiding an earlier exception.
 */
package com.alvero.ejforum.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

/**
 * Opens connections from the database element of config.xml, as TopicIndexer does, and closes
 * JDBC resources quietly.
 */
public class DBManager {
	private String url;
	private String username;
	private String password;

	public DBManager(Element dbElement) throws ClassNotFoundException {
		// A driver class that cannot be found makes construction fail with ClassNotFoundException.
		Class.forName(dbElement.getAttribute("driverClassName"));
		url = dbElement.getAttribute("url");
		username = dbElement.getAttribute("username");
		password = dbElement.getAttribute("password");
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, username, password);
	}

	public void closeConnection(Connection conn) {
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
		}
	}

	public void closePStatement(PreparedStatement pstmt) {
		closeStatement(pstmt);
	}

	public void closeStatement(Statement stmt) {
		try {
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
		}
	}

	public void closeResultSet(ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
		}
	}
}

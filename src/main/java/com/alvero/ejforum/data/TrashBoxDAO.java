/*
 * Records deleted topics and replies through a lazily created singleton. addTrashes writes one row
 * per deleted item as a single JDBC batch on a connection the caller supplies.
 */
package com.alvero.ejforum.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The trash box: a record of each deleted topic or reply.
 */
public class TrashBoxDAO extends EntityDAO {
	private static TrashBoxDAO instance = null;

	private TrashBoxDAO() {
	}

	public static synchronized TrashBoxDAO getInstance() {
		if (instance == null) {
			instance = new TrashBoxDAO();
		}
		return instance;
	}

	/**
	 * The arrays run in parallel; null replyIDs mean topics (reply 0).
	 */
	public void addTrashes(String[] boardIDs, String[] boardNames, String[] topicIDs, String[] subjects,
			String[] replyIDs, String[] userIDs, String operator, Connection conn) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(adapter.Trash_Insert);
		try {
			// topicIDs sets the row count, so every other array, replyIDs too when given, needs at
			// least as many entries. The statement is closed afterwards, but the caller's
			// connection stays open.
			for (int i = 0; i < topicIDs.length; i++) {
				pstmt.setString(1, boardIDs[i]);
				pstmt.setString(2, boardNames[i]);
				pstmt.setString(3, topicIDs[i]);
				pstmt.setString(4, replyIDs == null ? "0" : replyIDs[i]);
				pstmt.setString(5, subjects[i]);
				pstmt.setString(6, userIDs[i]);
				pstmt.setString(7, operator);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
		} finally {
			dbManager.closePStatement(pstmt);
		}
	}
}

/*
 * Stores short messages as one batch and reads a user's messages back as a feed page. addShortMsgs
 * runs on the caller's connection and pairs each recipient with the content at the same index.
 * getFeedShortMsgs opens and closes its own connection. It takes its page size from the forum's
 * topics-per-channel setting and turns each row into a ShortMsgVO.
 */
package com.alvero.ejforum.data;

import com.alvero.ejforum.common.ForumSetting;
import com.alvero.ejforum.util.AppUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Short messages between users.
 */
public class ShortMsgDAO extends EntityDAO {
	private static ShortMsgDAO instance = null;

	private ShortMsgDAO() {
	}

	public static synchronized ShortMsgDAO getInstance() {
		if (instance == null) {
			instance = new ShortMsgDAO();
		}
		return instance;
	}

	/**
	 * Sends contents[i] to userIDs[i]; empty user names are skipped.
	 */
	public void addShortMsgs(String sender, String[] userIDs, String subject, String[] contents,
			Connection conn) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(adapter.ShortMsg_Insert);
		try {
			// Skipped recipients leave no row, but contents must still be at least as long as
			// userIDs because the two arrays share indexes.
			for (int i = 0; i < userIDs.length; i++) {
				if (userIDs[i] == null || userIDs[i].length() == 0)
					continue;
				pstmt.setString(1, userIDs[i]);
				pstmt.setString(2, sender);
				pstmt.setString(3, subject);
				pstmt.setString(4, contents[i]);
				pstmt.addBatch();
			}
			// When every recipient was skipped, the batch runs with nothing in it.
			pstmt.executeBatch();
		} finally {
			dbManager.closePStatement(pstmt);
		}
	}

	/**
	 * A page of the user's messages, newest first, as many as a feed channel holds.
	 */
	public ArrayList<ShortMsgVO> getFeedShortMsgs(String userID, int pageNo) throws SQLException {
		int pageSize = ForumSetting.getInstance().topicsPerChannel;
		// The record count passed is pageNo*pageSize, which the base SqlAdapter ignores; with 20
		// messages per channel, page 2 becomes LIMIT 20 OFFSET 20, and page 0 or below gives
		// OFFSET 0.
		String sql = adapter.getPageQuerySql(new StringBuilder(adapter.ShortMsg_GetFeedList), pageNo, pageSize, pageNo * pageSize);
		Connection conn = dbManager.getConnection();
		// pstmt starts as null so that the finally block can close the connection even when
		// preparing the statement fails.
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, userID);
			rs = pstmt.executeQuery();
			ArrayList<ShortMsgVO> list = new ArrayList<ShortMsgVO>();
			while (rs.next()) {
				ShortMsgVO msg = new ShortMsgVO();
				msg.fromUser = rs.getString("fromUser");
				msg.nickname = rs.getString("nickname");
				msg.title = rs.getString("title");
				msg.message = rs.getString("message");
				msg.createTime = AppUtils.getGMTString(rs.getTimestamp("createTime"));
				list.add(msg);
			}
			return list;
		} finally {
			dbManager.closeResultSet(rs);
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}
	}

	/**
	 * One message as a feed shows it; nickname is null when the sender has no user row, because
	 * the query uses a left join.
	 */
	public static class ShortMsgVO {
		public String fromUser = null;
		public String nickname = null;
		public String title = null;
		public String message = null;
		// The RSS pubDate form
		public String createTime = null;
	}
}

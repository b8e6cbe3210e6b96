/*
 * Writes rows to the action log through one eleven-parameter insert that addLog fills
 * positionally: log type, user, remote IP, board ID, board name, topic ID, reply ID, title, action
 * and remark. The three public methods differ only in which of these they fill and which they
 * leave as 0 or null. Admin and moderation entries take the user and IP from the request. Censor
 * entries take a caller-supplied user and no IP. Every insert runs on the connection the caller
 * passes in.
 */
package com.alvero.ejforum.data;

import com.alvero.ejforum.util.PageUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

/**
 * The logs of admin actions ('A'), censored posts ('C') and moderation ('M').
 */
public class ActionLogDAO extends EntityDAO {
	private static ActionLogDAO instance = null;

	private ActionLogDAO() {
	}

	public static synchronized ActionLogDAO getInstance() {
		if (instance == null) {
			instance = new ActionLogDAO();
		}
		return instance;
	}

	public void addAdminLog(HttpServletRequest req, String action, String remark, Connection conn)
			throws SQLException {
		// Admin entries leave board, topic, reply and title empty, as 0 or null.
		addLog(conn, "A", sessionUserID(req), PageUtils.getRemoteAddr(req), 0, null, null, null, null, action, remark);
	}

	/**
	 * words lists the censored words found in the post.
	 */
	public void addCensorLog(String userID, int boardID, String boardName, String topicID, String title,
			String replyID, String words, Connection conn) throws SQLException {
		addLog(conn, "C", userID, null, boardID, boardName, topicID, replyID, title, null, words);
	}

	/**
	 * One entry for each topic of the parallel arrays.
	 */
	public void addModerateLog(HttpServletRequest req, String[] boardIDs, String[] boardNames,
			String[] topicIDs, String[] titles, String replyID, String action, String reason, Connection conn)
			throws SQLException {
		// The loop length comes from topicIDs, so boardIDs, boardNames and titles must be at least
		// as long; a boardIDs entry that does not parse as an int throws NumberFormatException
		// after the earlier entries are inserted.
		for (int i = 0; i < topicIDs.length; i++) {
			addLog(conn, "M", sessionUserID(req), PageUtils.getRemoteAddr(req), Integer.parseInt(boardIDs[i]),
					boardNames[i], topicIDs[i], replyID, titles[i], action, reason);
		}
	}

	/**
	 * The order of values must match the column list of ActionLog_Insert, because each value
	 * becomes the next positional parameter.
	 */
	private void addLog(Connection conn, Object... values) throws SQLException {
		execUpdateSql(adapter.ActionLog_Insert, new ArrayList<Object>(Arrays.asList(values)), conn);
	}

	/**
	 * A request with no session user logs an empty user ID, not null.
	 */
	private static String sessionUserID(HttpServletRequest req) {
		UserDAO.UserInfo user = PageUtils.getSessionUser(req);
		return user == null ? "" : user.userID;
	}
}

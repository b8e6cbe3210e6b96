package com.alvero.ejforum.data;

import com.alvero.ejforum.common.CacheManager;
import com.alvero.ejforum.common.ForumSetting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data access for forum users.
 */
public class UserDAO extends EntityDAO {
	private static UserDAO instance = null;

	private UserDAO() {
	}

	public static synchronized UserDAO getInstance() {
		if (instance == null) {
			instance = new UserDAO();
		}
		return instance;
	}

	public boolean isExistedID(String userID, Connection conn) throws SQLException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(userID.trim());
		return execSelectCountSql(adapter.User_IsExisted, params, conn) > 0;
	}

	/**
	 * The group of a login: the user's own group, else the member group ('1'..'9') of the user's
	 * credits. A name and password digest that match no user give the guest group 'G'.
	 */
	public char getUserGroupID(String userID, String digest) throws SQLException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(userID);
		params.add(digest);
		ArrayList<HashMap> rows = execSelectSql(adapter.User_GetGroup, params);
		if (rows.isEmpty())
			return 'G';
		return groupOf(rows.get(0));
	}

	public UserInfo getUserVO(String userID, Connection conn) throws SQLException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(userID);
		ArrayList<HashMap> rows = execSelectSql(adapter.User_Select, params, conn);
		if (rows.isEmpty())
			return null;
		HashMap row = rows.get(0);
		UserInfo user = new UserInfo();
		user.userID = (String) row.get("USERID");
		user.nickname = (String) row.get("NICKNAME");
		user.credits = Integer.parseInt((String) row.get("CREDITS"));
		user.posts = Integer.parseInt((String) row.get("POSTS"));
		user.lastVisited = (String) row.get("LASTVISITED");
		user.groupID = groupOf(row);
		return user;
	}

	private static char groupOf(HashMap row) {
		String groupID = (String) row.get("GROUPID");
		if (groupID != null && groupID.length() > 0)
			return groupID.charAt(0);
		GroupDAO.GroupVO group = CacheManager.getInstance().getGroup(Integer.parseInt((String) row.get("CREDITS")));
		return group == null ? 'G' : group.groupID;
	}

	/**
	 * Adds the credits, negative ones too, to each named user; empty names are skipped.
	 */
	public void modifyCredits(String[] userIDs, int credits, Connection conn) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(adapter.User_IncCredits);
		try {
			for (int i = 0; i < userIDs.length; i++) {
				if (userIDs[i] == null || userIDs[i].length() == 0)
					continue;
				pstmt.setInt(1, credits);
				pstmt.setString(2, userIDs[i]);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
		} finally {
			dbManager.closePStatement(pstmt);
		}
	}

	/**
	 * Takes back what creating each deleted topic gave its author: one post, and the credits of a
	 * new topic plus those of its uploads. The operator's own session figures follow.
	 */
	public void decPostsAndCredits(String[] userIDs, int[] attaches, UserInfo operator, int credits,
			Connection conn) throws SQLException {
		int uploadCredits = ForumSetting.getInstance().getInt(ForumSetting.CREDITS, "upload");
		PreparedStatement pstmt = conn.prepareStatement(adapter.User_DecPostsAndCredits);
		try {
			for (int i = 0; i < userIDs.length; i++) {
				if (userIDs[i] == null || userIDs[i].length() == 0)
					continue;
				int amount = credits;
				if (uploadCredits > 0)
					amount += uploadCredits * Math.abs(attaches[i]);
				pstmt.setInt(1, amount);
				pstmt.setString(2, userIDs[i]);
				pstmt.addBatch();
				if (operator != null && userIDs[i].equalsIgnoreCase(operator.userID)) {
					operator.posts--;
					operator.credits -= amount;
				}
			}
			pstmt.executeBatch();
		} finally {
			dbManager.closePStatement(pstmt);
		}
	}

	public static class UserInfo {
		public String userID = null;
		public String nickname = null;
		public char groupID = 'G';
		public int credits = 0;
		public int posts = 0;
		// The admin mode of the session is switched on
		public boolean isAdminOn = false;
		// A Timestamp.valueOf string
		public String lastVisited = null;
	}
}

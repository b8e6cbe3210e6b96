package com.alvero.ejforum.data;

import com.alvero.ejforum.util.AppUtils;
import com.alvero.ejforum.util.PageUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Data access for the replies of topics.
 */
public class ReplyDAO extends EntityDAO {
	private static ReplyDAO instance = null;

	private ReplyDAO() {
	}

	public static synchronized ReplyDAO getInstance() {
		if (instance == null) {
			instance = new ReplyDAO();
		}
		return instance;
	}

	/**
	 * Adds a page of the topic's replies to its postList, with the paging HTML; a page past the
	 * last one, such as 999, means the last. Deleted replies are shown in admin mode only.
	 * Returns whether a reply of the page has attachments.
	 */
	public boolean getReplyList(TopicDAO.TopicVO topic, int pageNo, int pageSize, UserDAO.UserInfo user,
			String url, Connection conn) throws SQLException {
		int pages = (topic.replies - 1) / pageSize + 1;
		if (pageNo > pages)
			pageNo = pages;
		topic.pageNo = pageNo;
		if (pages > 1)
			topic.pageHTML = PageUtils.getPageHTMLStr(topic.replies, pageNo, pageSize, 0, url);

		StringBuilder sql = new StringBuilder(adapter.Reply_GetList);
		if (user == null || !user.isAdminOn)
			sql.append(" and a.state <> 'R'");
		sql.append(" order by replyID ASC");
		boolean hasAttach = false;
		PreparedStatement pstmt = conn.prepareStatement(adapter.getPageQuerySql(sql, pageNo, pageSize, topic.replies));
		ResultSet rs = null;
		try {
			pstmt.setInt(1, topic.topicID);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				PostVO post = readPost(rs);
				post.remoteIP = rs.getString("remoteIP");
				post.u_nickname = rs.getString("nickname");
				post.u_avatar = rs.getString("avatar");
				post.u_brief = rs.getString("brief");
				post.u_posts = rs.getInt("posts");
				post.u_credits = rs.getInt("credits");
				String groupID = rs.getString("groupID");
				post.u_groupID = groupID == null ? '1' : groupID.charAt(0);
				hasAttach |= post.attaches != 0;
				topic.postList.add(post);
			}
		} finally {
			dbManager.closeResultSet(rs);
			dbManager.closePStatement(pstmt);
		}
		return hasAttach;
	}

	/**
	 * Loads one reply into the topic for editing. Returns whether it has attachments.
	 */
	public boolean getPostInfo(TopicDAO.TopicVO topic, int replyID, Connection conn) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(adapter.Reply_Select);
		ResultSet rs = null;
		try {
			pstmt.setInt(1, replyID);
			rs = pstmt.executeQuery();
			if (!rs.next())
				return false;
			topic.topicID = rs.getInt("topicID");
			PostVO post = readPost(rs);
			topic.title = post.title;
			topic.postList.add(post);
			return post.attaches != 0;
		} finally {
			dbManager.closeResultSet(rs);
			dbManager.closePStatement(pstmt);
		}
	}

	private static PostVO readPost(ResultSet rs) throws SQLException {
		PostVO post = new PostVO();
		post.replyID = rs.getInt("replyID");
		post.title = rs.getString("title");
		post.content = rs.getString("content");
		post.u_userID = rs.getString("userID");
		post.isHidePost = rs.getString("isHidePost").charAt(0);
		post.attaches = rs.getInt("attaches");
		post.state = rs.getString("state").charAt(0);
		post.createTime = AppUtils.formatSQLTimeStr(rs.getTimestamp("createTime"));
		return post;
	}

	/**
	 * A post: the topic itself (replyID 0) or a reply, with its author's figures (u_*).
	 */
	public static class PostVO {
		public int replyID = 0;
		public String title = null;
		public String content = null;
		public char isHidePost = 'F';
		public int attaches = 0;
		public char state = 'N';
		public String createTime = null;
		public String remoteIP = null;
		public String u_userID = null;
		public String u_nickname = null;
		public String u_avatar = null;
		public String u_brief = null;
		public int u_posts = 0;
		public int u_credits = 0;
		public char u_groupID = '1';
	}
}

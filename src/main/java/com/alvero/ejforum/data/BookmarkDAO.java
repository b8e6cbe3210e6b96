/*
 * Stores and reads a user's bookmarks. It inserts one bookmark from request parameters, lists
 * bookmarks a page at a time with optional pager HTML, deletes the selected ones for the session
 * user, and trims users who hold more than the configured maxFavorites. The public
 * cleanOverflowMarks finds the users over the limit first, then calls the private overload once
 * per user on the same connection. Each method closes its result sets, statements and connection
 * in finally.
 */
package com.alvero.ejforum.data;

import com.alvero.ejforum.common.ForumSetting;
import com.alvero.ejforum.util.AppUtils;
import com.alvero.ejforum.util.PageUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * 操作收藏夹表Bookmark的DAO类
 */
public class BookmarkDAO extends EntityDAO {
	private static BookmarkDAO instance = null;
	protected BookmarkDAO() {
	}
	public static BookmarkDAO getInstance() {
		if(instance == null)
			instance = new BookmarkDAO();
		return instance;
	}
	
	public String addBookmark(HttpServletRequest request, UserDAO.UserInfo user) 
			throws SQLException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			// Angle brackets in the subject become &lt; and &gt; before storage, so the title is
			// shown as text rather than as tags.
			String subject = PageUtils.getParam(request, "subject").replace("<", "&lt;").replace(">", "&gt;");
			conn = dbManager.getConnection();
			pstmt = conn.prepareStatement(adapter.Bookmark_Insert);
			pstmt.setString(1, user.userID);
			pstmt.setString(2, PageUtils.getParam(request, "url"));
			pstmt.setString(3, subject);
			pstmt.setString(4, PageUtils.getParam(request, "board"));
			pstmt.executeUpdate();
		} 
		finally {
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}
		return PageUtils.OK;
	}
	
	/**
	 * Returns a two-element array. Index 0 holds pager HTML only when there is more than one page.
	 * Index 1 holds the page's BookmarkVO list only when the user has bookmarks; otherwise both
	 * stay null. The count query runs first because the paging SQL needs the total row count.
	 */
	public Object[] getBookmarks(String userID, int pageNo, int pageSize) throws SQLException {
		Object[] ret = new Object[2];
		
		int rowCount = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {	
			conn = dbManager.getConnection();
			pstmt = conn.prepareStatement(adapter.Bookmark_GetCount);
			pstmt.setString(1, userID);
			rs = pstmt.executeQuery();
			if(rs.next()){
				rowCount = rs.getInt(1);
			}
			if(rowCount > 0){
				dbManager.closeResultSet(rs);
				dbManager.closePStatement(pstmt);
				String listSql = adapter.getPageQuerySql(new StringBuilder(adapter.Bookmark_GetList),pageNo,pageSize,rowCount);
				pstmt = conn.prepareStatement(listSql);
				pstmt.setString(1, userID);
				rs = pstmt.executeQuery();
				BookmarkVO mark = null;
				ArrayList<BookmarkVO> list = new ArrayList<BookmarkVO>();
				while (rs.next()) {
					mark = new BookmarkVO();
					mark.userID = userID;
					mark.markID = rs.getString("markID");
					mark.url = rs.getString("url");
					mark.title = rs.getString("title");
					mark.boardName = rs.getString("boardName");
					mark.createTime = AppUtils.formatSQLTimeStr(rs.getTimestamp("createTime"));
					list.add(mark);
				}
				ret[1] = list;
			}	
		} 
		finally {
			dbManager.closeResultSet(rs);
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}
		if (rowCount <= 0)
			return ret;
		
		// Ceiling division: 21 rows at 10 per page gives (20)/10+1 = 3 pages. 10 rows gives 1 page
		// and therefore no pager.
		int pageCount = (rowCount - 1) / pageSize + 1;
		if (pageCount <= 1)
			return ret;
		else {
			ret[0] = PageUtils.getPageHTMLStr(rowCount, pageNo, pageSize, 0);
		}
		return ret;
	}
		
	public void deleteBookmarks(HttpServletRequest request) throws SQLException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			String[] idArr = request.getParameterValues("markID");
			UserDAO.UserInfo user = PageUtils.getSessionUser(request);
			// Returns without touching the database when no IDs are sent or no user is in the
			// session.
			if (idArr == null || user == null)
				return;
			conn = dbManager.getConnection();
			pstmt = conn.prepareStatement(adapter.Bookmark_Delete);
			// Each mark ID is paired in the batch with the session user's ID.
			for (int i = 0; i < idArr.length; i++) {
				pstmt.setString(1, idArr[i]);
				pstmt.setString(2, user.userID);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
		} 
		finally {
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}
	}

	public void cleanOverflowMarks() throws SQLException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs1 = null;
		try {
			int maxFavorites = ForumSetting.getInstance()
				.getInt(ForumSetting.MISC, "maxFavorites");
			conn = dbManager.getConnection();
			pstmt = conn.prepareStatement(adapter.Bookmark_StatUserCount);
			rs1 = pstmt.executeQuery();
			ArrayList<String> list = null;
			// Users over the limit are gathered into a list first, and they are trimmed only after
			// this result set has been read to the end.
			for (; rs1.next();) {
				int n = rs1.getInt("ct");
				if(n > maxFavorites){
					if(list == null)
						list = new ArrayList<String>();
					list.add(rs1.getString("userID"));
				}
			}
			if(list != null){
				for(int i=0; i < list.size(); i++){
					this.cleanOverflowMarks(conn,maxFavorites,list.get(i));
				}
			}
		} 
		finally {
			dbManager.closeResultSet(rs1);
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}
	}
	
	/**
	 * Reads one row through the paging SQL with a page size of 1 and both the page number and the
	 * total set to half the limit, so a limit of 100 gives page 50. If that row's first column is
	 * non-empty, it is bound with the user ID to Bookmark_cleanOverflow. When no row comes back,
	 * nothing is deleted.
	 */
	private void cleanOverflowMarks(Connection conn, int maxCount, String userID) throws SQLException {
		PreparedStatement pstmt1 = null;
		PreparedStatement pstmt2 = null;
		ResultSet rs1 = null;
		try {
			int offSet = maxCount/2;
			int pageNo = offSet;
			String sqlstr = adapter.getPageQuerySql(new StringBuilder(adapter.Bookmark_getOverflow), pageNo, 1, offSet);
			pstmt1 = conn.prepareStatement(sqlstr);
			pstmt1.setString(1, userID);
			rs1 = pstmt1.executeQuery();
			if(rs1.next()) {
				String markID = rs1.getString(1);
				if(markID != null && markID.length() > 0) {
					pstmt2 = conn.prepareStatement(adapter.Bookmark_cleanOverflow);
					pstmt2.setString(1, userID);
					pstmt2.setString(2, markID);
					pstmt2.executeUpdate();
				}
			}
		} 
		finally {
			dbManager.closeResultSet(rs1);
			dbManager.closePStatement(pstmt1);
			dbManager.closePStatement(pstmt2);
		}
	}
	
	public static class BookmarkVO {
		public String markID = null;
		public String userID = null;
		public String url = null;
		public String title = null;
		public String boardName = null;
		public String createTime = null;
	}
}

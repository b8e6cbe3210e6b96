package com.alvero.ejforum.data;

import com.alvero.ejforum.util.AppUtils;
import com.alvero.ejforum.util.MyFileUpload;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Data access for the attachments of posts.
 */
public class AttachDAO extends EntityDAO {
	private static AttachDAO instance = null;

	private AttachDAO() {
	}

	public static synchronized AttachDAO getInstance() {
		if (instance == null) {
			instance = new AttachDAO();
		}
		return instance;
	}

	/**
	 * Records the new uploads of a post (replyID 0 for the topic itself).
	 */
	public void addAttaches(ArrayList<MyFileUpload.UploadVO> uploads, String userID, int topicID, int replyID,
			Connection conn) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(adapter.Attach_Insert);
		try {
			for (int i = 0; i < uploads.size(); i++) {
				MyFileUpload.UploadVO vo = uploads.get(i);
				if (vo.attachID != null)
					continue;
				pstmt.setInt(1, topicID);
				pstmt.setInt(2, replyID);
				pstmt.setString(3, userID);
				pstmt.setString(4, vo.filename);
				pstmt.setString(5, vo.localname);
				pstmt.setLong(6, vo.filesize);
				pstmt.setInt(7, vo.credits);
				pstmt.setString(8, vo.title);
				pstmt.setString(9, String.valueOf(vo.state));
				pstmt.addBatch();
			}
			pstmt.executeBatch();
		} finally {
			dbManager.closePStatement(pstmt);
		}
	}

	/**
	 * After an edit: the post's attachments that the form no longer lists are deleted, the listed
	 * ones (with an attachID) take their new title, credits and state, and new uploads are added.
	 */
	public void updateAttaches(ArrayList<MyFileUpload.UploadVO> uploads, String userID, int topicID, int replyID,
			Connection conn) throws SQLException {
		StringBuilder sql = new StringBuilder(adapter.Attach_Delete);
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(topicID);
		params.add(replyID);
		ArrayList<MyFileUpload.UploadVO> kept = new ArrayList<MyFileUpload.UploadVO>();
		for (int i = 0; uploads != null && i < uploads.size(); i++) {
			if (uploads.get(i).attachID != null) {
				sql.append(kept.isEmpty() ? " and attachID not in (?" : ",?");
				params.add(uploads.get(i).attachID);
				kept.add(uploads.get(i));
			}
		}
		if (!kept.isEmpty())
			sql.append(")");
		execUpdateSql(sql.toString(), params, conn);

		for (int i = 0; i < kept.size(); i++) {
			MyFileUpload.UploadVO vo = kept.get(i);
			params.clear();
			params.add(vo.title);
			params.add(vo.credits);
			params.add(String.valueOf(vo.state));
			params.add(vo.attachID);
			params.add(topicID);
			execUpdateSql(adapter.Attach_Update, params, conn);
		}
		if (uploads != null)
			addAttaches(uploads, userID, topicID, replyID, conn);
	}

	/**
	 * The attachments of the topic and all its replies.
	 */
	public ArrayList<AttachVO> getAttaches(int topicID, Connection conn) throws SQLException {
		return getAttaches(adapter.Attach_GetList, conn, topicID);
	}

	/**
	 * The attachments of one post (replyID 0 for the topic itself).
	 */
	public ArrayList<AttachVO> getAttaches(int topicID, int replyID, Connection conn) throws SQLException {
		return getAttaches(adapter.Attach_GetPostList, conn, topicID, replyID);
	}

	private ArrayList<AttachVO> getAttaches(String sql, Connection conn, int... ids) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sql);
		ResultSet rs = null;
		try {
			for (int i = 0; i < ids.length; i++)
				pstmt.setInt(i + 1, ids[i]);
			rs = pstmt.executeQuery();
			ArrayList<AttachVO> list = new ArrayList<AttachVO>();
			while (rs.next()) {
				AttachVO vo = new AttachVO();
				vo.attachID = rs.getInt("attachID");
				vo.topicID = rs.getInt("topicID");
				vo.replyID = rs.getInt("replyID");
				vo.userID = rs.getString("userID");
				vo.filename = rs.getString("filename");
				vo.localname = rs.getString("localname");
				vo.filesize = rs.getLong("filesize");
				vo.credits = rs.getInt("credits");
				vo.title = rs.getString("title");
				vo.state = rs.getString("state").charAt(0);
				vo.downloads = rs.getInt("downloads");
				vo.createTime = AppUtils.formatSQLTimeStr(rs.getTimestamp("createTime"));
				list.add(vo);
			}
			return list;
		} finally {
			dbManager.closeResultSet(rs);
			dbManager.closePStatement(pstmt);
		}
	}

	/**
	 * An attachment; state 'N' is a plain attachment, 'I' and 'F' an image or flash shown in the
	 * post.
	 */
	public static class AttachVO {
		public int attachID = 0;
		public int topicID = 0;
		public int replyID = 0;
		public String userID = null;
		public String filename = null;
		// The file in the upload folder, for example "202612/<uuid>.zip"
		public String localname = null;
		public long filesize = 0;
		public int credits = 0;
		public String title = null;
		public char state = 'N';
		public int downloads = 0;
		public String createTime = null;
	}
}

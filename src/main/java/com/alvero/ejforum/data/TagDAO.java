/*
 * Tracks tag usage in the database and builds the forum's hot-tag list. addTags counts each tag,
 * and loadTopTags replaces the in-memory topTags list with the rows of the adapter's top-tags
 * query. getHotTags merges those tags with the admin's "hotTags" display setting: a "+" line
 * forces a tag in and a "-" line keeps it out. Other tags qualify automatically, up to
 * maxTagCount, and the result is kept ordered by recordCount, highest first. cleanOverflowTags
 * prunes the table once the top-tags query returns more than 990 rows.
 */
package com.alvero.ejforum.data;

import com.alvero.common.util.MyLogger;
import com.alvero.ejforum.common.ForumSetting;
import com.alvero.ejforum.util.AppUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TagDAO extends EntityDAO {
	private static Logger logger = 	MyLogger.getLogger(TagDAO.class.getName());
	private static TagDAO instance = null;
	/**
	 * Empty means not yet loaded. loadTopTags swaps in a whole new list, and getHotTags(true)
	 * rewrites the recordCount of its entries in place.
	 */
	private ArrayList<TagInfo> topTags = new ArrayList<TagInfo>();
	private TagDAO() {
	}

	public static synchronized TagDAO getInstance () {
		if (instance == null) {
			instance = new TagDAO();
		}
		return instance;
	}

	/**
	 * Tags longer than 20 characters are skipped. Each remaining tag is checked, then incremented
	 * if it exists or inserted if not, all on one connection. A repeated tag such as
	 * ["java","java"] is inserted once and then incremented.
	 */
	public void addTags(String[] tags) throws Exception {
		Connection conn = this.dbManager.getConnection();
		try {
			ArrayList<Object> param = new ArrayList<Object>();
			int count = 0;
			for (int i = 0; i < tags.length; i++) {
				if (tags[i].length() > 20) {
					continue;
				}
				param.clear();
				param.add(tags[i]);
				count = execSelectCountSql(adapter.Tag_GetCount, param, conn);
				if (count > 0) {
					execUpdateSql(adapter.Tag_IncCount, param, conn);
				} else {
					execUpdateSql(adapter.Tag_Insert, param, conn);
				}
			}
		} finally {
			this.dbManager.closeConnection(conn);
		}
	}

	/**
	 * Get the cached top tags, loading them when the cache is empty.
	 */
	public ArrayList<TagInfo> getTopTagsInfo() {
		// A load that fails, or finds no rows, leaves the list empty, so the load is retried on
		// the next call; failures are logged and mailed to the admin, not thrown.
		if (topTags.size() == 0) {
			try {
				this.loadTopTags();
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				AppUtils.sendMail2Admin("Error at getting top tags info",
						e.toString());
			}
		}
		return this.topTags;
	}
	private void loadTopTags() throws SQLException {
		Connection conn = null;
		PreparedStatement pstmt= null;
		ResultSet rs = null;
		try {
			String sql = adapter.Tag_GetTopTags;
			sql = adapter.getPageQuerySql(new StringBuilder(sql), 1, 60, 60);
			conn = this.dbManager.getConnection();
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			ArrayList<TagInfo> arrayTags = new ArrayList<TagInfo>();
			TagInfo ti = null;
			while (rs.next()) {
				ti = new TagInfo();
				ti.tagname = rs.getString("tagname").trim();
				ti.queryCount = rs.getInt("queryCount");
				ti.recordCount = rs.getInt("recordCount");
				// Rows whose trimmed name is empty are dropped.
				if (ti.tagname.length() > 0) {
					arrayTags.add(ti);
				}
			}
			// Assigned only after all rows are read, so readers never see a partly filled list.
			this.topTags = arrayTags;
		} finally {
			this.dbManager.closeResultSet(rs);
			this.dbManager.closePStatement(pstmt);
			this.dbManager.closeConnection(conn);
		}
	}

	/**
	 * @param flush - if flush the recordCount at the first time.
	 */
	public ArrayList<TagInfo> getHotTags(boolean flush) throws Exception {
		// With flush, the top tags are reloaded, their recordCount is recomputed from TopicISO,
		// and the new counts are written back in a single batch.
		if (flush) {
			this.loadTopTags();
			TagInfo ti = null;
			TopicISO iso = TopicISO.getInstance();
			for (int i = 0; i < topTags.size(); i++) {
				ti = topTags.get(i);
				ti.recordCount = iso.getTopicCount(ti.tagname);
			}
			Connection conn = null;
			PreparedStatement pstmt = null;
			try {
				conn = this.dbManager.getConnection();
				pstmt = conn.prepareStatement(adapter.Tag_ModRecordCount);
				for (int i = 0; i < topTags.size(); i++) {
					ti = topTags.get(i);
					pstmt.setInt(1, ti.recordCount);
					pstmt.setString(2, ti.tagname);
					pstmt.addBatch();
				}
				pstmt.executeBatch();
			} finally {
				this.dbManager.closePStatement(pstmt);
				this.dbManager.closeConnection(conn);
			}
		}
		ForumSetting fs = ForumSetting.getInstance();
		int maxTagCount = fs.getPInt(ForumSetting.DISPLAY, "maxTagCount", 10);
		String tags = fs.getString(ForumSetting.DISPLAY, "hotTags");
		tags = AppUtils.replaceStr(tags, "\r", "");
		String[] line = tags.split("\n");
		String validLines = "";
		// Lines of one character or fewer are dropped; lines not starting with "+" or "-" get a
		// "+" prefix, so "java" becomes "+java" while "-spam" is kept as it is.
		for (int i = 0; i < line.length; i++) {
			line[i] = line[i].trim();
			if (line[i].length() > 1) {
				if ((line[i].charAt(0) != '-') 
						&& (line[i].charAt(0) != '+')) {
					line[i] = '+' + line[i];
				}
				validLines += line[i] + "\n";
			}
		}
		validLines = validLines.trim();
		line = validLines.split("\n");
		ArrayList<TagInfo> arrayHotTags = new ArrayList<TagInfo>();
		TagInfo ti = null;
		int j = 0;
		boolean unfind = false;
		TopicISO iso = TopicISO.getInstance();
		// Each top tag is compared case-insensitively with the setting lines and stops at the
		// first match. A "+" match with recordCount above 0 adds the tag and nulls the line so the
		// final loop skips it, while a "-" match leaves the tag out.
		for (int i = 0; i < topTags.size(); i++) {
			ti = topTags.get(i);
			if (ti.tagname.length() == 0) {
				continue;
			}
			unfind = true;
			for (j = 0; j < line.length; j++) {
				if (line[j] == null || line[j].length() <= 0) {
					continue;
				}
				if (line[j].substring(1).trim().equalsIgnoreCase(ti.tagname)) {
					unfind = false;
					if (line[j].charAt(0) == '+') {
						if (ti.recordCount > 0) {
							addSortedTag(ti, arrayHotTags);
							line[j] = null;
						}
					}
					break;
				}
			}
			// Unlisted tags need queryCount above 1 and recordCount above 0. Only these automatic
			// additions are capped by maxTagCount, which defaults to 10; "+" tags are added
			// regardless.
			if (unfind && (ti.queryCount > 1) && (ti.recordCount > 0)) {
				if (arrayHotTags.size() < maxTagCount) {
					addSortedTag(ti, arrayHotTags);
				}
			}
		}
		// Remaining "+" lines are those matching no top tag, or one whose count was 0. Their count
		// is taken from TopicISO, and they are added only if it is above 0.
		for (int i = 0; i < line.length; i++) {
			if (line[i] != null && line[i].length() > 0) {
				if (line[i].charAt(0) == '+') {
					ti = new TagInfo();
					ti.tagname = line[i].substring(1).trim();
					if (ti.tagname.length() != 0) {
						ti.recordCount = iso.getTopicCount(ti.tagname);
						if (ti.recordCount > 0) {
							addSortedTag(ti, arrayHotTags);
						}
					}
				}
			}
		}
		return arrayHotTags;
	}
	/**
	 * Inserts before the first entry with a strictly lower recordCount, keeping the list in
	 * descending order with ties in arrival order: into counts [9,5,5], a 7 goes to index 1 and a
	 * 5 goes last.
	 */
	private static void addSortedTag(TagInfo ti, ArrayList<TagInfo> list) {
		int j = 0;
		boolean inserted = false;
		for (j = 0; j < list.size(); j++) {
			if (ti.recordCount > list.get(j).recordCount) {
				list.add(j, ti);
				inserted = true;
				break;
			}
		}
		if (!inserted) {
			list.add(ti);
		}
	}

	/**
	 * Reads up to 1000 rows of the top-tags query and remembers the queryCount of the last row. If
	 * more than 990 rows came back, that count is passed to the removal statement; with 995 rows
	 * whose last queryCount is 2, Tag_Remove runs with 2.
	 */
	public void cleanOverflowTags() throws SQLException {
		Connection conn = null;
		PreparedStatement pstmt= null;
		ResultSet rs = null;
		try {
			String sql = adapter.Tag_GetTopTags;
			sql = adapter.getPageQuerySql(new StringBuilder(sql), 1, 1000, 1000);
			conn = this.dbManager.getConnection();
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			int removeQueryCount = 1;
			int count = 0;
			// Keep the queryCount of the last row read.
			while (rs.next()) {
				removeQueryCount = rs.getInt("queryCount");
				count++;
			}
			if (count > 990) {
				ArrayList<Object> param = new ArrayList<Object>();
				param.add(removeQueryCount);
				execUpdateSql(adapter.Tag_Remove, param, conn);
			}
		} finally {
			this.dbManager.closeResultSet(rs);
			this.dbManager.closePStatement(pstmt);
			this.dbManager.closeConnection(conn);
		}
	}

	/**
	 * queryCount starts at 1, so tags built from "+" setting lines carry 1 and only the
	 * recordCount taken from TopicISO.
	 */
	public static class TagInfo {
		public String tagname = null;
		public int queryCount = 1;
		public int recordCount = 0;
		public TagInfo() {
		}
	}
}

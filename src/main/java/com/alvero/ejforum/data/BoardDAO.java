/*
 * Stores forum boards: it turns request parameters into board inserts and updates, copies one
 * board's settings onto other boards, changes moderators, deletes or merges boards, and recomputes
 * per-board topic, post and last-topic statistics. Each write is paired with a change to the
 * BoardVO objects held by CacheManager. The cached object is either patched in place, or the cache
 * is asked to reload or drop entries. The methods that change several tables turn off auto-commit,
 * commit, roll back and rethrow on SQLException, and close their connection in finally.
 * statBoardInfo gathers every cached board and recounts topic replies before getBoardStatInfo
 * fills in the board counters.
 */
package com.alvero.ejforum.data;

import com.alvero.ejforum.common.CacheManager;
import com.alvero.ejforum.common.IConstants;
import com.alvero.ejforum.util.AppUtils;
import com.alvero.ejforum.util.PageUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 操作版块信息表Board的DAO类
 */
public class BoardDAO extends EntityDAO {
	private static BoardDAO instance = null;
	protected BoardDAO() {
	}
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static BoardDAO getInstance() {
		if(instance == null)
			instance = new BoardDAO();
		return instance;
	}
	
	/**
	 * The new board goes after the section's existing boards. Its seqno is one more than the seqno
	 * of the last board in the cached section list, so a last board at 4 gives 5. It stays 1 when
	 * the section is not cached or has no boards. The section ID is passed to the insert as the
	 * raw parameter string, but it is parsed as an int for the cache lookup.
	 */
	public void addBoard(HttpServletRequest request) throws SQLException {
		String sectionID = PageUtils.getParam(request,"sectionID");
		int seqno = 1;
		CacheManager cacheMgr = CacheManager.getInstance();
		SectionDAO.SectionVO section = cacheMgr.getSection(PageUtils.getIntParam(request,"sectionID"));
		if(section != null && section.boardList != null && section.boardList.size() > 0) {
			BoardVO board = section.boardList.get(section.boardList.size()-1);
			seqno = board.seqno + 1;
		}
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(sectionID);
		params.add(PageUtils.getParam(request,"boardName"));
		params.add(Integer.valueOf(seqno));
		execUpdateSql(adapter.Board_Insert, params);
	}
	
	public void updateBoard(HttpServletRequest request) throws SQLException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			// allowGroups becomes the trimmed values joined with no separator, so [" a","b "]
			// gives "ab". If the parameter is present but every value is blank, it becomes "A". If
			// the parameter is absent, the string stays empty.
			String[] grpArr = request.getParameterValues("allowGroups");
			StringBuilder allowGroupsBuilder = new StringBuilder();
			if(grpArr != null) {
				for(int i=0; i < grpArr.length; i++)
					allowGroupsBuilder.append(grpArr[i].trim());
				if(allowGroupsBuilder.length() == 0)
					allowGroupsBuilder.append("A");
			}
			// Each permission whose group parameter is present adds an entry: its permission code,
			// an underscore, the joined trimmed group values and a trailing comma. Two present
			// lists give CODE1_ab,CODE2_c, with the last comma kept. Absent parameters add
			// nothing.
			StringBuilder aclBuilder = new StringBuilder();// F发表、G回复、A访问、K上传附件、J下载附件
			if( (grpArr = request.getParameterValues("visitGroups")) != null ) {
				aclBuilder.append(IConstants.PERMIT_VISIT_FORUM).append("_");
				for(int i=0; i < grpArr.length; i++)
					aclBuilder.append(grpArr[i].trim());
				aclBuilder.append(",");
			}
			if( (grpArr = request.getParameterValues("topicGroups")) != null ) {
				aclBuilder.append(IConstants.PERMIT_NEW_TOPIC).append("_");
				for(int i=0; i < grpArr.length; i++)
					aclBuilder.append(grpArr[i].trim());
				aclBuilder.append(",");
			}
			if( (grpArr = request.getParameterValues("replyGroups")) != null ) {
				aclBuilder.append(IConstants.PERMIT_NEW_REPLY).append("_");
				for(int i=0; i < grpArr.length; i++)
					aclBuilder.append(grpArr[i].trim());
				aclBuilder.append(",");
			}
			if( (grpArr = request.getParameterValues("downloadGroups")) != null ) {
				aclBuilder.append(IConstants.PERMIT_DOWNLOAD).append("_");
				for(int i=0; i < grpArr.length; i++)
					aclBuilder.append(grpArr[i].trim());
				aclBuilder.append(",");
			}
			if( (grpArr = request.getParameterValues("uploadGroups")) != null ) {
				aclBuilder.append(IConstants.PERMIT_UPLOAD).append("_");
				for(int i=0; i < grpArr.length; i++)
					aclBuilder.append(grpArr[i].trim());
				aclBuilder.append(",");
			}
			
			String oldSectionID = PageUtils.getParam(request,"oldSectionID");
			String sectionID = PageUtils.getParam(request,"sectionID");
			String boardID = PageUtils.getParam(request,"boardID");
			conn = dbManager.getConnection();
			// Auto-commit is off so that the board update and the section change of its topics are
			// committed or rolled back together.
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(adapter.Board_Update);
			pstmt.setString(1, sectionID);
			pstmt.setString(2, PageUtils.getParam(request,"boardName"));
			pstmt.setString(3, PageUtils.getParam(request,"highColor"));
			pstmt.setString(4, PageUtils.getParam(request,"brief"));
			pstmt.setString(5, PageUtils.getParam(request,"keywords"));
			pstmt.setString(6, PageUtils.getParam(request,"viewStyle"));
			pstmt.setString(7, PageUtils.getParam(request,"sortField"));
			pstmt.setString(8, PageUtils.getParam(request,"isImageOK"));
			pstmt.setString(9, PageUtils.getParam(request,"isMediaOK"));
			pstmt.setString(10, PageUtils.getParam(request,"isGuestPostOK"));
			pstmt.setString(11, allowGroupsBuilder.toString());
			pstmt.setString(12, aclBuilder.toString());
			pstmt.setString(13, PageUtils.getParam(request,"ruleCode"));
			pstmt.setString(14, PageUtils.getParam(request,"headAdCode"));
			pstmt.setString(15, PageUtils.getParam(request,"footAdCode"));
			pstmt.setString(16, PageUtils.getParam(request,"state"));
			pstmt.setString(17, boardID);
			pstmt.executeUpdate();
			// When the board moves to another section, its topics are updated to the new section
			// on the same connection. After commit the whole section cache is reloaded, because
			// the board must leave one cached section list and join another. Otherwise only the
			// cached BoardVO is patched.
			if(!sectionID.equals(oldSectionID)){
				ArrayList<Object> params = new ArrayList<Object>();
				params.add(sectionID);
				params.add(boardID);
				execUpdateSql(adapter.Topic_ModSection, params, conn);
				conn.commit();
				CacheManager cacheMgr = CacheManager.getInstance();
				cacheMgr.loadSections();
			} else {
				CacheManager cacheMgr = CacheManager.getInstance();
				// The cached object is changed in place, so code holding this BoardVO sees the new
				// values without a reload. Each single-character flag takes the first character of
				// its parameter.
				BoardDAO.BoardVO board = cacheMgr.getBoard(Integer.parseInt(boardID));
				board.boardName = PageUtils.getParam(request,"boardName");
				board.highColor = PageUtils.getParam(request,"highColor");
				board.brief = PageUtils.getParam(request,"brief");
				board.keywords = PageUtils.getParam(request,"keywords");
				board.viewStyle = PageUtils.getParam(request,"viewStyle");
				board.sortField = PageUtils.getParam(request,"sortField");
				board.isImageOK = PageUtils.getParam(request,"isImageOK").charAt(0);
				board.isMediaOK = PageUtils.getParam(request,"isMediaOK").charAt(0);
				board.isGuestPostOK = PageUtils.getParam(request,"isGuestPostOK").charAt(0);
				board.allowGroups = allowGroupsBuilder.toString();
				board.acl = aclBuilder.toString();
				board.ruleCode = PageUtils.getParam(request,"ruleCode");
				board.headAdCode = PageUtils.getParam(request,"headAdCode");
				board.footAdCode = PageUtils.getParam(request,"footAdCode");
				board.state = PageUtils.getParam(request,"state").charAt(0);
			}
			conn.commit();
		}
		catch (SQLException ex) {
			if (conn != null)
				conn.rollback();
			throw ex;
		} 
		finally {
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}		
	}
	
	/**
	 * Copies the display, permission, rule and ad settings of the cached source board onto each
	 * selected board in one batch. Nothing happens when no targetBoards are sent.
	 */
	public void copyBoardInfo(HttpServletRequest request) throws SQLException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			String sectionID = request.getParameter("sectionID");
			String boardID = request.getParameter("boardID");
			String[] targetBoards = request.getParameterValues("targetBoards");
			if (targetBoards == null)
				return;
			CacheManager cacheMgr = CacheManager.getInstance();
			BoardDAO.BoardVO board = cacheMgr.getBoard(Integer.parseInt(boardID));
			conn = dbManager.getConnection();
			pstmt = conn.prepareStatement(adapter.Board_CopyInfo);
			int idx = 0;
			for (int i = 0; i < targetBoards.length; i++) {
				// Each target value carries the board ID after its first underscore, so "3_17"
				// binds "17". A value without an underscore gives indexOf -1, and the whole value
				// is then used.
				idx = targetBoards[i].indexOf('_');
				pstmt.setString(1, board.viewStyle);
				pstmt.setString(2, board.sortField);
				pstmt.setString(3, String.valueOf(board.isImageOK));
				pstmt.setString(4, String.valueOf(board.isMediaOK));
				pstmt.setString(5, String.valueOf(board.isGuestPostOK));
				pstmt.setString(6, board.allowGroups);
				pstmt.setString(7, board.acl);
				pstmt.setString(8, board.ruleCode);
				pstmt.setString(9, board.headAdCode);
				pstmt.setString(10, board.footAdCode);
				pstmt.setString(11, targetBoards[i].substring(idx+1));
				pstmt.addBatch();
			}
			pstmt.executeBatch();
		} 
		finally {
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}
	}
	
	/**
	 * Each non-blank comma-separated name is checked against the users before any write. On the
	 * first unknown name, a message naming it is returned and nothing is saved. Otherwise the
	 * whole string is stored as given and set on the cached board, and then the cache's moderator
	 * data is reloaded.
	 */
	public String modifyModerator(String sectionID, String boardID, String moderator) throws SQLException {
		Connection conn = null;
		try {
			String[] usernames = moderator.split(",");
			conn = dbManager.getConnection();
			for (int i = 0; i < usernames.length; i++) {
				if(usernames[i].trim().length() > 0 && !UserDAO.getInstance().isExistedID(usernames[i], conn))
					return "用户名不存在："+ usernames[i];
			}
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(moderator);
			params.add(boardID);
			execUpdateSql(adapter.Board_ModModerator, params, conn);
			CacheManager cacheMgr = CacheManager.getInstance();
			BoardDAO.BoardVO board = cacheMgr.getBoard(Integer.parseInt(boardID));
			board.moderator = moderator;
			cacheMgr.loadModerators();
		}
		finally {
			dbManager.closeConnection(conn);
		}
		return PageUtils.OK;
	}
	
	/**
	 * Runs three statements keyed by the same board ID in one transaction: trash first, then
	 * topics, then the board row. The cached board is removed from its section, and the cached
	 * topic lists are reset, only after commit, so a failed delete leaves the cache unchanged.
	 */
	public void deleteBoard(String sectionID, String boardID) throws SQLException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(boardID);
		Connection conn = dbManager.getConnection();
		try {
			conn.setAutoCommit(false);
			execUpdateSql(adapter.Board_RemoveTrashs,params,conn);
			execUpdateSql(adapter.Board_RemoveTopics,params,conn);
			execUpdateSql(adapter.Board_Delete, params, conn);
			conn.commit();
			CacheManager cacheMgr = CacheManager.getInstance();
			cacheMgr.deleteBoard(Integer.parseInt(sectionID), Integer.parseInt(boardID));
			cacheMgr.resetBoardTopicList();
			cacheMgr.resetBoardListTopics();
		} 
		catch (SQLException ex) {
			conn.rollback();
			throw ex;
		} 
		finally {
			dbManager.closeConnection(conn);
		}		
	}
	
	/**
	 * Everything runs in one transaction. params starts as (sourceBoardID, targetBoardID) for
	 * Board_MoveTrashs. The source section ID is then inserted in front of it for
	 * Board_MoveTopics. Finally params is cleared and refilled with targetBoardID alone for
	 * Board_Delete. The board passed as sourceBoardID remains: its statistics are recounted on the
	 * same connection before commit, and the cache entry for targetBoardID is dropped after
	 * commit.
	 */
	public void mergeBoards(String targetBoardID, String sourceBoardID) throws SQLException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(sourceBoardID);
		params.add(targetBoardID);
		Connection conn = dbManager.getConnection();
		try {
			CacheManager cacheMgr = CacheManager.getInstance();
			BoardDAO.BoardVO sourceBoard = cacheMgr.getBoard(Integer.parseInt(sourceBoardID));
			int sourceSectionID = sourceBoard.sectionID;
			// targetSectionID is needed after commit to drop the deleted board from its cached
			// section.
			int targetSectionID = cacheMgr.getBoard(Integer.parseInt(targetBoardID)).sectionID;
			
			conn.setAutoCommit(false);
			execUpdateSql(adapter.Board_MoveTrashs,params,conn);
			params.add(0, sourceSectionID);
			execUpdateSql(adapter.Board_MoveTopics,params,conn);
			params.clear();
			params.add(targetBoardID);
			execUpdateSql(adapter.Board_Delete, params, conn);
			HashMap<Integer,BoardDAO.BoardVO> boardMap = new HashMap<Integer,BoardDAO.BoardVO>();
			boardMap.put(sourceBoard.boardID, sourceBoard);
			BoardDAO.getInstance().getBoardStatInfo(boardMap, conn);
			conn.commit();
			cacheMgr.deleteBoard(targetSectionID, Integer.parseInt(targetBoardID));
		} 
		catch (SQLException ex) {
			conn.rollback();
			throw ex;
		} 
		finally {
			dbManager.closeConnection(conn);
		}		
	}

	/**
	 * Fills the counters and last-topic fields of the boards in boardMap, keyed by board ID, using
	 * the caller's connection; rows for boards not in the map are skipped. The first pass sets
	 * topics, sets posts to topics plus the third column, and collects topic IDs. The next two
	 * passes set todayPosts from today's topics and then add today's replies. When the map holds
	 * one board, each pass stops after its first matching row.
	 */
	public void getBoardStatInfo(HashMap<Integer,BoardVO> boardMap, Connection conn) throws SQLException {
		PreparedStatement pstmt = null;
		PreparedStatement pstmt2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		try {
			BoardVO board = null;
			int boardID = 0;
			// boardIDs becomes an SQL list that is appended to Board_GetLastTopic. It starts as "
			// (", and a comma is added only once it holds an ID, so IDs 101 and 95 give "
			// (101,95)".
			StringBuilder boardIDs = new StringBuilder(" (");
			HashSet<Integer> boardSet = new HashSet<Integer>();
			pstmt = conn.prepareStatement(adapter.Board_StatTopics);
			for (rs=pstmt.executeQuery();rs.next();) {
				boardID = rs.getInt(1);
				board = boardMap.get(boardID);
				if(board == null)
					continue;
				board.topics = rs.getInt(2);
				board.posts = board.topics + rs.getInt(3);
				// todayPosts is cleared here, so a board with no rows in today's queries ends at
				// zero instead of keeping an old count; the replies pass adds to it with +=.
				board.todayPosts = 0;
				if(board.topics > 0) {
					if(boardIDs.length() > 2)
						boardIDs.append(",");
					boardIDs.append(rs.getString(4));
					// The board's previous last topic is added as a candidate when it differs from
					// the topic in this row, so the later query can pick whichever is newer.
					if(board.lastTopicID != null && board.lastTopicID.length() > 0 && ! board.lastTopicID.equals(rs.getString(4))) {
						boardIDs.append(",");
						boardIDs.append(board.lastTopicID);
					}
				}
				// boardSet records the boards seen in the topic statistics; boards missing from it
				// are reset to empty below.
				boardSet.add(boardID);
				if(boardMap.size() == 1)
					break;
			}
			boardIDs.append(")");
			dbManager.closeResultSet(rs);
			dbManager.closePStatement(pstmt);
			rs = null;
			pstmt = null;
			String dateStr = AppUtils.getCurrentDateStr();
			pstmt = conn.prepareStatement(adapter.Board_StatTodayTopics);
			// Both of today's queries bind the same date, taken once from
			// AppUtils.getCurrentDateStr and converted with Date.valueOf.
			pstmt.setObject(1, Date.valueOf(dateStr));
			for (rs=pstmt.executeQuery();rs.next();) {
				board = boardMap.get(rs.getInt(1));
				if(board == null)
					continue;
				board.todayPosts = rs.getInt(2);
				if(boardMap.size() == 1)
					break;
			}
			dbManager.closeResultSet(rs);
			dbManager.closePStatement(pstmt);
			rs = null;
			pstmt = null;
			pstmt = conn.prepareStatement(adapter.Board_StatTodayReplies);
			pstmt.setObject(1, Date.valueOf(dateStr));
			for (rs=pstmt.executeQuery();rs.next();) {
				board = boardMap.get(rs.getInt(1));
				if(board == null)
					continue;
				board.todayPosts += rs.getInt(2);
				if(boardMap.size() == 1)
					break;
			}
			// Boards with no row in the first query get zero counts and no last-topic fields.
			if(boardSet.size() != boardMap.size()) {
				Iterator<Map.Entry<Integer,BoardVO>> it = boardMap.entrySet().iterator();
				board = null;
				for(Map.Entry<Integer,BoardVO> entry; it.hasNext(); ) {
					entry = it.next();
					if(!boardSet.contains(entry.getKey())) {
						board = entry.getValue();
						board.topics = 0;
						board.posts = 0;
						board.todayPosts = 0;
						board.lastTopicID = null;
						board.lastTopicTitle = null;
						board.lastTopicUser = null;
						board.lastNickname = null;
						board.lastTopicTime = null;
					}
				}
			}
			CacheManager.getInstance().resetBoardTopicList();
			CacheManager.getInstance().resetBoardListTopics();
			// A length of 3 means the list is still " ()" with no ID, so the last-topic query runs
			// only when at least one board had topics.
			if(boardIDs.length() > 3) {
				dbManager.closeResultSet(rs);
				rs = null;
				
				// boardSet is reused to mark boards whose last topic was set by this query. The
				// first row for a board sets its last topic, and later rows replace it only when
				// their creation time is newer.
				boardSet = new HashSet<Integer>();
				pstmt2 = conn.prepareStatement(adapter.Board_GetLastTopic + boardIDs.toString());
				for (rs2=pstmt2.executeQuery();rs2.next();) {
					boardID = rs2.getInt(1);
					board = boardMap.get(boardID);
					if(board == null)
						continue;
					
					Timestamp createTime = rs2.getTimestamp(6);
					if(!boardSet.contains(boardID)) {
						board.lastTopicID = rs2.getString(2);
						board.lastTopicTitle = rs2.getString(3);
						board.lastTopicUser = rs2.getString(4);
						board.lastNickname = rs2.getString(5);
						board.lastTopicTime = AppUtils.formatSQLTimeStr(createTime);
						
						boardSet.add(boardID);
					} else {// 取得同一版块下时间最新的主题
						// The cached time string gets ":00" appended as the seconds field that
						// Timestamp.valueOf requires. A row with a null creation time never
						// replaces the stored topic, and neither does any row for a board with no
						// stored time.
						if(createTime !=null && board.lastTopicTime != null 
								&& board.lastTopicTime.length() > 0 
								&& createTime.after(Timestamp.valueOf(board.lastTopicTime+":00"))) {
							board.lastTopicID = rs2.getString(2);
							board.lastTopicTitle = rs2.getString(3);
							board.lastTopicUser = rs2.getString(4);
							board.lastNickname = rs2.getString(5);
							board.lastTopicTime = AppUtils.formatSQLTimeStr(createTime);
						}
					}
				}
			}
		}
		finally{
			dbManager.closeResultSet(rs);
			dbManager.closeResultSet(rs2);
			dbManager.closePStatement(pstmt2);
			dbManager.closePStatement(pstmt);
		}
	}
	/**
	 * 更新全版的主题和回复统计数
	 */
	public void statBoardInfo() throws Exception {
		// Opens a connection for the overload below and closes it in finally, also when the
		// statistics update throws.
		Connection conn = dbManager.getConnection();
		try {
			statBoardInfo(conn);
		}
		finally {	
			dbManager.closeConnection(conn);
		}
	}
	/**
	 * 更新全版的主题和回复统计数
	 */
	public void statBoardInfo(Connection conn) throws Exception {		
		CacheManager cacheMgr = CacheManager.getInstance();
		ArrayList<SectionDAO.SectionVO> sectionList = cacheMgr.getSections();
		// With no cached sections there are no boards to update, so nothing runs.
		if(sectionList == null)
			return;		
		// Every board of every cached section goes into one map, skipping null sections and
		// sections without a board list. getBoardStatInfo therefore updates the cached objects
		// themselves.
		HashMap<Integer,BoardDAO.BoardVO> boardMap = new HashMap<Integer,BoardDAO.BoardVO>();
		BoardDAO.BoardVO board = null;
		SectionDAO.SectionVO section = null;
		for (int i = 0; i < sectionList.size(); i++) {
			section = sectionList.get(i);
			if(section == null || section.boardList == null)
				continue;
			
			for (int j = 0; j < section.boardList.size(); j++) {
				board = section.boardList.get(j);
				boardMap.put(board.boardID, board);
			}
		}
		// 更新所有主题的回复统计数
		execUpdateSql(adapter.Topic_StatAllReplies,null,conn);
		getBoardStatInfo(boardMap, conn);
	}
	

	/**
	 * Cached state of one board: its stored settings, member and category data, the cached first
	 * page of topics, and the counters filled by getBoardStatInfo.
	 */
	public static class BoardVO {
		public int boardID = 0;
		public int sectionID = 0;
		public String boardName = null;
		// boardName without &nbsp;
		public String plainName = null;
		public String iconFile = null;
		public String highColor = null;
		public int seqno = 1;
		public String brief = null;
		public String keywords = null;
		public String moderator = null;
		public String viewStyle = null;
		public String sortField = null;
		public char isImageOK = 'T';
		public char isMediaOK = 'F';
		public char isGuestPostOK = 'F';
		public String allowGroups = null;
		public String acl = null;
		public String ruleCode = null;
		public String headAdCode = null;
		public String footAdCode = null;
		public String topicAdCode = null;
		// Comma-separated user names, also kept lower-cased in memberSet
		public String members = null;
		public HashSet<String> memberSet = null;
		public char isCatOK = 'F';
		public char scoreType = 'N';
		public String listType = null;
		public ArrayList<CatVO> catList = null;
		// The topics in no category
		public CatVO unCat = new CatVO();
		// The cached first page of the board's list in its default order
		public volatile ArrayList<TopicDAO.TopicInfo> topicList = null;
		
		/**
		 * The counters are volatile so that threads reading the cached board see the values
		 * written by the statistics refresh.
		 */
		public volatile int topics = 0;
		public volatile int posts = 0;
		public volatile int todayPosts = 0;
		public volatile int listTopics = 0;
		public String lastTopicID = null;
		public String lastTopicTitle = null;
		public String lastTopicUser = null;
		public String lastNickname = null;
		/**
		 * Holds the string from AppUtils.formatSQLTimeStr; getBoardStatInfo parses it back after
		 * appending ":00".
		 */
		public String lastTopicTime = null;
		public char state = 'N';

		/**
		 * Rebuilds memberSet from members by trimming and lower-casing each name and dropping
		 * blanks, so " Ann,bob,," gives {"ann","bob"}. The new set is filled completely before it
		 * is assigned, so readers never see a half-built set.
		 */
		public void resetMemberSet() {
			HashSet<String> set = new HashSet<String>();
			String[] names = members.split(",");
			for (int i = 0; i < names.length; i++) {
				if (names[i].trim().length() > 0)
					set.add(names[i].trim().toLowerCase());
			}
			memberSet = set;
		}

		/**
		 * Drops the cached first pages of the board and of its categories.
		 */
		public void resetTopicList() {
			// Clears the board's own cached page, the page of uncategorized topics, and the page
			// of each category.
			topicList = null;
			unCat.topicList = null;
			if (catList != null) {
				for (int i = 0; i < catList.size(); i++)
					catList.get(i).topicList = null;
			}
		}

		/**
		 * The category with this ID, or null.
		 */
		public CatVO getCatVO(int catID) {
			// Linear search over catList; a null list gives null.
			for (int i = 0; catList != null && i < catList.size(); i++) {
				if (catList.get(i).catID == catID)
					return catList.get(i);
			}
			return null;
		}
	}

	/**
	 * One category of a board, with its topic counts and cached first page of topics;
	 * BoardVO.resetTopicList clears that page.
	 */
	public static class CatVO {
		public int catID = 0;
		public String catName = null;
		public volatile int topics = 0;
		public volatile int listTopics = 0;
		public volatile ArrayList<TopicDAO.TopicInfo> topicList = null;
	}
}

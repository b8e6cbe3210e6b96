/*
 * Stores forum sections and keeps the CacheManager's cached SectionVO objects in step with the
 * database. addSection, updateSection, modifyModerator, modifySeqno and deleteSection read their
 * input from the HTTP request and write it through the adapter's SQL. updateSection,
 * modifyModerator and deleteSection also patch or drop the cached section. getAllSections builds
 * the full section list in two queries: first the sections, then the boards, each attached to its
 * section. It then hands every board, keyed by ID, to BoardDAO for statistics. updateSection and
 * modifyModerator need the section to be cached already, because they write straight into the
 * object the cache returns.
 */
package com.alvero.ejforum.data;

import com.alvero.ejforum.common.CacheManager;
import com.alvero.ejforum.data.BoardDAO.BoardVO;
import com.alvero.ejforum.data.BoardDAO.CatVO;
import com.alvero.ejforum.data.GroupDAO.GroupVO;
import com.alvero.ejforum.util.PageUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Inherits dbManager, adapter and the execUpdateSql helpers from EntityDAO; the private
 * constructor leaves getInstance as the only way to get an instance.
 */
public class SectionDAO extends EntityDAO {
	private static SectionDAO instance = null;
	private SectionDAO() {
	}

	/**
	 * Synchronized so that two threads calling at once cannot each see null and create separate
	 * instances.
	 */
	public static synchronized SectionDAO getInstance () {
		if (instance == null) {
			instance = new SectionDAO();
		}
		return instance;
	}

	/**
	 * The new section goes after the last cached section. For example, if the last cached seqno is
	 * 4, the new section gets 5. When the cache holds no section, it gets 1.
	 */
	public void addSection(HttpServletRequest request) throws SQLException {
		CacheManager cacheManager = CacheManager.getInstance();
		ArrayList<SectionVO> sections = cacheManager.getSections();
		int seqno = 1;
		if (sections != null && sections.size() > 0) {
			SectionVO sv = sections.get(sections.size() - 1);
			seqno = sv.seqno + 1;
		}
		ArrayList<Object> param = new ArrayList<Object>();
		String sectionName = PageUtils.getParam(request, "sectionName");
		param.add(sectionName);
		param.add(Integer.valueOf(seqno));
		int cols = PageUtils.getIntParam(request, "cols"); 
		param.add(Integer.valueOf(cols));
		// The parameter order (name, seqno, cols) must match the placeholders of the adapter's
		// insert statement.
		execUpdateSql(adapter.Section_Insert, param);
	}
	public void updateSection(HttpServletRequest request) throws SQLException {
		String sectionName = PageUtils.getParam(request, "sectionName");
		int cols = PageUtils.getIntParam(request, "cols");
		int sectionID = PageUtils.getIntParam(request, "sectionID");
		// Checked filter values are joined with no separator, so "a" and "b" become "ab".
		String[] fts = request.getParameterValues("filter");
		StringBuilder sb = new StringBuilder();
		if (fts != null && fts.length > 0) {
			for (int i = 0; i < fts.length; i++) {
				sb.append(fts[i]);
			}
		}
		// The defaults for caton, ruleon, isOnBoard and imageMode replace absent or empty values,
		// so the charAt(0) calls below never meet an empty string.
		String caton = request.getParameter("caton");
		if (caton == null || caton.length() == 0) {
			caton = "T";
		}
		String ruleon = request.getParameter("ruleon");
		if (ruleon == null || ruleon.length() == 0) {
			ruleon = "T";
		}
		String isOnBoard = request.getParameter("isOnBoard");
		if (isOnBoard == null || isOnBoard.length() == 0) {
			isOnBoard = "F";
		}
		String imageMode = request.getParameter("imageMode");
		if (imageMode == null || imageMode.length() == 0) {
			imageMode = "P";
		}
		// Checkbox values are trimmed and blank ones dropped before being joined without a
		// separator; for example " 3 ", "" and "5" give "35".
		String[] hotLinks = request.getParameterValues("[chk]showHotlinks");
		StringBuilder hlinks = new StringBuilder();
		if (hotLinks != null) {
			for (int i = 0; i < hotLinks.length; i++) {
				if (hotLinks[i].trim().length() > 0) {
					hlinks.append(hotLinks[i].trim());
				}
			}
		}
		// Parameters are bound by position, so this order must follow the update statement, with
		// sectionID last as the row key.
		ArrayList<Object> param = new ArrayList<Object>();
		param.add(sectionName);
		param.add(Integer.valueOf(cols));
		param.add(PageUtils.getParam(request, "logo"));
		param.add(sb.toString());
		param.add(caton);
		param.add(ruleon);
		param.add(hlinks.toString());
		param.add(Integer.valueOf(PageUtils.getIntParam(request, "hotlinkRows")));
		param.add(isOnBoard);
		param.add(imageMode);
		param.add(PageUtils.getParam(request, "imageFile"));
		param.add(PageUtils.getParam(request, "imageLink"));
		param.add(PageUtils.getParam(request, "imageTitle"));
		param.add(PageUtils.getParam(request, "headAdCode"));
		param.add(PageUtils.getParam(request, "footAdCode"));
		param.add(Integer.valueOf(sectionID));
		execUpdateSql(adapter.Section_Update, param);
		// Edit the SectionVO in the cache.
		CacheManager cm = CacheManager.getInstance();
		// The cached object is assumed present and is changed in place, so every holder of this
		// SectionVO sees the new values without a reload.
		SectionVO sv = cm.getSection(sectionID);
		sv.sectionName = sectionName;
		sv.cols = cols;
		sv.logo = PageUtils.getParam(request, "logo");
		sv.filter = sb.toString();
		sv.caton = caton.charAt(0);
		sv.ruleon = ruleon.charAt(0);
		sv.showHotlinks = hlinks.toString();
		sv.hotlinkRows = PageUtils.getIntParam(request, "hotlinkRows");
		sv.isOnBoard = isOnBoard.charAt(0);
		sv.imageMode = imageMode.charAt(0);
		sv.imageFile = PageUtils.getParam(request, "imageFile");
		sv.imageLink = PageUtils.getParam(request, "imageLink");
		sv.imageTitle = PageUtils.getParam(request, "imageTitle");
		sv.headAdCode = PageUtils.getParam(request, "headAdCode");
		sv.footAdCode = PageUtils.getParam(request, "footAdCode");
	}
	/**
	 * mod is a comma-separated list of usernames. It returns PageUtils.OK on success, or a message
	 * naming the first unknown user, in which case nothing is written.
	 */
	public String modifyModerator(
			HttpServletRequest request, int sectionID, String mod) throws SQLException {
		Connection conn = null;
		try {
			String[] usernames = mod.split(",");
			conn = dbManager.getConnection();
			for (int i = 0; i < usernames.length; i++) {
				// Blank entries such as the middle one in "a,,b" are skipped rather than rejected.
				if (usernames[i].trim().length() > 0 && 
						!UserDAO.getInstance().isExistedID(usernames[i], conn)) {
					return "用户名不存在：" + usernames[i];
				}
			}
			ArrayList<Object> param = new ArrayList<Object>();
			param.add(mod);
			param.add(Integer.valueOf(sectionID));
			// The same connection serves the user checks, the update and the admin log, so one
			// connection is opened per call.
			execUpdateSql(adapter.Section_ModModerator, param, conn);
			CacheManager cache = CacheManager.getInstance();
			SectionVO sv = cache.getSection(sectionID);
			sv.moderator = mod;
			// Called only after both the database row and the cached section hold the new
			// moderator string.
			cache.loadModerators();
			ActionLogDAO.getInstance().addAdminLog(request, "修改分区版主", 
					String.valueOf(sectionID), conn);
			return PageUtils.OK;
		} finally {
			// Runs on every exit, including the early return for an unknown user.
			this.dbManager.closeConnection(conn);
		}
	}

	/**
	 * Request arrays "id" and "seqno" are paired by index; an id starting with "s" names a section
	 * and one starting with "f" names a board. For example, ids ["s3","f7"] with seqnos ["1","2"]
	 * give section 3 order 1 and board 7 order 2. Ids with any other prefix are ignored.
	 */
	public void modifySeqno(HttpServletRequest request) throws SQLException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		PreparedStatement bpstmt = null;
		try {
			String[] ids = request.getParameterValues("id");
			String[] seqnos = request.getParameterValues("seqno");
			if (ids != null && ids.length > 0) {
				conn = this.dbManager.getConnection();
				pstmt = conn.prepareStatement(adapter.Section_ModSeqno);
				bpstmt = conn.prepareStatement(adapter.Board_ModSeqno);
				String id = null;
				for (int i = 0; i < ids.length; i++) {
					id = ids[i];
					if (id.startsWith("s")) {
						pstmt.setString(1, seqnos[i]);
						pstmt.setString(2, id.substring(1));
						pstmt.addBatch();
					} else if (id.startsWith("f")) {
						bpstmt.setString(1, seqnos[i]);
						bpstmt.setString(2, id.substring(1));
						bpstmt.addBatch();
					}
				}
				// Both batches run even if one received no rows; the cache is not touched here.
				pstmt.executeBatch();
				bpstmt.executeBatch();
			}
		} finally {
			this.dbManager.closePStatement(pstmt);
			this.dbManager.closePStatement(bpstmt);
			this.dbManager.closeConnection(conn);
		}
	}
	/**
	 * The database row is deleted first, and the cache entry is dropped only if that succeeds
	 * without throwing.
	 */
	public void deleteSection(int sectionID) throws SQLException {
		ArrayList<Object> param = new ArrayList<Object>();
		param.add(Integer.valueOf(sectionID));
		execUpdateSql(adapter.Section_Delete, param);
		CacheManager cacheManager = CacheManager.getInstance();
		cacheManager.deleteSection(sectionID);
	}

	/**
	 * Get all sections with their boards.
	 */
	public ArrayList<SectionVO> getAllSections() throws SQLException {
		Connection conn = null;
		PreparedStatement pstmt = null; 
		ResultSet rs = null;
		try {
			CacheManager cacheManager = CacheManager.getInstance();
			ArrayList<GroupVO> allGroups = cacheManager.getGroups();
			// Group IDs are concatenated with no separator; the result becomes the allowGroups of
			// any board that has none of its own.
			StringBuilder allGids = new StringBuilder(); // allowGroups to add.
			if (allGroups != null) {
				for (int i = 0; i < allGroups.size(); i++) {
					allGids.append(allGroups.get(i).groupID);
				}
			}
			ArrayList<SectionVO> arraySV = new ArrayList<SectionVO>();
			conn = this.dbManager.getConnection();
			pstmt = conn.prepareStatement(adapter.Section_SelectAll);
			rs = pstmt.executeQuery();
			SectionVO sv = null;
			while (rs.next()) {
				sv = new SectionVO();
				sv.sectionID = rs.getInt("sectionID");
				sv.sectionName = rs.getString("sectionName");
				sv.moderator = rs.getString("moderator");
				sv.seqno = rs.getInt("seqno");
				sv.cols = rs.getInt("cols");
				sv.logo = rs.getString("logo");
				sv.filter = rs.getString("filter");
				// The single-character flag columns must be non-empty, since only their first
				// character is kept.
				sv.caton = rs.getString("caton").charAt(0);
				sv.ruleon = rs.getString("ruleon").charAt(0);
				sv.showHotlinks = rs.getString("showHotlinks");
				sv.hotlinkRows = rs.getInt("hotlinkRows");
				sv.isOnBoard = rs.getString("isOnBoard").charAt(0);
				sv.imageMode = rs.getString("imageMode").charAt(0);
				sv.imageFile = rs.getString("imageFile");
				sv.imageLink = rs.getString("imageLink");
				sv.imageTitle = rs.getString("imageTitle");
				sv.headAdCode = rs.getString("headAdCode");
				sv.footAdCode = rs.getString("footAdCode");
				// Each section starts with an empty board list so the second query can append to
				// it.
				sv.boardList = new ArrayList<BoardVO>();
				arraySV.add(sv);
			}
			// The first result set and statement are closed here because the variables are reused;
			// the finally block closes only the last ones.
			this.dbManager.closeResultSet(rs);
			this.dbManager.closePStatement(pstmt);
			sv = null;
			int sid = 0;
			// Get all boards info.
			HashMap<Integer, BoardVO> boardHash = new HashMap<Integer, BoardVO>();
			BoardVO board = null;
			pstmt = conn.prepareStatement(adapter.Section_SelectBoards);
			rs = pstmt.executeQuery();
			// Each board row is matched to its section by a linear search over the loaded
			// sections. Boards whose sectionID matches no section are skipped.
			while (rs.next()) {
				sid = rs.getInt("sectionID");
				sv = null;
				for (int i = 0; i < arraySV.size(); i++) {
					sv = arraySV.get(i);
					if (sv.sectionID == sid) {
						break;
					} else {
						sv = null;
					}
				}
				if (sv == null) {
					continue;
				}
				board = new BoardVO();
				board.sectionID = sv.sectionID;
				board.boardID = rs.getInt("boardID");
				board.boardName = rs.getString("boardName");
				// plainName is the board name with every "&nbsp;" removed.
				board.plainName = board.boardName.replace("&nbsp;", "");
				board.highColor = rs.getString("highColor");
				board.seqno = rs.getInt("seqno");
				board.brief = rs.getString("brief");
				board.iconFile = rs.getString("iconFile");
				board.keywords = rs.getString("keywords");
				board.moderator = rs.getString("moderator");
				board.viewStyle = rs.getString("viewStyle");
				board.sortField = rs.getString("sortField");
				board.isImageOK = rs.getString("isImageOK").charAt(0);
				board.isMediaOK = rs.getString("isMediaOK").charAt(0);
				board.isGuestPostOK = rs.getString("isGuestPostOK").charAt(0);
				board.allowGroups = rs.getString("allowGroups");
				board.acl = rs.getString("acl");
				board.ruleCode = rs.getString("ruleCode");
				board.headAdCode = rs.getString("headAdCode");
				board.footAdCode = rs.getString("footAdCode");
				board.topicAdCode = rs.getString("topicAdCode");
				board.members = rs.getString("members");
				board.state = rs.getString("state").charAt(0);
				// The member set is rebuilt only when the members column is not null.
				if (board.members != null) {
					board.resetMemberSet();
				}
				board.isCatOK = rs.getString("isCatOK").charAt(0);
				board.scoreType = rs.getString("scoreType").charAt(0);
				board.listType = rs.getString("listType");
				board.catList = parseCats(rs.getString("cats"));
				// Sets the name of the board's unCat entry to the fixed label "其它".
				board.unCat.catName = "其它";
				// A board with no allowGroups of its own falls back to the concatenated IDs of all
				// cached groups.
				if (board.allowGroups == null || board.allowGroups.length() == 0) {
					board.allowGroups = allGids.toString();
				}
				sv.boardList.add(board);
				// The map keys each board by boardID so BoardDAO can look boards up when filling
				// in statistics on the same connection.
				boardHash.put(board.boardID, board);
			}
			BoardDAO.getInstance().getBoardStatInfo(boardHash, conn);
			return arraySV;
		} finally {
			this.dbManager.closeResultSet(rs);
			this.dbManager.closePStatement(pstmt);
			this.dbManager.closeConnection(conn);
		}
	}

	/**
	 * Turns a string such as "3_News,5_Tips" into categories 3 "News" and 5 "Tips", splitting each
	 * entry at its first underscore. Blank entries are skipped. A null input gives null, as does
	 * an input made only of commas, while an empty string gives an empty list. An entry whose text
	 * before the underscore is not an integer throws NumberFormatException, and one with no
	 * underscore throws StringIndexOutOfBoundsException.
	 */
	private static ArrayList<CatVO> parseCats(String cats) {
		ArrayList<CatVO> arrayCats = null;
		if ((cats != null) && (cats.split(",").length > 0)) {
			arrayCats = new ArrayList<CatVO>();
			String[] line = cats.split(",");
			CatVO cat = null;
			int sep = 0;
			for (int j = 0; j < line.length; j++) {
				if (line[j].trim().length() != 0) {
					cat = new CatVO();
					sep = line[j].indexOf("_");
					cat.catID = Integer.parseInt(line[j].substring(0, sep));
					cat.catName = line[j].substring(sep + 1);
					arrayCats.add(cat);
				}
			}
		}
		return arrayCats;
	}

	/**
	 * Mutable holder whose public fields are set directly by this DAO; the same object is shared
	 * through the cache.
	 */
	public static class SectionVO {
		public int sectionID = 0;
		public String sectionName = null;
		public int seqno = 1;		// The order in the home page.
		public int cols = 1;		// The layout columns.
		public String moderator = null;	// The moderators.
		// begin the link properties.
		public String logo = null;		// the logo filename.
		public String filter = null;	// the content filter.
		public char caton = 'T';		// if use cat.
		public char ruleon = 'T';	// If show the section rule.
		public String showHotlinks = null; // the hotlinks to show.
		public int hotlinkRows = 8; // how many topics in the hotlinks.
		public char isOnBoard = 'F'; // if section on board.
		public char imageMode = 'P';	// image mode.
		public String imageFile = null; // image file uploaded url.
		public String imageLink = null; // the side image link.
		public String imageTitle = null; // image title.
		public String headAdCode = null;
		public String footAdCode = null;
		// end the link properties.
		public ArrayList<BoardVO> boardList = null;	// boards under this section.
		// Runtime states information.
		public int topics = 0;
		public int replies = 0;
		public int visits = 0;
		public String imageTopics = "0";
		public String rewardTopics = "0";
		public String digestTopics = "0";
		/**
		 * Volatile so that a string written by one thread is seen by others reading the shared
		 * cached section without locking.
		 */
		public volatile String recent_topics = null;
		public volatile String hot_topics = null;
		public volatile String rank_topics = null;
		public volatile String digest_topics = null;
		public volatile String hot_cats = null;
		public SectionVO() {
		}
	}
}

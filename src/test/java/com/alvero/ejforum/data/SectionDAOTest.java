/*
 * Exercises SectionDAO against the test database together with CacheManager's section cache:
 * adding, editing and deleting sections, moderator changes with their action log, reordering
 * sections and boards, and the full section tree that getAllSections builds with board categories,
 * group defaults and post statistics. setUp creates one board so at least one section exists
 * before any test reads the last cached section. The cache is shared by all tests; the test that
 * empties it reloads it in a finally block so later tests still see the sections.
 */
package com.alvero.ejforum.data;

import static com.alvero.ejforum.ForumTestSupport.newBoard;
import static com.alvero.ejforum.ForumTestSupport.newUser;
import static com.alvero.ejforum.ForumTestSupport.query;
import static com.alvero.ejforum.ForumTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvero.ejforum.ForumTestSupport;
import com.alvero.ejforum.common.CacheManager;
import com.alvero.ejforum.data.BoardDAO.BoardVO;
import com.alvero.ejforum.data.SectionDAO.SectionVO;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * SectionDAO on the test database, with the sections cache of CacheManager.
 */
public class SectionDAOTest {
	private static SectionDAO dao;
	private static CacheManager cache;

	@BeforeClass
	public static void setUp() throws Exception {
		ForumTestSupport.setUp();
		dao = SectionDAO.getInstance();
		cache = CacheManager.getInstance();
		// Guarantees a non-empty section list, which the first test indexes at size() - 1.
		newBoard("SecBase", null);
	}

	@Test
	public void addUpdateAndDeleteSection() throws Exception {
		ArrayList<SectionVO> sections = cache.getSections();
		// addSection is expected to number the new section one past the last cached section.
		int lastSeqno = sections.get(sections.size() - 1).seqno;
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.addParameter("sectionName", "Sec Admin");
		req.addParameter("cols", "2");
		dao.addSection(req);
		String id = query("select sectionID from ejf_section where sectionName='Sec Admin'");
		assertEquals((lastSeqno + 1) + "/2", query("select concat(seqno, '/', cols) from ejf_section where sectionID=" + id));

		// Reload so the section just added is in the cache for the update and the asserts on it.
		cache.loadSections();
		req = new MockHttpServletRequest();
		req.addParameter("sectionID", id);
		req.addParameter("sectionName", "Sec Admin 2");
		req.addParameter("cols", "3");
		req.addParameter("filter", "N", "T");
		req.addParameter("caton", "F");
		// Multi-valued checkboxes are joined after trimming, with blank values dropped: " R ", "
		// ", "H" becomes "RH", and filter "N","T" becomes "NT".
		req.addParameter("[chk]showHotlinks", " R ", " ", "H");
		req.addParameter("hotlinkRows", "5");
		req.addParameter("imageTitle", "Pic");
		dao.updateSection(req);
		// ruleon, isOnBoard and imageMode are not sent; the row is expected to hold T, F and P for
		// them.
		assertEquals("Sec Admin 2/3/NT/F/T/RH/5/F/P/Pic", query("select concat_ws('/', sectionName, cols, filter, caton, "
				+ "ruleon, showHotlinks, hotlinkRows, isOnBoard, imageMode, imageTitle) from ejf_section where sectionID=" + id));
		SectionVO sv = cache.getSection(Integer.parseInt(id));
		assertEquals("Sec Admin 2", sv.sectionName);
		assertEquals(3, sv.cols);
		assertEquals('F', sv.caton);
		assertEquals("RH", sv.showHotlinks);
		assertEquals("Pic", sv.imageTitle);

		dao.deleteSection(sv.sectionID);
		assertNull(query("select sectionID from ejf_section where sectionID=" + id));
		assertNull(cache.getSection(sv.sectionID));
	}

	@Test
	public void addSectionAfterTheLastCachedSectionIsDeleted() throws Exception {
		// Iterates over a copy because deleting may change the cached list while it is being
		// walked.
		for (SectionVO s : new ArrayList<SectionVO>(cache.getSections()))
			cache.deleteSection(s.sectionID);
		try {
			MockHttpServletRequest req = new MockHttpServletRequest();
			req.addParameter("sectionName", "Sec First");
			dao.addSection(req);
			// With no cached section left there is no last seqno, and the new section is expected
			// to start at 1.
			assertEquals("1", query("select seqno from ejf_section where sectionName='Sec First'"));
		} finally {
			// Reloading from the database restores the cache the other tests depend on.
			cache.loadSections();
		}
	}

	@Test
	public void modifyModeratorRefusesUnknownNamesAndLogs() throws Exception {
		int boardID = newBoard("SecMod", null);
		int sectionID = cache.getBoard(boardID).sectionID;
		newUser("secmod1", "pw", null, 0);
		newUser("secmod2", "pw", null, 0);
		MockHttpServletRequest req = new MockHttpServletRequest();
		// One unknown name refuses the whole change and leaves moderator NULL.
		assertEquals("用户名不存在：nobody", dao.modifyModerator(req, sectionID, "secmod1,nobody"));
		assertNull(query("select moderator from ejf_section where sectionID=" + sectionID));

		// The moderator string is stored exactly as given, including the empty item and the space,
		// while the cached moderator list is searched with commas around each name.
		assertEquals("OK", dao.modifyModerator(req, sectionID, "secmod1,, secmod2"));
		assertEquals("secmod1,, secmod2", query("select moderator from ejf_section where sectionID=" + sectionID));
		assertEquals("secmod1,, secmod2", cache.getSection(sectionID).moderator);
		assertTrue(cache.getModerators().contains(",secmod1,"));
		// The change is logged with logType A and the section ID as remark.
		assertEquals("A/修改分区版主", query("select concat(logType, '/', action) from ejf_action_log where remark='"
				+ sectionID + "'"));
	}

	@Test
	public void modifySeqnoOfSectionsAndBoards() throws Exception {
		int boardID = newBoard("SecSeq", null);
		int sectionID = cache.getBoard(boardID).sectionID;
		MockHttpServletRequest req = new MockHttpServletRequest();
		// Prefix "s" marks a section ID and "f" a board ID, paired with seqno by position; the "x"
		// entry is expected to be ignored, so the board keeps 8 rather than 9.
		req.addParameter("id", "s" + sectionID, "f" + boardID, "x" + boardID);
		req.addParameter("seqno", "7", "8", "9");
		dao.modifySeqno(req);
		assertEquals("7", query("select seqno from ejf_section where sectionID=" + sectionID));
		assertEquals("8", query("select seqno from ejf_board where boardID=" + boardID));
	}

	@Test
	public void getAllSectionsWithBoardsCategoriesAndStatistics() throws Exception {
		int boardID = newBoard("SecAll", null);
		// A second board in the same section with allowGroups A1 and a name containing &nbsp;, and
		// with no topics.
		int closedID = sql("insert into ejf_board (sectionID, boardName, allowGroups) select sectionID, 'Sec&nbsp;Closed', "
				+ "'A1' from ejf_board where boardID=" + boardID);
		// The empty item between the commas must be skipped, and only the first underscore splits
		// ID from name, so "2_Talk_x" gives category 2 named "Talk_x".
		sql("update ejf_board set cats='1_News,,2_Talk_x' where boardID=" + boardID);
		String topic = "insert into ejf_topic (sectionID, boardID, userID, nickname, title, replies, state) select "
				+ "sectionID, boardID, 'secu', 'Sec U', ";
		sql(topic + "'First', 3, 'N' from ejf_board where boardID=" + boardID);
		int last = sql(topic + "'Last', 0, 'N' from ejf_board where boardID=" + boardID);
		// A removed topic whose 9 replies must count nowhere.
		sql(topic + "'Removed', 9, 'R' from ejf_board where boardID=" + boardID);
		sql("insert into ejf_reply (topicID, userID, content) values (" + last + ", 'secu', 'r')");

		StringBuilder allGroups = new StringBuilder();
		for (GroupDAO.GroupVO group : cache.getGroups())
			allGroups.append(group.groupID);
		BoardVO board = null;
		BoardVO closed = null;
		for (SectionVO sv : dao.getAllSections()) {
			for (BoardVO b : sv.boardList) {
				if (b.boardID == boardID)
					board = b;
				else if (b.boardID == closedID)
					closed = b;
			}
		}
		assertEquals(board.sectionID, closed.sectionID);
		assertEquals(2, board.catList.size());
		assertEquals(1, board.catList.get(0).catID);
		assertEquals("News", board.catList.get(0).catName);
		assertEquals("Talk_x", board.getCatVO(2).catName);
		// A board with no allowGroups of its own is expected to report every cached group's ID
		// concatenated.
		assertEquals(allGroups.toString(), board.allowGroups);
		assertEquals("A1", closed.allowGroups);
		assertEquals("SecClosed", closed.plainName);
		assertEquals(2, board.topics);
		// posts come from the topics' replies column: 2 live topics + 3 + 0 = 5; todayPosts
		// instead counts rows created today: 2 topics + 1 reply row = 3.
		assertEquals(5, board.posts);
		assertEquals(3, board.todayPosts);
		assertEquals(String.valueOf(last), board.lastTopicID);
		assertEquals("Last", board.lastTopicTitle);
		assertEquals("secu", board.lastTopicUser);
		assertEquals(0, closed.topics);
		assertNull(closed.lastTopicID);
	}
}

/*
 * Exercises BoardDAO's board administration against the test database and checks that each change
 * also reaches the BoardVO objects cached by CacheManager. Each test creates its own boards
 * through ForumTestSupport.newBoard and fetches them with cache.getBoard, so later asserts on
 * fields read the same instances the DAO updates. The topic helper and updateRequest supply the
 * rows and the form parameters those DAO methods read. The database and the cache persist across
 * test methods, so every board and topic title here is distinct.
 */
package com.alvero.ejforum.data;

import static com.alvero.ejforum.ForumTestSupport.newBoard;
import static com.alvero.ejforum.ForumTestSupport.newUser;
import static com.alvero.ejforum.ForumTestSupport.query;
import static com.alvero.ejforum.ForumTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.alvero.ejforum.ForumTestSupport;
import com.alvero.ejforum.common.CacheManager;
import com.alvero.ejforum.data.BoardDAO.BoardVO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * BoardDAO on the test database, with the boards cache of CacheManager.
 */
public class BoardDAOTest {
	private static BoardDAO dao;
	private static CacheManager cache;

	@BeforeClass
	public static void setUp() throws Exception {
		// Called first in every test class of this package, ahead of any DAO or cache use.
		ForumTestSupport.setUp();
		dao = BoardDAO.getInstance();
		cache = CacheManager.getInstance();
	}

	/**
	 * Inserts a topic by user 'brdu' with sectionID and boardID copied from the board row, and
	 * returns what sql gives back for the insert, used by the tests as the new topicID; the title
	 * goes inside a quoted SQL literal, so it must contain no quote.
	 */
	private static int topic(int boardID, String title) throws Exception {
		return sql("insert into ejf_topic (sectionID, boardID, userID, title) select sectionID, boardID, 'brdu', '"
				+ title + "' from ejf_board where boardID=" + boardID);
	}

	/**
	 * Builds the board edit form: oldSectionID is the board's current section and sectionID the
	 * target, so passing another section turns the update into a move; the tests expect
	 * allowGroups "1" and " A" stored as "1A", and visitGroups "1" with uploadGroups "1","2"
	 * stored as acl "A_1,K_12,".
	 */
	private static MockHttpServletRequest updateRequest(BoardVO board, int sectionID) {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.addParameter("oldSectionID", String.valueOf(board.sectionID));
		req.addParameter("sectionID", String.valueOf(sectionID));
		req.addParameter("boardID", String.valueOf(board.boardID));
		req.addParameter("boardName", "Brd New");
		req.addParameter("isImageOK", "F");
		req.addParameter("isMediaOK", "T");
		req.addParameter("isGuestPostOK", "F");
		req.addParameter("state", "N");
		req.addParameter("allowGroups", "1", " A");
		req.addParameter("visitGroups", "1");
		req.addParameter("uploadGroups", "1", "2");
		return req;
	}

	@Test
	public void addUpdateAndDeleteBoard() throws Exception {
		BoardVO base = cache.getBoard(newBoard("BrdBase", null));
		// Gives the base board seqno 4 and reloads the cached sections, so addBoard is expected to
		// place the new board in the same section at seqno 5.
		sql("update ejf_board set seqno=4 where boardID=" + base.boardID);
		cache.loadSections();
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.addParameter("sectionID", String.valueOf(base.sectionID));
		req.addParameter("boardName", "Brd Added");
		dao.addBoard(req);
		String id = query("select boardID from ejf_board where boardName='Brd Added'");
		assertEquals(base.sectionID + "/5", query("select concat(sectionID, '/', seqno) from ejf_board where boardID=" + id));

		// Reload so the board just added by SQL is present in the cache before getBoard.
		cache.loadSections();
		BoardVO board = cache.getBoard(Integer.parseInt(id));
		dao.updateBoard(updateRequest(board, board.sectionID));
		assertEquals("Brd New/F/T/1A/A_1,K_12,", query("select concat_ws('/', boardName, isImageOK, isMediaOK, "
				+ "allowGroups, acl) from ejf_board where boardID=" + id));
		// The update must change the cached instance in place; a replaced object would leave
		// callers holding stale fields.
		assertSame(board, cache.getBoard(board.boardID));
		assertEquals("Brd New", board.boardName);
		assertEquals('T', board.isMediaOK);
		assertEquals("1A", board.allowGroups);
		assertEquals("A_1,K_12,", board.acl);

		topic(board.boardID, "Brd Gone");
		// The trash row is keyed only by the board ID; the count below checks rows by boardID, so
		// the topicID value does not matter.
		sql("insert into ejf_trash (boardID, topicID) values (" + id + ", 1)");
		dao.deleteBoard(String.valueOf(board.sectionID), id);
		// Sums the remaining board, topic and trash rows for the ID; "0" means deleteBoard removed
		// all three kinds.
		assertEquals("0", query("select (select count(*) from ejf_board where boardID=" + id + ") + (select count(*) "
				+ "from ejf_topic where boardID=" + id + ") + (select count(*) from ejf_trash where boardID=" + id + ")"));
		assertNull(cache.getBoard(board.boardID));
	}

	@Test
	public void updateBoardIntoAnotherSectionMovesTopics() throws Exception {
		BoardVO board = cache.getBoard(newBoard("BrdMove", null));
		int otherSection = cache.getBoard(newBoard("BrdOther", null)).sectionID;
		int topicID = topic(board.boardID, "Brd Moved");
		// Moving to another section must also rewrite sectionID on the board's topics and on the
		// cached board.
		dao.updateBoard(updateRequest(board, otherSection));
		assertEquals(String.valueOf(otherSection), query("select sectionID from ejf_topic where topicID=" + topicID));
		assertEquals(otherSection, cache.getBoard(board.boardID).sectionID);
		assertEquals("Brd New", cache.getBoard(board.boardID).boardName);
	}

	@Test
	public void copyBoardInfoAndModifyModerator() throws Exception {
		int sourceID = newBoard("BrdCopy", "12");
		BoardVO target = cache.getBoard(newBoard("BrdCopied", null));
		BoardVO source = cache.getBoard(sourceID);
		// Set only on the cached source, never in the database, so the asserted target row proves
		// copyBoardInfo reads its values from the cache; allowGroups "12" comes from newBoard's
		// second argument.
		source.viewStyle = "flat";
		source.acl = "F_1,";
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.addParameter("sectionID", String.valueOf(source.sectionID));
		req.addParameter("boardID", String.valueOf(source.boardID));
		// Targets are given as "sectionID_boardID".
		req.addParameter("targetBoards", target.sectionID + "_" + target.boardID);
		dao.copyBoardInfo(req);
		assertEquals("flat/12/F_1,", query("select concat_ws('/', viewStyle, allowGroups, acl) from ejf_board where boardID="
				+ target.boardID));

		newUser("brdmod", "pw", null, 0);
		String sid = String.valueOf(target.sectionID);
		String bid = String.valueOf(target.boardID);
		// Every name is checked before writing: one unknown name returns the message naming it and
		// leaves moderator NULL.
		assertEquals("用户名不存在：nobody", dao.modifyModerator(sid, bid, "brdmod,nobody"));
		assertNull(query("select moderator from ejf_board where boardID=" + bid));
		assertEquals("OK", dao.modifyModerator(sid, bid, "brdmod"));
		assertEquals("brdmod", query("select moderator from ejf_board where boardID=" + bid));
		assertEquals("brdmod", cache.getBoard(target.boardID).moderator);
	}

	@Test
	public void mergeBoardsMovesTargetIntoSource() throws Exception {
		int sourceID = newBoard("BrdSource", null);
		BoardVO target = cache.getBoard(newBoard("BrdTarget", null));
		BoardVO source = cache.getBoard(sourceID);
		topic(source.boardID, "Brd Kept");
		int moved = topic(target.boardID, "Brd Merged");
		sql("insert into ejf_trash (boardID, topicID) values (" + target.boardID + ", " + moved + ")");
		// First argument is the board that disappears, second the one that keeps all topics and
		// trash rows.
		dao.mergeBoards(String.valueOf(target.boardID), String.valueOf(source.boardID));
		assertEquals(source.sectionID + "/" + source.boardID, query("select concat(sectionID, '/', boardID) from ejf_topic "
				+ "where topicID=" + moved));
		assertEquals(String.valueOf(source.boardID), query("select boardID from ejf_trash where topicID=" + moved));
		assertNull(query("select boardID from ejf_board where boardID=" + target.boardID));
		assertNull(cache.getBoard(target.boardID));
		// The cached source board is recounted: its own topic plus the merged one, with the merged
		// topic as newest.
		assertEquals(2, source.topics);
		assertEquals("Brd Merged", source.lastTopicTitle);
	}

	@Test
	public void statBoardInfoCountsRepliesAndKeepsNewestLastTopic() throws Exception {
		BoardVO board = cache.getBoard(newBoard("BrdStat", null));
		int first = topic(board.boardID, "Brd First");
		// A wrong replies count of 9 against 2 real reply rows; statBoardInfo must recount it from
		// ejf_reply to 2.
		sql("update ejf_topic set replies=9 where topicID=" + first);
		sql("insert into ejf_reply (topicID, content) values (" + first + ", 'a'), (" + first + ", 'b')");
		dao.statBoardInfo();
		assertEquals("2", query("select replies from ejf_topic where topicID=" + first));
		assertEquals(1, board.topics);
		// posts = 1 topic + 2 replies = 3; everything was created today, so todayPosts is also 3.
		assertEquals(3, board.posts);
		assertEquals(3, board.todayPosts);
		assertEquals("Brd First", board.lastTopicTitle);

		int old = topic(board.boardID, "Brd Old");
		// A topic with a past createTime adds to topics but must not become the last topic.
		sql("update ejf_topic set createTime='2001-01-01 00:00:00' where topicID=" + old);
		dao.statBoardInfo();
		assertEquals(2, board.topics);
		assertEquals(String.valueOf(first), board.lastTopicID);

		int removed = topic(board.boardID, "Brd Removed");
		// A removed topic with a far-future createTime, also planted as the cached lastTopicID;
		// the recount must not keep it, and the test expects the old topic's ID to come out
		// instead.
		sql("update ejf_topic set state='R', createTime='2099-01-01 00:00:00' where topicID=" + removed);
		board.lastTopicID = String.valueOf(removed);
		dao.statBoardInfo();
		assertEquals(String.valueOf(old), board.lastTopicID);
	}
}

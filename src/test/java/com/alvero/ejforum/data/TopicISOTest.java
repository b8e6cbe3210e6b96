/*
 * Seeds two boards, three topics, two replies and one removed topic in the test database, builds
 * the search index once, then checks the indexer run as a separate process, each search filter,
 * masking of hidden topics, paging and keyword parse errors. The static IDs filled by setUp are
 * shared by every test, and queries run only after rebuildIndex has seen the index switch. Hits
 * are compared as sorted "topicID:lastPostUser" strings, where a topic hit carries 0 and a reply
 * hit carries the reply ID.
 */
package com.alvero.ejforum.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvero.ejforum.ForumTestSupport;
import com.alvero.ejforum.common.AppException;
import com.alvero.ejforum.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The topic index: TopicIndexer as the child process, the background build of TopicISO and its
 * searches over the topics and replies in MariaDB.
 */
public class TopicISOTest {
	/**
	 * open and closed are board IDs, t1 to t3 topic IDs, and r1 the ID of the reply to t2; the
	 * reply to t3 is r1 + 1.
	 */
	private static int open, closed, t1, t2, t3, r1;
	private static String closedSection;

	@BeforeClass
	public static void setUp() throws Exception {
		ForumTestSupport.setUp();
		open = ForumTestSupport.newBoard("Iso open", null);
		// The second argument makes this board one a guest may not read: hiddenBoardsAndPaging
		// gets its topic masked as a guest and in full as group A.
		closed = ForumTestSupport.newBoard("Iso closed", "A");
		// Kept for the "s" + sectionID filter, which selects by section rather than by board.
		closedSection = ForumTestSupport.query("select sectionID from ejf_board where boardID=" + closed);
		// t1 is the only topic with catID 1, and the title search for zqcat finds only t1, so the
		// category name is searched with the title.
		ForumTestSupport.sql("update ejf_board set isCatOK='T', cats='1_Zqcat' where boardID=" + open);
		// Shared prefix; each statement below appends catID, userID, nickname, title, content,
		// specType, reward and attachIcon, then the board to copy sectionID and boardID from.
		String ins = "insert into ejf_topic (sectionID, boardID, catID, userID, nickname, title, content, specType, reward, attachIcon) select sectionID, boardID, ";
		// Each topic differs in a filtered column: t1 has type V and attach I, t2 a reward of 5
		// and attach A, t3 type V on the closed board.
		t1 = ForumTestSupport.sql(ins + "1, 'isouser1', 'Isonick', 'zqfoo alpha', 'zqone', 'V', 0, 'I' from ejf_board where boardID=" + open);
		t2 = ForumTestSupport.sql(ins + "0, 'isouser2', null, 'zqfoo beta', 'zqtwo', 'N', 5, 'A' from ejf_board where boardID=" + open);
		t3 = ForumTestSupport.sql(ins + "0, 'isouser1', null, 'zqfoo gamma', 'zqthree', 'V', 0, null from ejf_board where boardID=" + closed);
		// The assertions read t2:r1 and t3:(r1 + 1), so the value returned here is the ID of the
		// second insert and subtracting 1 gives the reply to t2.
		r1 = ForumTestSupport.sql("insert into ejf_reply (topicID, userID, content) values (" + t2 + ", 'isouser3', 'zqreply')",
				"insert into ejf_reply (topicID, userID, content) values (" + t3 + ", 'isouser3', 'zqvotereply')") - 1;
		// A topic in state R; it is absent from every zqfoo result below, so the search leaves
		// removed topics out.
		ForumTestSupport.sql("insert into ejf_topic (sectionID, boardID, title, content, state) select sectionID, boardID, 'zqfoo removed', 'x', 'R' from ejf_board where boardID=" + open);
		rebuildIndex();
	}

	/**
	 * Waits for any index build under way, then starts one and waits for it to switch ejf.idx.
	 */
	public static void rebuildIndex() throws Exception {
		// Every 100 ms, scans the stack of each live thread for the IndexTask run frame, with no
		// time limit, so a build already under way ends before ejf.idx is read.
		while (Thread.getAllStackTraces().values().stream()
				.anyMatch(s -> java.util.Arrays.toString(s).contains("TopicISO$IndexTask.run")))
			Thread.sleep(100);
		String idx = ForumTestSupport.webRoot + "WEB-INF/data/ejf.idx";
		// ejf.idx changes when a build switches the index, so its content before the start tells
		// when the new build is done.
		String before = AppUtils.getStringFromFile(idx);
		TopicISO.getInstance().buildTopicsIndex();
		// At most 600 polls of 100 ms, about one minute.
		for (int i = 0; i < 600 && AppUtils.getStringFromFile(idx).equals(before); i++)
			Thread.sleep(100);
		assertNotEquals(before, AppUtils.getStringFromFile(idx));
	}

	/**
	 * Page 1 with 20 rows holds all five hits; the second keyword is empty. res[1] is null when
	 * nothing matches, as the no-hit query below shows, so an empty list is returned then.
	 */
	@SuppressWarnings("unchecked")
	private static ArrayList<TopicDAO.TopicInfo> find(String content, String field, String userID, String scope,
			String[] attach, String board, UserDAO.UserInfo user) throws Exception {
		Object[] res = TopicISO.getInstance().queryTopics(new String[] {content, ""}, field, userID, scope, attach,
				board, user, 1, 20);
		return res[1] == null ? new ArrayList<TopicDAO.TopicInfo>() : (ArrayList<TopicDAO.TopicInfo>) res[1];
	}

	/**
	 * The TreeSet drops duplicates and sorts the strings as text, and the expected lists below are
	 * written in that order.
	 */
	private static String ids(ArrayList<TopicDAO.TopicInfo> topics) {
		TreeSet<String> ids = new TreeSet<String>();
		for (TopicDAO.TopicInfo t : topics)
			ids.add(t.topicID + ":" + t.lastPostUser);
		return ids.toString();
	}

	@Test
	public void indexerCommandLinePrintsZeroAndWritesIndex() throws Exception {
		String web = ForumTestSupport.webRoot;
		// Runs the indexer in its own JVM on the webapp's classes and libraries, with the web root
		// and 1 as arguments; redirectErrorStream puts any stack trace into the output read below.
		Process p = new ProcessBuilder("java", "-cp", web + "WEB-INF/classes" + File.pathSeparator + web + "WEB-INF/lib/*",
				"com.alvero.ejforum.data.TopicIndexer", web, "1").redirectErrorStream(true).start();
		// A successful run prints exactly 0 and leaves segments.gen in the idx_1 folder under
		// WEB-INF/data.
		assertEquals("0", new String(p.getInputStream().readAllBytes(), "UTF-8"));
		assertTrue(new File(web + "WEB-INF/data/idx_1/segments.gen").isFile());
		// A web root that does not exist makes the indexer print an exception instead.
		p = new ProcessBuilder("java", "-cp", web + "WEB-INF/classes" + File.pathSeparator + web + "WEB-INF/lib/*",
				"com.alvero.ejforum.data.TopicIndexer", web + "missing/", "1").redirectErrorStream(true).start();
		assertTrue(new String(p.getInputStream().readAllBytes(), "UTF-8").contains("Exception"));
	}

	@Test
	public void searchFindsTopicsAndRepliesWithEachFilter() throws Exception {
		// zqfoo appears only in topic titles, yet both replies are hit too, so a content search
		// also matches each reply through its topic's title.
		assertEquals("[" + t1 + ":0, " + t2 + ":0, " + t2 + ":" + r1 + ", " + t3 + ":0, " + t3 + ":" + (r1 + 1) + "]",
				ids(find("zqfoo", "content", null, null, null, null, null)));
		assertEquals("[" + t1 + ":0]", ids(find("zqcat", "title", null, null, null, null, null)));
		// An empty keyword with a user filter returns only the topics started by isouser1, not the
		// replies by isouser3.
		assertEquals("[" + t1 + ":0, " + t3 + ":0]", ids(find("", "content", "isouser1", null, null, null, null)));
		// The user filter also matches t1's nickname Isonick, whatever the case.
		assertEquals("[" + t1 + ":0]", ids(find("", "content", "isonick", null, null, null, null)));
		// Scope V keeps t1 and t3, the type V topics, and the reply under t3.
		assertEquals("[" + t1 + ":0, " + t3 + ":0, " + t3 + ":" + (r1 + 1) + "]", ids(find("zqfoo", "content", null, "V", null, null, null)));
		// Scope R keeps only t2, the topic with a reward, and its reply.
		assertEquals("[" + t2 + ":0, " + t2 + ":" + r1 + "]", ids(find("zqfoo", "content", null, "R", null, null, null)));
		assertEquals("[" + t1 + ":0]", ids(find("zqfoo", "content", null, null, new String[] {"I"}, null, null)));
		// The attach filter T returns t2, stored with attachIcon A, and its reply.
		assertEquals("[" + t2 + ":0, " + t2 + ":" + r1 + "]", ids(find("zqfoo", "content", null, null, new String[] {"T"}, null, null)));
		assertEquals("[" + t1 + ":0, " + t2 + ":0, " + t2 + ":" + r1 + "]", ids(find("zqfoo", "content", null, null, null, String.valueOf(open), null)));
		// s plus the closed board's sectionID returns only the closed board's entries.
		assertEquals("[" + t3 + ":0, " + t3 + ":" + (r1 + 1) + "]", ids(find("zqfoo", "content", null, null, null, "s" + closedSection, null)));
		// zqfo counts all five entries, so the count matches word prefixes; zq+foo counts none.
		assertEquals(5, TopicISO.getInstance().getTopicCount("zqfo"));
		assertEquals(0, TopicISO.getInstance().getTopicCount("zq+foo"));
	}

	@Test
	public void hiddenBoardsAndPaging() throws Exception {
		// A guest who finds the closed board's topic gets a row with a fixed no-permission title
		// and an empty userID.
		ArrayList<TopicDAO.TopicInfo> guest = find("zqthree", "content", null, null, null, null, null);
		assertEquals("您无权访问此主题", guest.get(0).title);
		assertEquals("", guest.get(0).userID);
		UserDAO.UserInfo admin = new UserDAO.UserInfo();
		admin.groupID = 'A';
		assertEquals("zqfoo gamma", find("zqthree", "content", null, null, null, null, admin).get(0).title);
		// Page 2 at 2 rows per page of the five zqfoo hits still holds two rows, and page[0] is
		// set.
		Object[] page = TopicISO.getInstance().queryTopics(new String[] {"zqfoo"}, "content", null, null, null, null, null, 2, 2);
		assertNotNull(page[0]);
		assertEquals(2, ((ArrayList<?>) page[1]).size());
		// No hit gives a null list, not an empty one.
		assertNull(TopicISO.getInstance().queryTopics(new String[] {"zqnothing"}, "content", null, null, null, null, null, 1, 2)[1]);
		try {
			// An unbalanced parenthesis can't be parsed and raises AppException with a fixed
			// message prefix.
			find("zq(", "content", null, null, null, null, null);
			throw new AssertionError("no parse error");
		} catch (AppException e) {
			assertTrue(e.getMessage().startsWith("关键字中包含非法字符"));
		}
	}
}

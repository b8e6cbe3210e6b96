package com.alvero.ejforum.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvero.ejforum.ForumTestSupport;
import com.alvero.ejforum.data.BoardDAO;
import com.alvero.ejforum.data.SectionDAO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cache of sections, boards and groups from MariaDB, and the link lists built from the topics.
 */
public class CacheManagerTest {
	private static int board, section, recent, hot, rank, digest;
	private static CacheManager cache = CacheManager.getInstance();

	@BeforeClass
	public static void setUp() throws Exception {
		ForumTestSupport.setUp();
		board = ForumTestSupport.newBoard("Cache board", null);
		section = Integer.parseInt(ForumTestSupport.query("select sectionID from ejf_board where boardID=" + board));
		ForumTestSupport.sql("update ejf_section set moderator='zqa,zqb', showHotlinks='N' where sectionID=" + section,
				"update ejf_board set moderator='zqb,zqc', isCatOK='T', cats='1_Zqnews,2_Zqtalk' where boardID=" + board);
		String ins = "insert into ejf_topic (sectionID, boardID, title, catID, replies, visits, isDigest) select sectionID, boardID, ";
		recent = ForumTestSupport.sql(ins + "'Zq <recent>', 1, 0, 0, 'F' from ejf_board where boardID=" + board);
		hot = ForumTestSupport.sql(ins + "'Zq hot', 1, 50, 0, 'F' from ejf_board where boardID=" + board);
		rank = ForumTestSupport.sql(ins + "'Zq rank', 2, 0, 100, 'F' from ejf_board where boardID=" + board);
		digest = ForumTestSupport.sql(ins + "'Zq digest', 0, 0, 0, 'T' from ejf_board where boardID=" + board);
		cache.loadSections();
	}

	private static String item(int topicID, String title) {
		return "<LI class=\"item\">\n<A href=\"./topic-" + topicID + ".html\" target=_blank>" + title + "</A></LI>\n";
	}

	@Test
	public void sectionsBoardsGroupsAndModeratorsFromTheDatabase() throws Exception {
		SectionDAO.SectionVO s = cache.getSection(section);
		assertEquals("S Cache board", s.sectionName);
		BoardDAO.BoardVO b = cache.getBoard(board);
		assertEquals(b, s.boardList.get(0));
		assertEquals("123AGMS", b.allowGroups);
		assertEquals("Zqtalk", b.getCatVO(2).catName);
		assertEquals(4, b.topics);
		assertTrue(cache.getModerators().contains(",zqa,zqb,zqc,"));
		assertEquals("管理员", cache.getGroup('A').groupName);
		assertNull(cache.getGroup('Z'));
		assertEquals('1', cache.getGroup(99).groupID);
		assertEquals('2', cache.getGroup(100).groupID);
		assertEquals('3', cache.getGroup(1000).groupID);
	}

	@Test
	public void linkListsOfTheForumAndOfASection() throws Exception {
		assertTrue(cache.getRecentTopics(null, 500).contains(item(recent, "Zq &lt;recent&gt;")));
		assertTrue(cache.getHotTopics(null, 500).contains(item(hot, "Zq hot")));
		assertTrue(cache.getRankTopics(null, 500).contains(item(rank, "Zq rank")));
		assertTrue(cache.getDigestTopics(null, 500).contains(item(digest, "Zq digest")));
		assertTrue(cache.getHotCats(null, 500).contains("?cid=1\" target=_blank>S Cache board_Cache board_Zqnews</A>"));
		SectionDAO.SectionVO s = cache.getSection(section);
		assertEquals(4, cache.getRecentTopics(s, 10).split("<LI").length - 1);
		assertEquals("<UL class='items'>" + item(hot, "Zq hot") + "</UL>", cache.getHotTopics(s, 10));
		assertEquals("<UL class='items'>" + item(rank, "Zq rank") + "</UL>", cache.getRankTopics(s, 10));
		assertEquals("<UL class='items'>" + item(digest, "Zq digest") + "</UL>", cache.getDigestTopics(s, 10));
		assertEquals("<UL class='items'><LI class=\"item\">\n<A href=\"./forum-" + board + ".html?cid=1\" target=_blank>Cache board_Zqnews</A></LI>\n"
				+ "<LI class=\"item\">\n<A href=\"./forum-" + board + ".html?cid=2\" target=_blank>Cache board_Zqtalk</A></LI>\n</UL>",
				cache.getHotCats(s, 10));
		cache.loadSpecTopics("hot");
		cache.loadSpecTopics("rank");
		cache.loadSpecTopics("recent");
		assertNull(s.hot_topics);
		assertTrue(s.recent_topics.contains("Zq rank"));
		assertTrue(cache.getHotTopics(null, 500).contains("Zq hot"));
		cache.loadSpecTopics("cat");
		assertTrue(cache.isNewHotCats());
		assertTrue(!cache.isNewHotCats());
	}

	@Test
	public void resetsAndUserPosts() throws Exception {
		cache.loadSections();
		BoardDAO.BoardVO b = cache.getBoard(board);
		assertEquals(4, b.todayPosts);
		b.listTopics = 3;
		b.catList.get(0).listTopics = 2;
		b.topicList = new java.util.ArrayList<>();
		cache.resetBoardTodayPosts();
		cache.resetBoardListTopics();
		cache.resetBoardTopicList();
		assertEquals(0, b.todayPosts);
		assertEquals(0, b.catList.get(0).listTopics);
		assertEquals(0, b.listTopics);
		assertNull(b.topicList);
		cache.increaseUserPosts("zquser");
		cache.increaseUserPosts("zquser");
		assertEquals(2, cache.getUserPosts("zquser"));
		cache.clearUserPosts();
		assertEquals(0, cache.getUserPosts("zquser"));
	}
}

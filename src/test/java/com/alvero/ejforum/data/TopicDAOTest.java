/*
 * Runs TopicDAO against MariaDB with mock requests shaped like the forum's forms: posting with
 * censoring, markup filtering, attachments and polls, refused posts, board and special lists with
 * their paging, moderation with logs and short messages, reply statistics, visits and diggs, and
 * the scheduled and admin jobs. The helpers create a database user plus a matching in-memory
 * UserInfo of group '1', a cached board, raw topic rows with extra columns, and moderation
 * requests that carry the operator in the session. All tests share one database and cache, so each
 * works on boards and users of its own.
 */
package com.alvero.ejforum.data;

import static com.alvero.ejforum.ForumTestSupport.multipart;
import static com.alvero.ejforum.ForumTestSupport.query;
import static com.alvero.ejforum.ForumTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvero.ejforum.ForumTestSupport;
import com.alvero.ejforum.common.CacheManager;
import com.alvero.ejforum.common.ForumSetting;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * TopicDAO's operations against MariaDB, with requests as the forum pages send them.
 */
public class TopicDAOTest {
	private static TopicDAO dao;
	/**
	 * Group '1' from the cache, passed as the poster's group to createTopic and updateTopic.
	 */
	private static GroupDAO.GroupVO members;

	@BeforeClass
	public static void setUp() throws Exception {
		ForumTestSupport.setUp();
		dao = TopicDAO.getInstance();
		members = CacheManager.getInstance().getGroup('1');
	}

	/**
	 * Creates the user row and returns a separate in-memory UserInfo; its nickname and group are
	 * set here, not read from the database.
	 */
	private static UserDAO.UserInfo user(String userID) throws Exception {
		ForumTestSupport.newUser(userID, "pw", null, 0);
		UserDAO.UserInfo user = new UserDAO.UserInfo();
		user.userID = userID;
		user.nickname = "Nick " + userID;
		user.groupID = '1';
		return user;
	}

	private static BoardDAO.BoardVO board(String name) throws Exception {
		return CacheManager.getInstance().getBoard(ForumTestSupport.newBoard(name, null));
	}

	/**
	 * extraCols and extraValues must both start with a comma and line up one to one, e.g. ",
	 * catID" with ", 1"; the content is always "text of " plus the title.
	 */
	private static int topic(BoardDAO.BoardVO board, String userID, String title, String extraCols, String extraValues)
			throws Exception {
		return sql("insert into ejf_topic (sectionID, boardID, userID, nickname, title, content" + extraCols
				+ ") values (" + board.sectionID + ", " + board.boardID + ", '" + userID + "', 'N', '" + title
				+ "', 'text of " + title + "'" + extraValues + ")");
	}

	/**
	 * Moderation actions read the operator from the session attribute "userinfo" and the topics
	 * from repeated topicID parameters.
	 */
	private static MockHttpServletRequest moderate(UserDAO.UserInfo operator, int... topicIDs) {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/moderate.jsp");
		for (int id : topicIDs)
			req.addParameter("topicID", String.valueOf(id));
		req.getSession().setAttribute("userinfo", operator);
		return req;
	}

	@Test
	public void createReadAndUpdateTopic() throws Exception {
		BoardDAO.BoardVO board = board("Posting");
		UserDAO.UserInfo poster = user("poster");
		// The censor rule is restored in the finally block and the saved setting file deleted, so
		// later tests post without censoring.
		ForumSetting.getInstance().setOptions(ForumSetting.CENSOR, "darn=d**n");
		try {
			MockHttpServletRequest req = multipart("notes.txt", "attached".getBytes(StandardCharsets.UTF_8),
					"subject", "Hello darn <b>", "content", "See <a href=\"ref\">ref</a><script>x()</script>",
					"voteoptions", "Yes\nNo", "attachtitle_1", "Notes");
			assertEquals("OK", dao.createTopic(req, poster, board, null, members));
		} finally {
			ForumSetting.getInstance().setOptions(ForumSetting.CENSOR, "");
			new File(ForumTestSupport.webRoot + "WEB-INF/conf/setting.xml").delete();
		}
		int topicID = Integer.parseInt(query("select max(topicID) from ejf_topic where userID='poster'"));
		// The censor rule replaces "darn" and the title is HTML-escaped.
		assertEquals("Hello d**n &lt;b&gt;", query("select title from ejf_topic where topicID=" + topicID));
		// The relative link is made absolute against the request's host, and the script element is
		// dropped entirely.
		assertEquals("See <a href=\"http://localhost/ref\">ref</a>",
				query("select content from ejf_topic where topicID=" + topicID));
		// One attachment, attach icon A and special type V, set because vote options were sent.
		assertEquals("1 A V", query("select concat(attaches, ' ', attachIcon, ' ', specType) from ejf_topic where topicID=" + topicID));
		// The poster is expected to gain 3 credits and 1 post.
		assertEquals("3 1", query("select concat(credits, ' ', posts) from ejf_user where userID='poster'"));
		assertEquals("darn=d**n", query("select trim(remark) from ejf_action_log where logType='C' and topicID='" + topicID + "'"));
		assertEquals(1, board.topics);
		String localname = query("select localname from ejf_attach where topicID=" + topicID);
		assertTrue(new File(ForumTestSupport.webRoot + "upload/" + localname).isFile());

		MockHttpServletRequest page = new MockHttpServletRequest("GET", "/topic.jsp");
		TopicDAO.TopicVO vo = dao.getTopic(page, topicID, 1, 10, null, "topic.jsp");
		assertEquals("Hello d**n &lt;b&gt;", vo.postList.get(0).title);
		assertEquals("Notes", vo.attachList.get(0).title);
		assertEquals("No", vo.pollInfo.options[1]);
		assertEquals(topicID, dao.getPostInfo(page, topicID, 0).topicID);

		MockHttpServletRequest edit = multipart(null, null, "subject", "Edited", "content", "new body",
				"voteoptions", "Yes\nNo\nMaybe", "postuser", "poster", "attachid_1",
				query("select attachID from ejf_attach where topicID=" + topicID), "serverfile_1", localname);
		assertEquals("OK", dao.updateTopic(edit, poster, String.valueOf(topicID), board, members));
		assertEquals("Edited new body poster", query("select concat(title, ' ', content, ' ', updateUser) from ejf_topic where topicID=" + topicID));
		assertEquals("3", query("select count(*) from ejf_vote where topicID=" + topicID));
		assertEquals("1", query("select count(*) from ejf_attach where topicID=" + topicID));
	}

	@Test
	public void postedMarkupKeepsItsTextButRunsNoScript() throws Exception {
		BoardDAO.BoardVO board = board("Markup");
		// Set on the cached board; media tags are converted only when the board allows them.
		board.isMediaOK = 'T';
		String content = "<img src=\"a.gif\" onerror=\"x()\"><a href=\"javascript:x()\" onclick=x()>go</a>"
				+ "[img=\"http://h/p.gif\"]The \"best\" $1 shot[/img][media=\"http://h/it's.flv\"]400,300[/media]";
		assertEquals("OK", dao.createTopic(multipart(null, null, "subject", "Markup", "content", content),
				user("marker"), board, null, members));
		// Event handlers are removed, the javascript: link becomes a plain address on the host,
		// [img] becomes an img tag with its caption quoted into alt, and the quote in the [media]
		// address is percent-encoded before it enters the script call.
		assertEquals("<img src=\"a.gif\"><a href=\"http://localhost/x()\">go</a>"
				+ "<img src=\"http://h/p.gif\" alt=\"The &quot;best&quot; $1 shot\" border=\"0\">"
				+ "<script type=text/javascript>showMedia('http://h/it%27s.flv','400','300');</script>",
				query("select content from ejf_topic where userID='marker'"));
	}

	@Test
	public void refusedPostsGiveTheirMessages() throws Exception {
		BoardDAO.BoardVO board = board("Refusals");
		assertEquals("Subject must be not empty",
				dao.createTopic(multipart(null, null, "subject", "&nbsp; ", "content", "x"), null, board, null, members));
		StringBuilder longText = new StringBuilder();
		// Builds content just over maxPostLength * 1000 characters, the limit the refusal message
		// reports as 50000.
		while (longText.length() <= ForumSetting.getInstance().maxPostLength * 1000)
			longText.append("0123456789");
		assertEquals("Content length must be less than 50000",
				dao.createTopic(multipart(null, null, "subject", "s", "content", longText.toString()), null, board, null, members));
		assertTrue(dao.createTopic(multipart("run.exe", new byte[] {1}, "subject", "s", "content", "c"), null, board, null, members)
				.startsWith("上传附件时出错：只允许上传如下扩展名的附件"));
		// None of the three refused posts may leave a row behind.
		assertEquals("0", query("select count(*) from ejf_topic where boardID=" + board.boardID));
	}

	@Test
	public void boardListsByCategoryAndKind() throws Exception {
		BoardDAO.BoardVO board = board("Lists");
		sql("update ejf_board set isCatOK='T', cats='1_One,2_Two' where boardID=" + board.boardID);
		// Reload and fetch again so the board object carries isCatOK and the categories written by
		// SQL.
		CacheManager.getInstance().loadSections();
		board = CacheManager.getInstance().getBoard(board.boardID);
		topic(board, "lister", "plain", ", catID", ", 1");
		topic(board, "lister", "digest", ", catID, isDigest", ", 2, 'T'");
		topic(board, "lister", "reward", ", reward, replies", ", 5, 20");
		topic(board, "lister", "vote", ", specType, attachIcon", ", 'V', 'I'");

		Object[] all = dao.getTopicList(board, null, "lastPostTime", null, "forum.jsp", 1, 3);
		// Four topics with page size 3 give a second page and a link to it.
		assertEquals(3, ((ArrayList<?>) all[1]).size());
		assertTrue(((String) all[0]).contains("forum.jsp?page=2"));
		// An identical second call must return the very same list object, i.e. the list is cached.
		assertSame(all[1], dao.getTopicList(board, null, "lastPostTime", null, "forum.jsp", 1, 3)[1]);
		Object[] cat = dao.getTopicList(board, board.getCatVO(2), "lastPostTime", null, "forum.jsp", 1, 10);
		assertEquals("digest", ((TopicDAO.TopicInfo) ((ArrayList<?>) cat[1]).get(0)).title);
		// Pairs of list kind and the only title expected for it: "hot" picks the topic with 20
		// replies and "pic" the one with attach icon I.
		String[][] kinds = {{"digest", "digest"}, {"hot", "reward"}, {"pic", "vote"}, {"reward", "reward"}, {"vote", "vote"}};
		for (String[] kind : kinds) {
			ArrayList<?> list = (ArrayList<?>) dao.getTopicList(board, null, "lastPostTime", kind[0], "f.jsp", 1, 10)[1];
			assertEquals(kind[0], 1, list.size());
			assertEquals(kind[1], ((TopicDAO.TopicInfo) list.get(0)).title);
		}
	}

	@Test
	public void pageLinksFollowDeletedTopics() throws Exception {
		BoardDAO.BoardVO board = board("Paged");
		int[] ids = new int[10];
		for (int i = 0; i < ids.length; i++)
			ids[i] = topic(board, "pager", "topic " + i, "", "");
		// 10 topics in pages of 4 give 3 pages; after 2 are deleted, 8 give 2, so the page links
		// must be rebuilt after deletion rather than served stale.
		assertTrue(((String) dao.getTopicList(board, null, "lastPostTime", null, "forum.jsp", 1, 4)[0]).contains("page=3"));
		assertEquals("OK", dao.deleteTopics(moderate(user("pagemod"), ids[0], ids[1])));
		assertFalse(((String) dao.getTopicList(board, null, "lastPostTime", null, "forum.jsp", 1, 4)[0]).contains("page=3"));
	}

	@Test
	public void userSpecialAndFeedLists() throws Exception {
		BoardDAO.BoardVO board = board("Specials");
		user("speaker");
		topic(board, "speaker", "first", ", isDigest", ", 'T'");
		topic(board, "speaker", "gone", ", state", ", 'R'");
		// The removed topic is left out; the third element holds the user's info.
		Object[] mine = dao.getUserTopics("speaker", true, 1, 10);
		assertEquals(1, ((ArrayList<?>) mine[1]).size());
		assertEquals("Nick speaker", ((UserDAO.UserInfo) mine[2]).nickname);
		ArrayList<?> digest = (ArrayList<?>) dao.getSpecTopics(board.sectionID, "digest", null, 1, 10)[1];
		assertEquals("first", ((TopicDAO.TopicInfo) digest.get(0)).title);
		ArrayList<TopicDAO.TopicInfo> feed = dao.getFeedTopics(String.valueOf(board.sectionID),
				String.valueOf(board.boardID), null, -1, '1', 1);
		assertEquals(1, feed.size());
		assertEquals("text of first", feed.get(0).content);
		assertTrue(feed.get(0).lastPostTime.endsWith(" GMT"));
		assertEquals("1", query("select visits from ejf_feed_stat where feedID='" + board.boardID + "'"));
	}

	@Test
	public void moderationWithLogsAndNotices() throws Exception {
		BoardDAO.BoardVO board = board("Moderated");
		BoardDAO.BoardVO other = board("Target");
		UserDAO.UserInfo admin = user("modadmin");
		user("author");
		sql("update ejf_user set credits=20, posts=3 where userID='author'");
		int a = topic(board, "author", "to delete", ", attaches", ", 1");
		int b = topic(board, "author", "to move", "", "");
		int c = topic(board, "author", "to close", "", "");

		MockHttpServletRequest req = moderate(admin, a);
		req.addParameter("sendsms", "yes");
		req.addParameter("reason", "spam");
		// Deletion only marks the topic R, costs the author 3 credits and 1 post (20/3 to 17/2),
		// records the operator in the trash, sends a short message with the reason and writes an M
		// log.
		assertEquals("OK", dao.deleteTopics(req));
		assertEquals("R", query("select state from ejf_topic where topicID=" + a));
		assertEquals("17 2", query("select concat(credits, ' ', posts) from ejf_user where userID='author'"));
		assertEquals("modadmin", query("select operator from ejf_trash where topicID=" + a));
		assertTrue(query("select message from ejf_short_msg where userID='author'").contains("原因是: spam"));
		assertEquals("删除主题", query("select action from ejf_action_log where logType='M' and topicID='" + a + "'"));

		// Without moveto the move is refused with a message.
		assertEquals("请选择有效的目标板块", dao.moveTopics(moderate(admin, b)));
		req = moderate(admin, b);
		req.addParameter("moveto", other.sectionID + "_" + other.boardID);
		assertEquals("OK", dao.moveTopics(req));
		assertEquals(String.valueOf(other.boardID), query("select boardID from ejf_topic where topicID=" + b));

		req = moderate(admin, c);
		req.addParameter("state", "close");
		dao.closeTopics(req);
		req = moderate(admin, c);
		req.addParameter("isDigest", "T");
		dao.digestTopics(req);
		req = moderate(admin, c);
		req.addParameter("topScope", "2");
		req.addParameter("expiredate", "2999-12-31");
		dao.topTopics(req);
		req = moderate(admin, c);
		req.addParameter("lightcolor", "red");
		req.addParameter("fontstyle", "B");
		dao.highlightTopics(req);
		// Close, digest, top and highlight together; the top end date gets the time 23:55:00 and
		// the highlight is stored as style_color.
		assertEquals("C T 2 2999-12-31 23:55:00 B_red", query("select concat_ws(' ', state, isDigest, topScope, "
				+ "topExpireDate, highColor) from ejf_topic where topicID=" + c));
		// The author's credits rise by 10 over these four operations, from 17 to 27.
		assertEquals("27", query("select credits from ejf_user where userID='author'"));
		req = moderate(admin, c);
		req.addParameter("topScope", "1");
		// An unparsable expiry date makes topTopics fail with a message.
		req.addParameter("expiredate", "not a date");
		assertEquals("操作失败: 有效期值不是合法的日期", dao.topTopics(req));
	}

	@Test
	public void repliesSiblingsVisitsAndDiggs() throws Exception {
		BoardDAO.BoardVO board = board("Threads");
		int first = topic(board, "talker", "older", ", lastPostTime", ", '2020-01-01 10:00:00'");
		int second = topic(board, "talker", "newer", ", lastPostTime", ", '2021-01-01 10:00:00'");
		for (int i = 0; i < 3; i++)
			sql("insert into ejf_reply (topicID, userID, nickname, content) values (" + second + ", 'replier', 'R', 'reply " + i + "')");
		// statTopicPosts works on a connection it is given; this one is opened directly and closed
		// in finally.
		java.sql.Connection conn = java.sql.DriverManager.getConnection(ForumTestSupport.SERVER_URL + ForumTestSupport.DB, "root", "");
		try {
			dao.statTopicPosts(String.valueOf(second), conn);
		} finally {
			conn.close();
		}
		// replies and lastPostUser are recomputed from the 3 reply rows.
		assertEquals("3 replier", query("select concat(replies, ' ', lastPostUser) from ejf_topic where topicID=" + second));

		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/topic.jsp");
		req.addHeader("User-Agent", "Mozilla/5.0");
		// Page 999 is pulled back to the last page: with page size 2, page 1 shows the topic plus
		// replies 0 and 1, so page 2 holds only reply 2.
		TopicDAO.TopicVO last = dao.getTopic(req, second, 999, 2, null, "topic.jsp");
		assertEquals(2, last.pageNo);
		assertEquals("reply 2", last.postList.get(0).content);
		assertTrue(last.pageHTML.contains("topic.jsp?tid=" + second + "&page=1"));
		TopicDAO.TopicVO firstPage = dao.getTopic(req, second, 1, 2, null, "topic.jsp");
		assertEquals(3, firstPage.postList.size());
		// Two getTopic calls mark the topic visited, yet after addTopicVisits writes the pending
		// visits the count is 1.
		assertTrue(firstPage.isVisited);
		dao.addTopicVisits();
		assertEquals("1", query("select visits from ejf_topic where topicID=" + second));

		req.addParameter("fid", String.valueOf(board.boardID));
		// "next" from the newer topic gives the older one and "prev" the reverse, following
		// lastPostTime.
		assertEquals("older", dao.getSiblingTopic(req, second, 10, null, "topic.jsp", "next").title);
		assertEquals("newer", dao.getSiblingTopic(req, first, 10, null, "topic.jsp", "prev").title);

		// Before the board's scoreType is set, digging returns "null".
		assertEquals("null", dao.diggTopic(req, String.valueOf(first)));
		board.scoreType = 'A';
		req.addParameter("cmd", "up");
		// The first up vote returns up and down counts "1_0"; a repeat is refused with "digged",
		// and still is after cleanDiggIP.
		assertEquals("1_0", dao.diggTopic(req, String.valueOf(first)));
		assertEquals("digged", dao.diggTopic(req, String.valueOf(first)));
		dao.cleanDiggIP();
		assertEquals("digged", dao.diggTopic(req, String.valueOf(first)));
	}

	@Test
	public void expiryOverflowAndAdminJobs() throws Exception {
		BoardDAO.BoardVO board = board("Admin");
		UserDAO.UserInfo admin = user("siteadmin");
		int expired = topic(board, "old", "expired top", ", topScope, topExpireDate, highColor, highExpireDate",
				", '1', '2000-01-01', 'red', '2000-01-01'");
		int full = topic(board, "old", "full topic", ", replies", ", 5000");
		// The expired top and highlight are reset, and the topic with 5000 replies is closed.
		dao.checkExpireDate();
		dao.closeOverflowTopics();
		assertEquals("N", query("select concat(topScope, ifnull(highColor, '')) from ejf_topic where topicID=" + expired));
		assertEquals("C", query("select state from ejf_topic where topicID=" + full));

		MockHttpServletRequest req = moderate(admin);
		req.addParameter("boardID", String.valueOf(board.boardID));
		req.addParameter("subject", "top");
		Object[] found = dao.queryTopic(req, 1);
		// Subject "top" matches both "expired top" and "full topic", so the third element counts
		// 2.
		assertEquals(2, found[2]);
		req.addParameter("exe_operation", "state");
		req.addParameter("exe_state", "N");
		// Sets the state of the matched topics to N, reopening the closed one.
		dao.modifyTopics(req);
		assertEquals("0", query("select count(*) from ejf_topic where state='C' and boardID=" + board.boardID));

		req = moderate(admin);
		req.addParameter("fromStr", "text of full");
		req.addParameter("toStr", "replaced");
		dao.replaceContent(req);
		assertEquals("replaced topic", query("select content from ejf_topic where topicID=" + full));
		req = moderate(admin);
		req.addParameter("topicID", String.valueOf(full));
		req.addParameter("toCreateTime", "2001-02-03 04:05");
		dao.replaceCreateTime(req);
		// A time given to the minute is stored with seconds 00.
		assertEquals("2001-02-03 04:05:00", query("select createTime from ejf_topic where topicID=" + full));
		// modifyTopics, replaceContent and replaceCreateTime each write one admin log row.
		assertEquals("3", query("select count(*) from ejf_action_log where logType='A' and userID='siteadmin'"));
	}

	@Test
	public void mediaScriptsConvertForFeeds() {
		String media = "<script type=text/javascript>showMedia('http://h/upload/a.swf','400','300');</script>";
		String html = dao.convertScriptToHTML(media);
		// The media script becomes an object tag whose type follows the file extension, swf as
		// flash and wmv as mplayer2.
		assertTrue(html.contains("application/x-shockwave-flash") && html.contains("width=\"400\""));
		assertTrue(dao.convertScriptToHTML(media.replace(".swf", ".wmv")).contains("application/x-mplayer2"));
		// defer is added only to script tags that lack it.
		assertEquals("<script src=a.js defer><script src=b.js defer>",
				dao.convertScriptToDefer("<script src=a.js><script src=b.js defer>"));
	}
}

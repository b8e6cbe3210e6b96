/*
 * Starts the webapp in an embedded Jetty on a free port, seeds an open board with two categories,
 * a closed board, a member, three topics and a short message, then fetches /rss feeds over HTTP.
 * The tests check the XML text of the new, hot, board, category, user and short message feeds, and
 * the status codes and Basic challenge for closed content. Every test shares the one server and
 * the data seeded in start.
 */
package com.alvero.ejforum.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import com.alvero.ejforum.ForumTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The feeds of RssServlet in the running webapp: web.xml, the start listener, the DAOs, MariaDB.
 */
public class RssServletTest {
	private static Server server;
	private static String base;
	private static int openBoard;
	private static int closedBoard;

	@BeforeClass
	public static void start() throws Exception {
		ForumTestSupport.setUp();
		openBoard = ForumTestSupport.newBoard("Open", null);
		// The second argument closes this board: a guest gets 401 and rssuser gets its topic with
		// the right password.
		closedBoard = ForumTestSupport.newBoard("Closed", "A1");
		ForumTestSupport.sql("update ejf_board set isCatOK='T', cats='1_Alpha,2_Beta' where boardID=" + openBoard);
		ForumTestSupport.newUser("rssuser", "pw1", null, 0);
		// The open topic has 50 replies, which puts it alone in the hot feed, and a script tag
		// whose rendering the style=1 feed checks.
		ForumTestSupport.sql(
				"insert into ejf_topic (sectionID, boardID, catID, userID, nickname, title, content, replies) select sectionID, boardID, 1, 'rssuser', 'Rss Nick', 'Open topic', '<script src=x.js></script>body text', 50 from ejf_board where boardID=" + openBoard,
				"insert into ejf_topic (sectionID, boardID, catID, userID, nickname, title, content) select sectionID, boardID, 2, 'rssuser', 'Rss Nick', 'Beta topic', 'beta' from ejf_board where boardID=" + openBoard,
				"insert into ejf_topic (sectionID, boardID, userID, nickname, title, content) select sectionID, boardID, 'rssuser', 'Rss Nick', 'Closed topic', 'hidden' from ejf_board where boardID=" + closedBoard,
				"insert into ejf_short_msg (userID, fromUser, title, message) values ('rssuser', 'admin', 'Hi there', 'line1\nline2')");
		// Port 0 lets the system pick a free port; the one chosen is read back after start.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext(ForumTestSupport.webRoot, "/");
		// With parent loader priority the webapp uses the classes on the test classpath, so the
		// CacheManager called below is the one the servlet uses.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rss";
		// Reloads the cached sections after the boards were inserted, so the feeds can see them.
		com.alvero.ejforum.common.CacheManager.getInstance().loadSections();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Returns the status code, the body as UTF-8 and the WWW-Authenticate header; login is
	 * user:password, sent as Basic auth.
	 */
	private static String[] get(String query, String login) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + query).openConnection();
		conn.setRequestProperty("User-Agent", "FeedReader/1.0");
		if (login != null)
			conn.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
		int code = conn.getResponseCode();
		// Codes of 400 and up carry their body in the error stream, which may be null and then
		// leaves the body empty.
		InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(out);
		return new String[] {String.valueOf(code), out.toString("UTF-8"), conn.getHeaderField("WWW-Authenticate")};
	}

	@Test
	public void newAndHotFeedsListOpenBoardsOnly() throws Exception {
		String[] res = get("?fid=new", null);
		assertEquals("200", res[0]);
		assertTrue(res[1].startsWith("<?xml"));
		// Items of the new feed carry the board name in brackets before the title.
		assertTrue(res[1].contains("【Open】Open topic"));
		assertFalse(res[1].contains("Closed topic"));
		res = get("?fid=hot", null);
		assertTrue(res[1].contains("Open topic"));
		// Beta topic has no replies set and stays out of the hot feed.
		assertFalse(res[1].contains("Beta topic"));
	}

	@Test
	public void boardFeedWithCategoryAndContent() throws Exception {
		// cid=2 narrows the board feed to category Beta, whose name becomes the channel title and
		// item prefix; style=1 adds the content in a div.
		String[] res = get("?fid=" + openBoard + "&cid=2&style=1&page=1", null);
		assertEquals("200", res[0]);
		assertTrue(res[1].contains("<title>Beta</title>"));
		assertTrue(res[1].contains("【Beta】Beta topic"));
		assertFalse(res[1].contains("Open topic"));
		assertTrue(res[1].contains("<div class=content>beta</div>"));
		res = get("?fid=" + openBoard + "&style=1", null);
		// In full content the script tag gets a defer attribute.
		assertTrue(res[1].contains("<script src=x.js defer>"));
	}

	@Test
	public void closedBoardAsksForLoginAndOpensToMembers() throws Exception {
		String[] res = get("?fid=" + closedBoard, null);
		// Guests get 401 with a Basic realm challenge; a wrong password gets 401 as well.
		assertEquals("401", res[0]);
		assertNotNull(res[2]);
		assertTrue(res[2].startsWith("Basic realm="));
		assertEquals("401", get("?fid=" + closedBoard, "rssuser:wrong")[0]);
		res = get("?fid=" + closedBoard, "rssuser:pw1");
		assertEquals("200", res[0]);
		assertTrue(res[1].contains("Closed topic"));
		// An unknown board ID gives 404.
		assertEquals("404", get("?fid=99999", null)[0]);
	}

	@Test
	public void userFeedAndShortMessages() throws Exception {
		String[] res = get("?uid=rssuser", null);
		assertEquals("200", res[0]);
		assertTrue(res[1].contains("<title>rssuser_最新发表</title>"));
		assertTrue(res[1].contains("Open topic"));
		// The user ID is XML-escaped in the description: R%26D arrives as R&D and comes out as
		// R&amp;D.
		assertTrue(get("?uid=R%26D", null)[1].contains("<description>R&amp;D最新发表的主题</description>"));
		// Short messages need a login as that same user: none or another user gives 401.
		assertEquals("401", get("?uid=rssuser&act=sms", null)[0]);
		assertEquals("401", get("?uid=rssuser&act=sms", "otheruser:pw1")[0]);
		res = get("?uid=rssuser&act=sms", "rssuser:pw1");
		assertEquals("200", res[0]);
		assertTrue(res[1].contains("<![CDATA[Hi there]]>"));
		// Newlines in the message become <br/>, and the date is written in GMT.
		assertTrue(res[1].contains("line1<br/>line2"));
		assertTrue(res[1].contains(" GMT</pubDate>"));
	}
}

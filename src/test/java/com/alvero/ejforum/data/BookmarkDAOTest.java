/*
 * Checks BookmarkDAO adding, paging, deleting and trimming bookmarks on the test database.
 * getBookmarks returns an Object array whose first element is the page-link HTML, null when
 * everything fits on one page, and whose second is the list of BookmarkVO, newest first, or null
 * when the user has none. The marks helper inserts plain rows so paging and trimming have known
 * counts and IDs.
 */
package com.alvero.ejforum.data;

import static com.alvero.ejforum.ForumTestSupport.query;
import static com.alvero.ejforum.ForumTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvero.ejforum.ForumTestSupport;
import com.alvero.ejforum.data.BookmarkDAO.BookmarkVO;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * BookmarkDAO on the test database; its pages come from SqlAdapter's LIMIT paging.
 */
public class BookmarkDAOTest {
	private static BookmarkDAO dao;

	@BeforeClass
	public static void setUp() throws Exception {
		ForumTestSupport.setUp();
		dao = BookmarkDAO.getInstance();
	}

	/**
	 * Inserts count bookmarks u1..uN titled M1..MN and returns the generated ID of the last one,
	 * or 0 when count is 0.
	 */
	private static int marks(String userID, int count) throws Exception {
		int last = 0;
		for (int i = 1; i <= count; i++)
			last = sql("insert into ejf_bookmark (userID, url, title) values ('" + userID + "', 'u" + i + "', 'M" + i + "')");
		return last;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void addListAndDeleteBookmarks() throws Exception {
		UserDAO.UserInfo user = new UserDAO.UserInfo();
		user.userID = "bmuser";
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.addParameter("subject", "<b>Hi</b>");
		req.addParameter("url", "topic-1.html");
		req.addParameter("board", "Talk");
		assertEquals("OK", dao.addBookmark(req, user));
		marks("bmuser", 2);

		// Page 1 of size 5 holds all 3 bookmarks, so there are no page links; index 2 is the
		// oldest, the one from addBookmark, with its subject HTML-escaped and createTime cut to
		// minutes (16 characters).
		Object[] page = dao.getBookmarks("bmuser", 1, 5);
		assertNull(page[0]);
		ArrayList<BookmarkVO> list = (ArrayList<BookmarkVO>) page[1];
		assertEquals(3, list.size());
		assertEquals("&lt;b&gt;Hi&lt;/b&gt;", list.get(2).title);
		assertEquals("Talk", list.get(2).boardName);
		assertEquals("topic-1.html", list.get(2).url);
		assertEquals(16, list.get(2).createTime.length());

		// Page size 2 gives two pages; page 2 holds only the oldest bookmark and the current page
		// number is shown bold.
		page = dao.getBookmarks("bmuser", 2, 2);
		assertTrue(((String) page[0]).contains("<strong>2</strong>"));
		list = (ArrayList<BookmarkVO>) page[1];
		assertEquals(1, list.size());
		assertEquals("&lt;b&gt;Hi&lt;/b&gt;", list.get(0).title);
		assertNull(dao.getBookmarks("bmnobody", 1, 5)[1]);

		int other = marks("bmother", 1);
		req = new MockHttpServletRequest();
		// Asks to delete one of bmuser's bookmarks and one of bmother's; the counts below show
		// only the session user's row goes.
		req.addParameter("markID", list.get(0).markID, String.valueOf(other));
		req.getSession().setAttribute("userinfo", user);
		dao.deleteBookmarks(req);
		assertEquals("2", query("select count(*) from ejf_bookmark where userID='bmuser'"));
		assertEquals("1", query("select count(*) from ejf_bookmark where userID='bmother'"));
	}

	@Test
	public void cleanOverflowMarksKeepsNewestHalf() throws Exception {
		// 51 bookmarks exceed the limit and are cut to the newest 25; IDs are consecutive, so the
		// smallest kept is newest - 24, while a user with exactly 50 is left alone.
		int newest = marks("bmfull", 51);
		marks("bmlimit", 50);
		dao.cleanOverflowMarks();
		assertEquals("25", query("select count(*) from ejf_bookmark where userID='bmfull'"));
		assertEquals(String.valueOf(newest - 24), query("select min(markID) from ejf_bookmark where userID='bmfull'"));
		assertEquals("50", query("select count(*) from ejf_bookmark where userID='bmlimit'"));
	}
}

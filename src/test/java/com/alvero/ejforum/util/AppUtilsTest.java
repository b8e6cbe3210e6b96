/*
 * Checks the date formats used by pages and feeds, and how XMLUtils.getSubElement finds or appends
 * a child of the shared misc config.
 */
package com.alvero.ejforum.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alvero.common.util.XMLUtils;
import com.alvero.ejforum.ForumTestSupport;
import com.alvero.ejforum.common.AppContext;

import java.sql.Timestamp;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Time formats of pages and feeds, and the config elements read through XMLUtils.
 */
public class AppUtilsTest {

	@Test
	public void timeFormats() {
		// Seconds are dropped; null gives an empty string.
		assertEquals("2026-03-04 05:06", AppUtils.formatSQLTimeStr(Timestamp.valueOf("2026-03-04 05:06:07")));
		assertEquals("", AppUtils.formatSQLTimeStr(null));
		// Feed dates use the RFC 1123 form in GMT; epoch 0 was a Thursday.
		assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", AppUtils.getGMTString(new Timestamp(0)));
		assertEquals("", AppUtils.getGMTString(null));
	}

	@Test
	public void subElementIsFoundOrCreated() throws Exception {
		ForumTestSupport.setUp();
		Element misc = AppContext.getInstance().getMiscConfig();
		assertEquals("50", XMLUtils.getSubElement(misc, "maxFavorites").getTextContent());
		int children = misc.getChildNodes().getLength();
		// A missing child is created empty and appended, and the next call returns that same
		// element.
		Element created = XMLUtils.getSubElement(misc, "noSuchItem");
		try {
			assertEquals("", created.getTextContent());
			assertEquals(children + 1, misc.getChildNodes().getLength());
			assertSame(created, XMLUtils.getSubElement(misc, "noSuchItem"));
		} finally {
			// Removed so the shared config is left as it was for other tests.
			misc.removeChild(created);
		}
	}
}

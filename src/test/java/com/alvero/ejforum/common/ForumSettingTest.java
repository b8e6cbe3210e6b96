package com.alvero.ejforum.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvero.ejforum.ForumTestSupport;
import com.alvero.ejforum.util.AppUtils;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The forum settings: setting_default.xml, setting.xml saved by the admin pages, censor words,
 * styles, and the style values edited in the stylesheets through WEB-INF/styles.props.
 */
public class ForumSettingTest {
	private static String css, editor, cssText, editorText;
	private static ForumSetting fs = ForumSetting.getInstance();

	@BeforeClass
	public static void setUp() throws Exception {
		ForumTestSupport.setUp();
		css = ForumTestSupport.webRoot + "styles/default/ejforum.css";
		editor = ForumTestSupport.webRoot + "styles/default/ejf_editor.css";
		cssText = AppUtils.getStringFromFile(css);
		editorText = AppUtils.getStringFromFile(editor);
	}

	@After
	public void restore() throws Exception {
		AppUtils.saveStringToFile(cssText, css);
		AppUtils.saveStringToFile(editorText, editor);
		new File(ForumTestSupport.webRoot + "WEB-INF/conf/setting.xml").delete();
		fs.loadForumSetting();
	}

	@Test
	public void savedDisplaySettingsAreReadBackWithinLimits() throws Exception {
		assertEquals("Forum", fs.getForumName());
		assertEquals("+8", fs.timezone);
		assertEquals("NHD", fs.getShowHotlinks());
		assertEquals(20, fs.topicsPerPage);
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/admin");
		req.addParameter("act", "save");
		req.addParameter("showAvatar", "no");
		req.addParameter("topicsPerPage", "500");
		req.addParameter("postsPerPage", "+2");
		req.addParameter("[chk]showHotlinks", "recent", "", "rank");
		fs.setValues("display", req);
		assertEquals(100, fs.topicsPerPage);
		fs.loadForumSetting();
		assertEquals("no", fs.showAvatar);
		assertEquals(100, fs.topicsPerPage);
		assertEquals(5, fs.postsPerPage);
		assertEquals("NR", fs.getShowHotlinks());
		req = new MockHttpServletRequest("POST", "/admin");
		req.addParameter("topicsPerPage", "many");
		try {
			fs.setValues("display", req);
			throw new AssertionError("no error");
		} catch (NumberFormatException e) {
		}
	}

	@Test
	public void censorWordsAndStyles() throws Exception {
		fs.setOptions(ForumSetting.CENSOR, "bad=good\r\nworse=bett=er");
		assertEquals("bad", fs.getCensorWords()[0].name);
		assertEquals("good", fs.getCensorWords()[0].value);
		assertEquals("bett=er", fs.getCensorWords()[1].value);
		assertEquals("1_default", fs.getStyles()[0].name);
		assertTrue(fs.isExistedStyle("1_default"));
		fs.setOptions(ForumSetting.STYLES, "0_default=Plain");
		assertEquals("Plain", fs.getStyles()[0].value);
		assertFalse(fs.isExistedStyle("1_default"));
		fs.loadForumSetting();
		assertEquals("good", fs.getCensorWords()[0].value);
	}

	@Test
	public void styleValuesAreReadAndWrittenInTheStylesheets() throws Exception {
		String[] names = {"PageWidth", "PageBg", "WinBg", "FontSize", "LinkColor"};
		Properties p = fs.getStyleValues("default", names);
		assertEquals("{PageWidth=960px, PageBg=#ffffff, WinBg=, FontSize=12px, LinkColor=#000000}", props(p, names));
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/admin");
		req.addParameter("styleID", "default");
		req.addParameter("PageWidth", "800");
		req.addParameter("PageBg", "#eeeeee");
		req.addParameter("WinBg", "#dddddd");
		req.addParameter("FontSize", "13px");
		fs.setStyleValues(req);
		String text = AppUtils.getStringFromFile(css);
		assertTrue(text.startsWith("BODY { margin:0px; background: #eeeeee; font-size: 13px; "));
		assertTrue(text.contains(".wrap { background:#dddddd;  width: 800px; margin:0px auto; }"));
		fs.loadForumSetting();
		assertEquals("{PageWidth=800px, PageBg=#eeeeee, WinBg=#dddddd, FontSize=13px, LinkColor=#000000}",
				props(fs.getStyleValues("default", names), names));
		req.setParameter("PageWidth", "0");
		fs.setStyleValues(req);
		assertTrue(AppUtils.getStringFromFile(css).contains(".wrap { background: #eeeeee;  width: 100%;"));
		assertEquals("0px", fs.getStyleValues("default", names).get("PageWidth"));
		try {
			req.setParameter("styleID", "../../WEB-INF");
			fs.setStyleValues(req);
			throw new AssertionError("no error");
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Invalid style"));
		}
	}

	private static String props(Properties p, String[] names) {
		StringBuilder sb = new StringBuilder("{");
		for (String name : names)
			sb.append(sb.length() > 1 ? ", " : "").append(name).append('=').append(p.getProperty(name));
		return sb.append('}').toString();
	}
}

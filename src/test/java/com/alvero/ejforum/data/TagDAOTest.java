/*
 * Checks TagDAO: how searched tags are counted, how the top and hot tags are chosen, and how the
 * least searched ones are removed. setUp indexes three topics and then records searches, leaving
 * zqhot with 4 searches, zqwarm, zqbanned and zqnotopic with 3, and zqonce with 1, while the
 * 22-character name is never stored. recordCount is the number of indexed topics holding the tag,
 * so zqwarm has 2. The hotTags setting is edited through ForumSetting.setValues, and
 * restoreSetting deletes the saved file after each test so the next test starts from the default
 * settings.
 */
package com.alvero.ejforum.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvero.ejforum.ForumTestSupport;
import com.alvero.ejforum.common.CacheManager;
import com.alvero.ejforum.common.ForumSetting;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Tags: counting searched tags, the top tags, the hot tags chosen with the hotTags setting and the
 * topic index, and the clean-up of the least searched ones.
 */
public class TagDAOTest {

	@BeforeClass
	public static void setUp() throws Exception {
		ForumTestSupport.setUp();
		int board = ForumTestSupport.newBoard("Tag board", null);
		String[] contents = {"zqhot zqonce zqbanned zqforced", "zqwarm", "zqwarm"};
		for (String content : contents)
			ForumTestSupport.sql("insert into ejf_topic (sectionID, boardID, title, content) select sectionID, boardID, 'Tag topic', '"
					+ content + "' from ejf_board where boardID=" + board);
		// The topic index must be rebuilt before tags are added, since hot tags take their record
		// counts from it.
		TopicISOTest.rebuildIndex();
		TagDAO dao = TagDAO.getInstance();
		for (int i = 0; i < 3; i++)
			dao.addTags(new String[] {"zqhot", "zqwarm", "zqbanned", "zqnotopic", "zqaaaaaaaaaaaaaaaaaaaa"});
		dao.addTags(new String[] {"zqhot", "zqonce"});
	}

	@After
	public void restoreSetting() throws Exception {
		// Deleting the written setting file and reloading returns ForumSetting to its defaults.
		new File(ForumTestSupport.webRoot + "WEB-INF/conf/setting.xml").delete();
		ForumSetting.getInstance().loadForumSetting();
	}

	/**
	 * Keeps only tags starting with "zq", so rows left by other test classes do not change the
	 * asserted strings.
	 */
	private static String names(ArrayList<TagDAO.TagInfo> tags) {
		StringBuilder sb = new StringBuilder();
		for (TagDAO.TagInfo t : tags)
			if (t.tagname.startsWith("zq"))
				sb.append(t.tagname).append('=').append(t.recordCount).append(' ');
		return sb.toString().trim();
	}

	private static void setHotTags(String hotTags, String maxTagCount) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/admin");
		req.addParameter("hotTags", hotTags);
		req.addParameter("maxTagCount", maxTagCount);
		ForumSetting.getInstance().setValues("display", req);
	}

	@Test
	public void addedTagsAreCountedAndChosenAsHotTags() throws Exception {
		assertEquals("4", ForumTestSupport.query("select queryCount from ejf_tag where tagname='zqhot'"));
		assertEquals("1", ForumTestSupport.query("select queryCount from ejf_tag where tagname='zqonce'"));
		assertNull(ForumTestSupport.query("select queryCount from ejf_tag where tagname like 'zqaaa%'"));
		// Lines are split on both \r\n and \n: "+zqonce" adds a tag despite its single search,
		// "-zqbanned" drops one, and a plain "zqforced" is shown even though it was never
		// searched.
		setHotTags("+zqonce\r\n-zqbanned\nzqforced\nx", "10");
		ArrayList<TagDAO.TagInfo> hot = TagDAO.getInstance().getHotTags(true);
		// zqnotopic is missing although searched 3 times, and zqwarm leads with 2 matching topics.
		assertEquals("zqwarm=2 zqhot=1 zqonce=1 zqforced=1", names(hot));
		assertEquals("2", ForumTestSupport.query("select recordCount from ejf_tag where tagname='zqwarm'"));
		assertTrue(names(TagDAO.getInstance().getTopTagsInfo()).startsWith("zqhot=1 zq"));
		CacheManager.getInstance().loadHotTags(false);
		assertTrue(CacheManager.getInstance().getHotTags().startsWith(
				"<A href=\"./search_result.jsp?searchfield=content&keys=zqwarm\" target=_blank>zqwarm&nbsp;<EM>(2)</EM></A>"));
		// A line with several words becomes one hot link whose search keys are joined by "+" and
		// whose label keeps the space.
		setHotTags("zqwarm zqhot", "10");
		CacheManager.getInstance().loadHotTags(false);
		assertTrue(CacheManager.getInstance().getHotTags().contains("keys=zqwarm+zqhot\" target=_blank>zqwarm zqhot&nbsp;"));
		setHotTags("", "1");
		// With no hotTags lines and maxTagCount 1, only one tag is left, and it is zqhot.
		assertEquals("zqhot=1", names(TagDAO.getInstance().getHotTags(false)));
	}

	@Test
	public void cleanOverflowTagsRemovesTheLeastSearched() throws Exception {
		// seq_1_to_995 is a MariaDB sequence table, giving 995 never-searched tags that push the
		// table over its limit.
		ForumTestSupport.sql("insert into ejf_tag (tagname, queryCount) select concat('zqov', seq), 0 from seq_1_to_995");
		TagDAO.getInstance().cleanOverflowTags();
		assertEquals("0", ForumTestSupport.query("select count(*) from ejf_tag where tagname like 'zqov%'"));
		assertEquals("4", ForumTestSupport.query("select queryCount from ejf_tag where tagname='zqhot'"));
	}
}

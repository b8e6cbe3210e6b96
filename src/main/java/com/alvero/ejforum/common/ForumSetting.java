/*
 * Holds the forum's settings as a process-wide singleton: loadForumSetting reads setting.xml, or
 * setting_default.xml when it is absent, splits its root into section elements and copies their
 * items into cached fields. Typed getters read item text from those section elements and fall back
 * to a supplied value or the item's "default" attribute. setValues and setOptions write admin
 * input back into the DOM, refresh the cached fields for the changed section and save the
 * document. getStyleValues and setStyleValues read and rewrite CSS declarations in a style
 * folder's stylesheets, using rule maps from WEB-INF/styles.props.
 */
package com.alvero.ejforum.common;

import com.alvero.common.util.MyLogger;
import com.alvero.common.util.XMLUtils;
import com.alvero.ejforum.data.OptionVO;
import com.alvero.ejforum.util.AppUtils;
import com.alvero.ejforum.util.PageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ForumSetting {
	private static Logger logger = MyLogger.getLogger(ForumSetting.class.getName());

	/**
	 * Created lazily by getInstance; loadForumSetting must run before any getter or setter,
	 * because they all index into sections.
	 */
	private static ForumSetting instance = null;

	/**
	 * Indexes into the sections array; setValues never resolves to MISC because its search starts
	 * at index 1.
	 */
	public final static int MISC = 0;
	public final static int BASEINFO = 1;
	public final static int ACCESS = 2;
	public final static int DISPLAY = 3;
	public final static int SEO = 4;
	public final static int FUNCTIONS = 5;
	public final static int CREDITS = 6;
	public final static int CENSOR = 7;
	public final static int STYLES = 8;

	private AppContext appContext = AppContext.getInstance();
	private String emptyString = "";
	/**
	 * Root element of the loaded settings document; saveSetting writes its owner document, so
	 * every in-memory change is persisted through it.
	 */
	private org.w3c.dom.Element settingRoot = null;
	/**
	 * Nine elements indexed by the constants above; MISC comes from the application context rather
	 * than the settings file.
	 */
	private org.w3c.dom.Element[] sections = null;

	private String forumName = null;
	private String adminMailAddr = null;
	private OptionVO[] censorWords = null;
	private OptionVO[] styles = null;
	private String[] bannedIPs = null;
	private String[] allowedIPs = null;
	private String[] allowedAdminIPs = null;
	private String defaultStyle = null;
	/**
	 * Comma-terminated list of the option names of enabled styles, such as "1_default,1_blue,",
	 * rebuilt by loadStyles.
	 */
	private StringBuilder styleNames = new StringBuilder();
	/**
	 * Holds one letter per configured hotlink, built by loadShowHotlinks.
	 */
	private String showHotlinks = emptyString;

	public String dateFormat = "yyyy-mm-dd";
	public String timezone = "8";
	public String footerMailAddr = "";
	public String siteUrl = "";
	public String certCode = "";
	public String website = "";
	public String appendTitle = "";
	public String keywords = "";
	public String description = "";
	public String RssStyle = "A";
	public String showSectionLink = "no";
	public String showStatlinks = "I,S";
	public String jumpMode = "all";
	public String showAvatar = "yes";
	public String showBrief = "yes";
	public String imageMode = "P";
	public String imageFile = "";
	public String imageLink = "";
	public String imageTitle = "";
	public String showBoardBrief = "no";
	public String showUnion = "yes";
	public String showOnlineUsers = "yes";
	public String showSearchImage = "yes";
	public String topCode = "";
	public String tsExchange = "none";
	public String showStyleList = "no";
	public String footRemark = "";
	public String headAdCode = "";
	public String footAdCode = "";
	public String topicAdCode = "";
	public String topicbarCode = "";
	public String fastReply = "yes";
	public String allowAttachTypes = "chm,pdf,zip,rar,tar,gz,jar,gif,jpg,jpeg,png,swf";
	public String menuEx1[] = null;
	public String menuEx2[] = null;
	public String menuEx3[] = null;

	public int hotlinkRows = 10;
	public int maxAttachSize = 5000;
	public int maxAttachNum = 5;
	public int maxAvatarPixels = 150;
	public int maxTopicPages = 50;
	public int topicsPerPage = 20;
	public int hotTopicPosts = 10;
	public int hotTopicVisits = 100;
	public int diggsVsVisits = 2;
	public int postsPerPage = 10;
	public int maxReplies = 2000;
	public int maxTagCount = 0;
	public int topicsPerChannel = 15;
	public int maxPostLength = 50;

	private ForumSetting() {
	}

	public synchronized static ForumSetting getInstance() {
		if (instance == null) {
			instance = new ForumSetting();
		}

		return instance;
	}

	/**
	 * Sections must be filled before any getString or getInt call below, since each of those
	 * resolves its item through sections[section].
	 */
	public void loadForumSetting() throws Exception {
		
		// getRealPath is concatenated directly with "WEB-INF", so it must end with a path
		// separator.
		File settingFile = new File(appContext.getRealPath() + "WEB-INF/conf/setting.xml");

		if (settingFile.exists())
			settingRoot = XMLUtils.loadXMLFile(settingFile);
		else
			settingRoot = XMLUtils.loadXMLFile(new File(appContext.getRealPath() + "WEB-INF/conf/setting_default.xml"));

		{
			sections = new org.w3c.dom.Element[9];
			sections[MISC] = appContext.getMiscConfig();
			sections[BASEINFO] = XMLUtils.getSubElement(settingRoot, "baseinfo");
			sections[ACCESS] = XMLUtils.getSubElement(settingRoot, "access");
			sections[DISPLAY] = XMLUtils.getSubElement(settingRoot, "display");
			sections[SEO] = XMLUtils.getSubElement(settingRoot, "seo");
			sections[FUNCTIONS] = XMLUtils.getSubElement(settingRoot, "functions");
			sections[CREDITS] = XMLUtils.getSubElement(settingRoot, "credits");
			sections[CENSOR] = XMLUtils.getSubElement(settingRoot, "censor");
			sections[STYLES] = XMLUtils.getSubElement(settingRoot, "styles");
		}

		forumName = getString(BASEINFO, "forumName");
		defaultStyle = getString(DISPLAY, "defaultStyle");
		adminMailAddr = getString(BASEINFO, "adminMailAddr");

		censorWords = loadOptions(CENSOR);
		loadStyles();

		loadIpLists();

		loadShowHotlinks();

		loadSiteInfo();

		loadDisplayOptions();

		loadFunctionOptions();

		loadSeoOptions();

		maxAvatarPixels = getInt(MISC, "maxAvatarPixels");
	}

	private void loadSiteInfo() {
		dateFormat = getString(BASEINFO, "dateFormat");
		timezone = getString(BASEINFO, "timezone");
		// A bare offset gets a plus sign, so "8" becomes "+8" while "-5" stays as it is.
		if (!(timezone.startsWith("-") || timezone.startsWith("+")))
			timezone = "+" + timezone;
		footerMailAddr = getString(BASEINFO, "footerMailAddr");
		siteUrl = getString(BASEINFO, "siteUrl");
		certCode = getString(BASEINFO, "certCode");
		website = getString(BASEINFO, "website");
	}

	private void loadDisplayOptions() {
		showStyleList = getString(DISPLAY, "showStyleList");
		showSectionLink = getString(DISPLAY, "showSectionLink");
		showStatlinks = getString(DISPLAY, "showStatlinks");
		jumpMode = getString(DISPLAY, "jumpMode");
		showAvatar = getString(DISPLAY, "showAvatar");
		showBrief = getString(DISPLAY, "showBrief");
		imageMode = getString(DISPLAY, "imageMode");
		imageFile = getString(DISPLAY, "imageFile");
		imageLink = getString(DISPLAY, "imageLink");
		imageTitle = getString(DISPLAY, "imageTitle");
		showBoardBrief = getString(DISPLAY, "showBoardBrief");
		showUnion = getString(DISPLAY, "showUnion");
		showOnlineUsers = getString(DISPLAY, "showOnlineUsers");
		showSearchImage = getString(DISPLAY, "showSearchImage");
		tsExchange = getString(DISPLAY, "tsExchange");
		topicsPerPage = getInt(DISPLAY, "topicsPerPage");
		hotTopicPosts = getInt(DISPLAY, "hotTopicPosts");
		hotTopicVisits = getPInt(DISPLAY, "hotTopicVisits", 100);
		diggsVsVisits = getPInt(DISPLAY, "diggsVsVisits", 2);
		postsPerPage = getInt(DISPLAY, "postsPerPage");
		maxTagCount = getInt(DISPLAY, "maxTagCount");
		maxTopicPages = getInt(DISPLAY, "maxTopicPages");
		hotlinkRows = getInt(DISPLAY, "hotlinkRows", 10);

		// Only the first letter is kept, upper-cased, so "pic" becomes "P"; an empty value falls
		// back to "P".
		if (imageMode.length() == 0)
			imageMode = "P";
		else
			imageMode = String.valueOf(Character.toUpperCase(imageMode.charAt(0)));
	}

	private void loadFunctionOptions() {
		// Explicit fallback: an empty fastReply item yields "yes" instead of its "default"
		// attribute.
		fastReply = getString(FUNCTIONS, "fastReply", "yes");
		RssStyle = getString(FUNCTIONS, "RssStyle");
		maxReplies = getInt(FUNCTIONS, "maxReplies");
		topicsPerChannel = getInt(FUNCTIONS, "topicsPerChannel");
		topCode = getString(FUNCTIONS, "topCode");
		footRemark = getString(FUNCTIONS, "footRemark");
		headAdCode = getString(FUNCTIONS, "headAdCode");
		footAdCode = getString(FUNCTIONS, "footAdCode");
		topicAdCode = getString(FUNCTIONS, "topicAdCode");
		topicbarCode = getString(FUNCTIONS, "topicbarCode");
		maxPostLength = getInt(FUNCTIONS, "maxPostLength");
		maxAttachSize = getInt(FUNCTIONS, "maxAttachSize");
		maxAttachNum = getInt(FUNCTIONS, "maxAttachNum");
		allowAttachTypes = getString(FUNCTIONS, "allowAttachTypes");
		menuEx1 = loadMenuEx("menuEx1");
		menuEx2 = loadMenuEx("menuEx2");
		menuEx3 = loadMenuEx("menuEx3");
	}

	// Parses "title,url,flag" into a 3-element array, filling missing parts with defaults
	private String[] loadMenuEx(String name) {
		String[] menuEx = null;
		// An empty value returns null, so callers must treat a null menu array as "no extra menu".
		String value = getString(FUNCTIONS, name).trim();
		if (value.length() <= 0)
			return menuEx;

		// For example "Blog,/blog" gives ["Blog", "/blog", "yes"], and "Blog" alone gives ["Blog",
		// "/", "yes"]; parts after the third are ignored.
		String[] parts = value.split(",");
		menuEx = new String[3];
		menuEx[0] = parts[0].trim();
		if (parts.length > 1)
			menuEx[1] = parts[1].trim();
		else
			menuEx[1] = "/";
		if (parts.length > 2)
			menuEx[2] = parts[2].trim();
		else
			menuEx[2] = "yes";
		return menuEx;
	}

	private void loadSeoOptions() {
		appendTitle = getString(SEO, "appendTitle");
		keywords = getString(SEO, "keywords");
		description = getString(SEO, "description");
	}

	/**
	 * Always writes to setting.xml, so settings first loaded from setting_default.xml are stored
	 * in setting.xml and read from there on the next load.
	 */
	private void saveSetting() throws Exception {
		try {
			Document xmldoc = settingRoot.getOwnerDocument();
			XMLUtils.saveXMLDocToFile(xmldoc, appContext.getRealPath() + "WEB-INF/conf/setting.xml");
		} catch(Exception ex) {
			// The exception is logged and then rethrown, so callers still see the save as failed.
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			throw ex;
		}
	}

	public org.w3c.dom.Element getMailConfig() {
		// Mail settings are the items of the baseinfo section.
		return sections[BASEINFO];
	}

	public String getAdminMailAddr() {
		return adminMailAddr;
	}

	public String getForumName() {
		return forumName;
	}

	public String getDefaultStyle() {
		return defaultStyle;
	}

	public String getShowHotlinks() {
		return showHotlinks;
	}

	public OptionVO[] getCensorWords() {
		return censorWords;
	}

	public OptionVO[] getStyles() {
		return styles;
	}

	public String[] getBannedIPs() {
		return bannedIPs;
	}

	public String[] getAllowedIPs() {
		return allowedIPs;
	}

	public String[] getAllowedAdminIPs() {
		return allowedAdminIPs;
	}

	/**
	 * A substring search over the comma-joined enabled names, so the argument must carry the
	 * option prefix, as in "1_blue", to match.
	 */
	public boolean isExistedStyle(String styleName) {
		if (styleNames.indexOf(styleName) >= 0)
			return true;
		else
			return false;
	}

	/**
	 * Builds one OptionVO per subfolder of the styles directory, merged with the name=value lines
	 * of the styles section. A line matches a folder when its name ends with "_" plus the folder
	 * name; for example "0_blue=Blue Sky" for folder "blue" gives name "0_blue" and value "Blue
	 * Sky". Folders without a line get "1_" plus the folder name, so they count as enabled.
	 */
	private void loadStyles() throws Exception {
		int index;
		File styleDir = new File(appContext.getRealPath() + "styles");
		if (styleDir.isDirectory()) {
			OptionVO[] styleProps = loadOptions(STYLES);
			String[] dirNames = styleDir.list();
			// Move the "default" style to the front of the list
			for (index = 0; index < dirNames.length; index++) {
				if (dirNames[index].equalsIgnoreCase("default")) {
					// Swapping rather than shifting means the folder formerly at index 0 takes the
					// old position of "default".
					if (index != 0) {
						String tmp = dirNames[0];
						dirNames[0] = dirNames[index];
						dirNames[index] = tmp;
					}
					break;
				}
			}

			// Cleared first because setOptions(STYLES, ...) reloads styles on the same instance.
			styleNames.setLength(0);
			OptionVO[] newStyles = new OptionVO[dirNames.length];
			for (int i = 0; i < dirNames.length; i++) {
				newStyles[i] = new OptionVO();
				newStyles[i].name = "1_" + dirNames[i];
				newStyles[i].value = dirNames[i];

				for (index = 0; index < styleProps.length; index++) {
					if (styleProps[index].name.endsWith("_" + dirNames[i])) {
						newStyles[i].name = styleProps[index].name;
						// A blank value keeps the folder name as the label.
						if (styleProps[index].value != null && styleProps[index].value.trim().length() > 0)
							newStyles[i].value = styleProps[index].value;
						break;
					}
				}

				// Names starting with '1' mark enabled styles
				if (newStyles[i].name.charAt(0) == '1')
					styleNames.append(newStyles[i].name).append(',');
			}

			styles = newStyles;
		} else {
			// Thrown from loadForumSetting and setOptions, so startup fails when the styles folder
			// is missing.
			throw new Exception("Styles directory does not exist!");
		}
	}

	/**
	 * Each line of the section's text becomes one option, split at the first '=' with both sides
	 * trimmed; "a=b=c" gives name "a" and value "b=c", while a line with no '=' sets only the
	 * name. Empty text still yields one option with an empty name, because splitting "" gives one
	 * element.
	 */
	private OptionVO[] loadOptions(int section) {
		OptionVO[] options = null;

		// Carriage returns are removed first so Windows line endings do not stay attached to
		// values.
		String text = AppUtils.replaceStr(sections[section].getTextContent().trim(), "\r", "");
		String[] list = text.split("\n");
		int index = 0;

		options = new OptionVO[list.length];
		for (int i = 0; i < options.length; i++) {
			options[i] = new OptionVO();
			index = list[i].indexOf('=');
			if (index >= 0) {
				options[i].name = list[i].substring(0, index).trim();
				options[i].value = list[i].substring(index + 1).trim();
			} else {
				options[i].name = list[i].trim();
			}
		}

		return options;
	}

	private void loadIpLists() {
		// One address or pattern per line; empty text gives a one-element array holding "".
		bannedIPs = getString(ACCESS, "ipBanned").replace("\r", "").split("\n");
		allowedIPs = getString(ACCESS, "ipAllowed").replace("\r", "").split("\n");
		allowedAdminIPs = getString(ACCESS, "ipAdminAllowed").replace("\r", "").split("\n");
	}

	/**
	 * Whitespace-only text counts as missing, but non-blank text is returned untrimmed.
	 */
	public String getString(int section, String itemName, String defaultValue) {
		String value = null;
		org.w3c.dom.Element item = XMLUtils.getSubElement(sections[section], itemName);
		value = item.getTextContent();
		if (value == null || value.trim().length() == 0)
			value = defaultValue;

		return value;
	}

	public String getString(int section, String itemName) {
		String value = null;
		String defaultValue = null;

		org.w3c.dom.Element item = XMLUtils.getSubElement(sections[section], itemName);
		value = item.getTextContent();
		// A blank item falls back to its "default" attribute; the result is never null, because a
		// null value becomes emptyString.
		if (value == null || value.trim().length() == 0) {
			defaultValue = item.getAttribute("default");
			if (defaultValue != null)
				value = defaultValue;
		}

		if (value == null)
			value = emptyString;

		return value;
	}

	/**
	 * Double quotes become &quot; and line breaks become the two characters \n. For example, a"b
	 * CRLF c becomes a&quot;b\nc on one line.
	 */
	public String getHTMLStr(int section, String itemName, String defaultValue) {
		String value = getString(section, itemName, defaultValue);
		value = AppUtils.replaceStr(value, "\"", "&quot;");
		value = AppUtils.replaceStr(value, "\r", "");
		value = AppUtils.replaceStr(value, "\n", "\\n");

		return value;
	}

	/**
	 * Applies the same escaping as the three-argument form, with the fallback taken from the
	 * item's "default" attribute.
	 */
	public String getHTMLStr(int section, String itemName) {
		String value = getString(section, itemName);
		value = AppUtils.replaceStr(value, "\"", "&quot;");
		value = AppUtils.replaceStr(value, "\r", "");
		value = AppUtils.replaceStr(value, "\n", "\\n");

		return value;
	}

	/**
	 * Non-blank text is parsed as it stands, without trimming; text that fails to parse leaves 0,
	 * and only blank text uses defaultValue.
	 */
	public int getInt(int section, String itemName, int defaultValue) {
		int value = 0;
		org.w3c.dom.Element item = XMLUtils.getSubElement(sections[section], itemName);
		String numStr = item.getTextContent();
		if (numStr == null || numStr.trim().length() == 0) {
			value = defaultValue;
		} else {
			try {
				value = Integer.parseInt(numStr);
			} catch (Exception ex) {
			}
		}

		return value;
	}

	// Like getInt, but a zero value also falls back to the default
	public int getPInt(int section, String itemName, int defaultValue) {
		int value = 1;
		org.w3c.dom.Element item = XMLUtils.getSubElement(sections[section], itemName);
		String numStr = item.getTextContent();
		if (numStr == null || numStr.trim().length() == 0) {
			value = defaultValue;
		} else {
			try {
				value = Integer.parseInt(numStr);
			} catch (Exception ex) {
			}
			if (value == 0)
				value = defaultValue;
		}

		return value;
	}

	/**
	 * Blank text falls back to the "default" attribute, and a missing attribute or any parse
	 * failure yields 0.
	 */
	public int getInt(int section, String itemName) {
		int value = 0;
		String numStr = null;
		org.w3c.dom.Element item = XMLUtils.getSubElement(sections[section], itemName);
		numStr = item.getTextContent();

		try {
			if (numStr == null || numStr.trim().length() == 0) {
				numStr = item.getAttribute("default");
				if (numStr != null && numStr.length() > 0)
					value = Integer.parseInt(numStr);
			} else {
				value = Integer.parseInt(numStr);
			}
		} catch (Exception ex) {
		}
		return value;
	}

	/**
	 * Replaces the whole text of a section, re-parses it when it is the censor or styles list,
	 * then saves; for other sections the cached fields are not refreshed here.
	 */
	public void setOptions(int section, String options) throws Exception {
		sections[section].setTextContent(options);
		if (section == CENSOR) {
			censorWords = loadOptions(CENSOR);
		} else if (section == STYLES) {
			loadStyles();
		}

		saveSetting();
	}

	/**
	 * Finds the section whose element name matches classname, ignoring case, writes each request
	 * parameter into the item of the same name, reloads the cached fields of that section and
	 * saves. Names that match no section leave everything unchanged; for credits and other
	 * sections without a reload branch, the values are only written and saved.
	 */
	public void setValues(String classname, HttpServletRequest request) throws Exception {
		int section = 0;
		for (int i = 1; i < sections.length; i++) {
			if (sections[i].getNodeName().equalsIgnoreCase(classname)) {
				section = i;
				break;
			}
		}

		if (section > 0) {
			Enumeration<?> enumArr = request.getParameterNames();
			String name = null;
			String value = null;
			String[] values = null;
			org.w3c.dom.Element item = null;
			boolean loadHotTags = false;

			while (enumArr.hasMoreElements()) {
				name = (String) enumArr.nextElement();
				value = PageUtils.getParam(request, name);
				// Parameters prefixed "[chk]" name checkbox groups: values ["a", "", "b"] are
				// joined as "a,b" and stored in the item named by the rest of the parameter name.
				if (name.startsWith("[chk]")) {
					// Checkbox groups are joined into a comma-separated list
					values = request.getParameterValues(name);
					value = "";
					for (int i = 0; i < values.length; i++) {
						if (values[i].length() > 0)
							value += "," + values[i];
					}
					if (value.length() > 0)
						value = value.substring(1);

					item = XMLUtils.getSubElement(sections[section], name.substring(5));
					item.setTextContent(applyLimits(value, item));
				} else if (!(name.equalsIgnoreCase("act") || name.equalsIgnoreCase("submit"))) {
					item = XMLUtils.getSubElement(sections[section], name);

					if (section == BASEINFO) {
						// A blank password field keeps the stored mail password instead of erasing
						// it.
						if (name.equals("sysMailPasswd") && value.length() == 0)
							continue;
					} else if (section == DISPLAY) {
						// The comparison must run before setTextContent below overwrites the old
						// text.
						if ((name.equals("maxTagCount") || name.equals("hotTags"))
								&& !value.equals(item.getTextContent()))
							loadHotTags = true;
					}
					item.setTextContent(applyLimits(value, item));
				}
			}

			if (section == BASEINFO) {
				forumName = getString(BASEINFO, "forumName");
				adminMailAddr = getString(BASEINFO, "adminMailAddr");
				loadSiteInfo();
			} else if (section == DISPLAY) {
				defaultStyle = getString(DISPLAY, "defaultStyle");
				loadShowHotlinks();
				loadDisplayOptions();
				// Display changes such as page sizes affect cached board topic lists, so they are
				// reset; hot tags are reloaded only when their inputs changed.
				CacheManager.getInstance().resetBoardTopicList();
				if (loadHotTags)
					CacheManager.getInstance().loadHotTags(false);
			} else if (section == FUNCTIONS) {
				loadFunctionOptions();
			} else if (section == ACCESS) {
				loadIpLists();
			} else if (section == SEO) {
				loadSeoOptions();
			}

			saveSetting();
		}
	}

	/**
	 * Turns a list such as "recent, hot" into "NH": any name containing "recent" gives 'N', and
	 * any other name gives its first letter in upper case; blank entries are skipped.
	 */
	private void loadShowHotlinks() {
		String[] names = getString(DISPLAY, "showHotlinks").split(",");
		StringBuilder links = new StringBuilder();
		String name = null;

		for (int i = 0; i < names.length; i++) {
			name = names[i].trim();
			if (name.length() > 0) {
				if (name.indexOf("recent") >= 0)
					links.append('N');
				else
					links.append(name.toUpperCase().charAt(0));
			}
		}

		showHotlinks = links.toString();
	}

	// Clamps a numeric value to the item's "min"/"max" attributes
	private static String applyLimits(String value, Element item) throws Exception {
		String limit = item.getAttribute("min");
		if (limit != null && limit.length() > 0) {
			value = value.replace('+', ' ').trim();
			int val = Integer.parseInt(limit.replace('+', ' ').trim());
			if (Integer.parseInt(value) < val)
				value = limit;
		}

		limit = item.getAttribute("max");
		if (limit != null && limit.length() > 0) {
			value = value.replace('+', ' ').trim();
			int val = Integer.parseInt(limit.replace('+', ' ').trim());
			if (Integer.parseInt(value) > val)
				value = limit;
		}

		return value;
	}

	/**
	 * Returns the current values of the named style options. A value stored as an attribute on the
	 * style's mycss element wins; otherwise it is read from ejforum.css using the first
	 * "selector{property/...}" entry that styles.props gives for that name.
	 */
	public Properties getStyleValues(String styleID, String[] names) throws Exception {
		Element mycss = XMLUtils.getSubElement(settingRoot, "mycss");
		Element styleElem = XMLUtils.getSubElement(mycss, styleID);
		Properties values = new Properties();
		File propFile = new File(appContext.getRealPath() + "WEB-INF/styles.props");
		// A missing or unreadable styles.props leaves the map empty, so values without a stored
		// attribute come back as empty strings.
		try {
			if (propFile.exists()) {
				FileInputStream in = new FileInputStream(propFile);
				try {
					values.load(in);
				} finally {
					in.close();
				}
			}
		} catch (Exception ex) {
		}

		String name = null;
		String value = null;
		String[] props = null;
		int index;
		String style = AppUtils.getStringFromFile(getStyleFilePath(styleID, "ejforum.css"));
		Pattern reg = null;
		Matcher mtc = null;

		Properties oldValues = new Properties();
		for (int k = 0; k < names.length; k++) {
			name = names[k];
			value = styleElem.getAttribute(name);
			if (value == null || value.trim().length() <= 0) {
				// No stored value: read the current one from the stylesheet
				String propValue = values.getProperty(name);
				if (propValue != null) {
					props = propValue.split(",");
					index = props[0].indexOf('{');
					if (index > 0) {
						String prefixStr = props[0].substring(0, index);
						String postfixStr = props[0].substring(index + 1);
						if (postfixStr.endsWith("}"))
							postfixStr = postfixStr.substring(0, postfixStr.length() - 1);
						String[] postfixes = postfixStr.split("/");
						// Matches a rule that starts a line with the selector, followed by the
						// first listed property inside its braces, and captures the value up to
						// ';', a line break or '}'.
						reg = Pattern.compile(
								"^" + prefixStr.replace(".", "\\.") + "\\s*\\{[^\\}]*?[;\\{\\s]" + postfixes[0] + "\\s*:([^\\}]+?)[;\\r\\n\\}]",
								Pattern.MULTILINE + Pattern.CASE_INSENSITIVE + Pattern.UNICODE_CASE);
						mtc = reg.matcher(style);
						if (mtc.find()) {
							value = mtc.group(1).trim();

							// Shorthand values are cut to their first word, except for font
							// properties; for background a second word that is a colour or url()
							// is kept, so "#fff url(a.png) repeat" becomes "#fff url(a.png)".
							if (!postfixes[0].toLowerCase().startsWith("font")) {
								index = value.indexOf(" ");
								if (index > 0) {
									String secondStr = value.substring(index).trim();
									value = value.substring(0, index).trim();
									if (postfixes[0].toLowerCase().equals("background")
											&& (secondStr.startsWith("#") || secondStr.toLowerCase().startsWith("url("))) {
										index = secondStr.indexOf(" ");
										if (index > 0)
											value += " " + secondStr.substring(0, index).trim();
										else
											value += " " + secondStr;
									}
								}
							}
						}
					}
				}
			}

			if (value == null)
				value = emptyString;
			// Single quotes become double quotes, so values such as font names use one quoting
			// style.
			value = value.replace('\'', '"');

			if (names[k].equals("PageWidth")) {
				// A full-width page is reported as "0px", the inverse of the mapping in
				// setStyleValues.
				if (value.equals("100%") || value.equals(emptyString))
					value = "0px";
			}

			oldValues.put(names[k], value);
		}

		return oldValues;
	}

	/**
	 * Rewrites the style's ejforum.css and ejf_editor.css from the submitted values, records each
	 * applied value as an attribute on the style's mycss element, then saves both files and the
	 * settings document. getStyleFilePath runs first, so an invalid styleID throws before anything
	 * is read or written.
	 */
	public void setStyleValues(HttpServletRequest request) throws Exception {
		String styleID = PageUtils.getParam(request, "styleID");
		String cssFile = getStyleFilePath(styleID, "ejforum.css");
		String editorFile = getStyleFilePath(styleID, "ejf_editor.css");
		Element mycss = XMLUtils.getSubElement(settingRoot, "mycss");
		Element styleElem = XMLUtils.getSubElement(mycss, styleID);
		// An element that already holds attributes is removed and fetched again by name before any
		// value is set.
		if (styleElem.hasAttributes()) {
			mycss.removeChild(styleElem);
		}
		styleElem = XMLUtils.getSubElement(mycss, styleID);

		String name = null;
		String value = null;
		Properties values = new Properties();
		File propFile = new File(appContext.getRealPath() + "WEB-INF/styles.props");
		try {
			if (propFile.exists()) {
				FileInputStream in = new FileInputStream(propFile);
				try {
					values.load(in);
				} finally {
					in.close();
				}
			}
		} catch (Exception ex) {
		}

		String[] style = new String[2];
		style[0] = AppUtils.getStringFromFile(cssFile);
		style[1] = AppUtils.getStringFromFile(editorFile);

		Enumeration<?> enumArr = request.getParameterNames();
		while (enumArr.hasMoreElements()) {
			name = (String) enumArr.nextElement();
			value = PageUtils.getParam(request, name);
			// Empty inputs are skipped, so their declarations in the stylesheets stay as they are.
			if (value.length() == 0 || name.equalsIgnoreCase("act") || name.equalsIgnoreCase("submit")
					|| name.equalsIgnoreCase("styleID"))
				continue;

			if (name.equals("PageWidth")) {
				// A width starting with "0" means full width, "100%"; a number such as "960"
				// becomes "960px".
				if (value.startsWith("0")) {
					value = "100%";
				} else {
					if (!value.toLowerCase().endsWith("px"))
						value += "px";
				}
			} else if (name.equals("WinBg")) {
				// At full width the window background takes the page background value.
				if (PageUtils.getParam(request, "PageWidth").startsWith("0"))
					value = PageUtils.getParam(request, "PageBg");
			}
			applyStyleValue(name, value, styleElem, values, style);
		}

		AppUtils.saveStringToFile(style[0], cssFile);
		AppUtils.saveStringToFile(style[1], editorFile);

		saveSetting();
	}

	/**
	 * For each selector entry in the name's styles.props mapping, and each '/'-separated property
	 * in it, the value is written in the first place that fits. That is an existing declaration in
	 * the main sheet, then one in the editor sheet, then the top of an existing rule in either
	 * sheet; failing all of these, a new rule is appended to the main sheet. Names absent from
	 * styles.props are ignored.
	 */
	private void applyStyleValue(String name, String value, Element styleElem, Properties values, String[] style) {
		String[] props = null;
		int index;
		String prefixStr = null;
		String[] postfixes = null;
		Pattern reg = null;
		Matcher mtc = null;

		String propValue = values.getProperty(name);
		if (propValue == null)
			return;
		props = propValue.split(",");
		try {
			for (int i = 0; i < props.length; i++) {
				index = props[i].indexOf('{');
				if (index > 0) {
					prefixStr = props[i].substring(0, index);
					propValue = props[i].substring(index + 1);
					if (propValue.endsWith("}"))
						propValue = propValue.substring(0, propValue.length() - 1);
					postfixes = propValue.split("/");
					for (int k = 0; k < postfixes.length; k++) {
						if (postfixes[k].trim().length() == 0)
							continue;

						// Replace an existing property, else add it to an existing rule, else append a new rule
						reg = Pattern.compile("^" + prefixStr.replace(".", "\\.") + "(\\s*\\{[^\\}]*?[;\\{\\s]" + postfixes[k] + "\\s*:)([^\\}]+?)([;\\r\\n\\}])",
										Pattern.MULTILINE + Pattern.CASE_INSENSITIVE + Pattern.UNICODE_CASE);
						mtc = reg.matcher(style[0]);
						if (mtc.find()) {
							style[0] = replaceStyleValue(prefixStr, postfixes[k], value, mtc);
						} else {
							mtc = reg.matcher(style[1]);
							if (mtc.find()) {
								style[1] = replaceStyleValue(prefixStr, postfixes[k], value, mtc);
							} else {
								reg = Pattern.compile("^" + prefixStr.replace(".", "\\.") + "(\\s*\\{)",
										Pattern.MULTILINE + Pattern.CASE_INSENSITIVE + Pattern.UNICODE_CASE);
								mtc = reg.matcher(style[0]);
								if (mtc.find()) {
									style[0] = replaceStyleProperty(prefixStr, postfixes[k], value, mtc);
								} else {
									mtc = reg.matcher(style[1]);
									if (mtc.find()) {
										style[1] = replaceStyleProperty(prefixStr, postfixes[k], value, mtc);
									} else {
										style[0] = style[0].trim() + "\r\n" + prefixStr + "{ " + postfixes[k] + ":" + value + "; }";
									}
								}
							}
						}
					}

					// Set once per selector entry, so the attribute holds the value whatever sheet
					// was changed.
					styleElem.setAttribute(name, value);
				}
			}
		} catch (Exception ex) {
			// Errors such as a malformed pattern are logged and swallowed, so the remaining
			// parameters are still applied.
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}

	/**
	 * Replaces the first matched declaration but keeps the trailing words of a shorthand. For
	 * background, old "#fff url(a.png) no-repeat" and new "#000" give "#000 no-repeat", since the
	 * url() word is dropped with the colour; for other non-font properties only the first word is
	 * replaced.
	 */
	private String replaceStyleValue(String prefix, String postfix, String value, Matcher mtc) {
		String newValue = null;
		StringBuffer sb = null;
		if (!postfix.toLowerCase().startsWith("font")) {
			String otherValue = mtc.group(2).trim();
			int index = otherValue.indexOf(" ");
			if (index > 0) {
				otherValue = otherValue.substring(index).trim();
				if (postfix.toLowerCase().equals("background")
						&& (otherValue.startsWith("#") || otherValue.toLowerCase().startsWith("url("))) {
					index = otherValue.indexOf(" ");
					if (index > 0)
						otherValue = otherValue.substring(index).trim();
					else
						otherValue = emptyString;
				}
				if (otherValue.length() > 0)
					newValue = value + " " + otherValue;
				else
					newValue = value;
			} else {
				newValue = value;
			}
		} else {
			newValue = value;
		}
		sb = new StringBuffer();
		// quoteReplacement makes '$' and '\' in the value literal, and the whole match, selector
		// included, is rebuilt from the prefix and group 1.
		mtc.appendReplacement(sb, Matcher.quoteReplacement(prefix + " " + mtc.group(1).trim() + " " + newValue + mtc.group(3)));
		mtc.appendTail(sb);
		return sb.toString();
	}

	// Builds the path of a file in a style folder, which must lie inside the styles directory
	private String getStyleFilePath(String styleID, String fileName) throws Exception {
		String basePath = appContext.getRealPath() + "styles";
		String path = basePath + "/" + styleID + "/" + fileName;
		// The trailing separator requires the canonical path to lie strictly inside the styles
		// directory, so "../x" or a sibling folder named "styles2" is rejected.
		String baseDir = new File(basePath).getCanonicalPath() + File.separator;
		if (styleID == null || !new File(path).getCanonicalPath().startsWith(baseDir))
			throw new Exception("Invalid style: " + styleID);
		return path;
	}

	/**
	 * Inserts "property:value; " directly after the opening brace of the first matching rule, so
	 * the new declaration comes before the existing ones.
	 */
	private static String replaceStyleProperty(String prefix, String postfix, String value, Matcher mtc) {
		StringBuffer sb = new StringBuffer();
		mtc.appendReplacement(sb, Matcher.quoteReplacement(prefix + " " + mtc.group(1).trim() + " " + postfix + ":" + value + "; "));
		mtc.appendTail(sb);
		return sb.toString();
	}

}

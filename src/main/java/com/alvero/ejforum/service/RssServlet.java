/*
 * Serves RSS 2.0 feeds for the newest or hottest topics, a board or one of its categories, a
 * user's topics, or a user's short messages, chosen by the fid, uid and act parameters. doGet
 * first decides access from guest rights or the board's guest flag. Failing that, it checks HTTP
 * Basic credentials resolved to a group, and a listed moderator of the board is raised to group
 * 'M'. With no access it answers 401 with a challenge. Otherwise it fetches the rows and writes
 * the channel and one item per row by hand, and failures after the access check are logged and
 * answered with 417.
 */
package com.alvero.ejforum.service;

import com.alvero.ejforum.common.CacheManager;
import com.alvero.ejforum.common.ForumSetting;
import com.alvero.ejforum.common.IConstants;
import com.alvero.ejforum.data.BoardDAO.BoardVO;
import com.alvero.ejforum.data.BoardDAO.CatVO;
import com.alvero.ejforum.data.GroupDAO.GroupVO;
import com.alvero.ejforum.data.ShortMsgDAO;
import com.alvero.ejforum.data.ShortMsgDAO.ShortMsgVO;
import com.alvero.ejforum.data.TopicDAO;
import com.alvero.ejforum.data.TopicDAO.TopicInfo;
import com.alvero.ejforum.data.UserDAO;
import com.alvero.ejforum.util.AppUtils;
import com.alvero.ejforum.util.PageUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Base64;

public class RssServlet extends HttpServlet {
	public static final long serialVersionUID = 4L;

	/**
	 * Both are built in init from PageUtils.charset, so the XML declaration and the Content-Type
	 * name the same encoding. doGet depends on init having run.
	 */
	private static String contentType = null;
	private static String xmlHeader = null;
	private static Base64.Decoder base64Decoder = Base64.getDecoder();

	public RssServlet() {
		super();
	}

	public void init() throws ServletException {
		contentType = (new StringBuilder("application/xml;charset="))
				.append(PageUtils.charset).toString();
		xmlHeader = (new StringBuilder(
				"<?xml version=\"1.0\" encoding=\""))
				.append(PageUtils.charset).append("\"?>\n").toString();

		System.out.println("EasyJForum: Rss servlet initialized.");
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// A missing fid means a user feed: uid is then required, or the answer is 404. The id
		// becomes "u_" plus the user, so uid=tom gives u_tom. act is read only in this case, so
		// act=sms has no effect together with fid.
		String forumId = request.getParameter("fid");
		String action = null;
		if (forumId == null || forumId.length() == 0) {
			String userId;
			if ((userId = PageUtils.getParam(request, "uid")) == null
					|| userId.length() == 0) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			forumId = (new StringBuilder("u_")).append(userId).toString();
			action = request.getParameter("act");
		}

		char groupId = 'G';
		BoardVO board = null;
		int accessGranted = 0;
		CacheManager cacheMgr = CacheManager.getInstance();
		String sectionId = null;

		// 前台匿名访问权限
		if (forumId.equals("new") || forumId.equals("hot")) {
			// The new and hot feeds open without login when the guest group has the visit-forum
			// right.
			GroupVO group = cacheMgr.getGroup(groupId);
			if (group.rights.indexOf(IConstants.PERMIT_VISIT_FORUM) >= 0)
				accessGranted = 1;
		} else if (forumId.startsWith("u_")) {
			// A user's topic feed opens to guests with the view-user-info right. The sms feed
			// never opens here and always needs credentials.
			if (action == null || !action.equals("sms")) {
				GroupVO group = cacheMgr.getGroup(groupId);
				if (group.rights.indexOf(IConstants.PERMIT_VIEW_USERINFO) >= 0) // C:阅读
					accessGranted = 1;
			}
		} else { // access board
			// Any other fid must parse as a board number, and an unknown board gives 404. A
			// non-numeric fid throws NumberFormatException here, before the try below, so it does
			// not become a 417.
			if ((board = cacheMgr.getBoard(Integer.parseInt(forumId))) == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			sectionId = String.valueOf(board.sectionID);
			if (board.allowGroups != null && board.allowGroups.indexOf('G') >= 0)
				accessGranted = 1; // 'G'表示Guest Group
		}

		// 如果accessGranted=0，则检查Group权限
		if (accessGranted == 0) {
			// The text after "Basic " is decoded and split at the first colon, so "tom:pw" gives
			// user tom and password pw. With no colon the user name is empty and nothing is looked
			// up.
			String authUser = null;
			String authToken;
			if ((authToken = request.getHeader("authorization")) != null
					&& authToken.startsWith("Basic")) {
				String userPwd;
				String userName = (userPwd = new String(base64Decoder
						.decode(authToken.substring(6))))
						.substring(0, Math.max(userPwd.indexOf(":"), 0));
				String password = userPwd.substring(userPwd
						.indexOf(":") + 1);
				if (userName.length() > 0 && password.length() > 0) {
					try {
						// The password is digested before the lookup. An unknown pair yields 'G'
						// from getUserGroupID, and a lookup error is only logged, so both cases
						// leave groupId at 'G' and the request is refused below.
						String digest = AppUtils.digestData(password);
						groupId = UserDAO.getInstance().getUserGroupID(userName, digest);
						authUser = userName;
						// This applies only on a board feed and for groups at or below '9' in char
						// order, which covers member groups '1' to '9'. The lowercased name is
						// searched in the moderator list wrapped as ",a,b,", so a partial name
						// cannot match.
						if (board != null && groupId <= '9') {
							if ((new StringBuilder(","))
									.append(board.moderator).append(",")
									.toString()
									.indexOf((new StringBuilder(","))
													.append(userName.toLowerCase())
													.append(",").toString()) >= 0)
								groupId = 'M'; // group = moderator
						}
					} catch (Exception e) {
						PageUtils.log(request, "RssServlet1", e.toString(), e);
					}
				}
			}
			if (groupId != 'G') { // 前台匿名访问权限已经判断过，这里不再处理
				if (forumId.startsWith("u_")) {
					if (action != null && action.equals("sms")) { // 个人短消息
						// Personal messages go only to the feed's own user: the authenticated name
						// must equal the part after "u_", ignoring case, whatever the group.
						if (authUser != null
								&& authUser.equalsIgnoreCase(forumId.substring(2)))
							accessGranted = 1;
					} else {
						GroupVO group = cacheMgr.getGroup(groupId);
						if (group.rights.indexOf(IConstants.PERMIT_VIEW_USERINFO) >= 0) // C:阅读
							accessGranted = 1;
					}
				} else {
					// For new and hot, where board is null, only the group's visit right counts.
					// On a board the group must also appear in allowGroups.
					if (board == null || (board.allowGroups != null
							&& board.allowGroups.indexOf(groupId) >= 0)) {
						GroupVO group = cacheMgr.getGroup(groupId);
						if (group.rights.indexOf(IConstants.PERMIT_VISIT_FORUM) >= 0) // A:浏览论坛
							accessGranted = 1;
					}
				}
			}
			// The 401 carries a Basic challenge named after the server, so feed readers can ask
			// for a login and retry.
			if (accessGranted == 0) {
				response.setHeader("WWW-Authenticate",
						new StringBuilder("Basic realm=\"")
								.append(request.getServerName()).append("\"")
								.toString());
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
		}

		// The style parameter sets the mode by its first character only for clients that
		// PageUtils.isUserAgent2 accepts, and never on user feeds. Mode '1' puts the full topic
		// content into each item.
		char scriptMode = '0';
		if (PageUtils.isUserAgent2(request) && !forumId.startsWith("u_")) {
			String script;
			if ((script = request.getParameter("style")) != null
					&& script.length() > 0)
				scriptMode = script.charAt(0);
		}
		String sortField = null;
		if (board != null)
			sortField = board.sortField;

		int pageNo = PageUtils.getPageNo(request.getParameter("page"));
		try {
			// 防止SQL注入攻击
			if (forumId != null && forumId.indexOf('\'') >= 0)
				throw new Exception(
						(new StringBuilder(
								"Suspicious SQL injection attack: "))
								.append(PageUtils.getRemoteAddr(request))
								.append(" ").append(request.getRequestURL())
								.toString());

			ArrayList topics = null;
			ArrayList tblTopics = null;
			String forumName;
			String title;
			String description;
			String forumAddr;
			PrintWriter out;
			// The sms feed writes its own channel and returns early, so none of the topic-feed
			// code below runs for it.
			if (action != null && action.equals("sms")
					&& forumId.startsWith("u_")) { // 个人短消息
				topics = ShortMsgDAO.getInstance().getFeedShortMsgs(
								forumId.substring(2), pageNo);
				ForumSetting forumSetting = ForumSetting.getInstance();
				forumName = forumSetting.getForumName();
				title = forumName + "_我的短消息";
				description = forumName + "我的最新短消息";

				forumAddr = PageUtils.getForumURL(request);
				response.setContentType(contentType);
				out = response.getWriter();

				out.write(xmlHeader);
				out.write("<rss version=\"2.0\"><channel>\n");
				out.write("<title>");
				// The title is XML-escaped after each &nbsp; becomes a space. The description and
				// link here are written unescaped.
				out.write(AppUtils.formatToXMLStr(AppUtils.replaceStr(title, "&nbsp;", " ")));
				out.write("</title>\n");
				out.write("<description>");
				out.write(description);
				out.write("</description>\n");
				out.write("<language>zh-CN</language>");
				out.write("<link>");
				out.write(forumAddr);
				out.write("</link>\n");

				if (topics != null) {
					ShortMsgVO smsVo = null;
					String userName = null;
					String msgContent = null;
					StringBuilder topicbuf = new StringBuilder();
					topicbuf.append(forumAddr).append("member/sms_list.jsp");
					String topicURL = topicbuf.toString(); // 所有短消息块指向的URL相同
					for (int i = 0; i < topics.size(); i++) {
						smsVo = (ShortMsgVO) topics.get(i);
						userName = smsVo.fromUser;
						if (smsVo.nickname != null && smsVo.nickname.length() != 0)
							userName = smsVo.nickname;
						// Line breaks become <br/> inside the CDATA description. \r is removed
						// first, so each CRLF gives a single break.
						smsVo.message = AppUtils.replaceStr(smsVo.message, "\r", "");
						smsVo.message = AppUtils.replaceStr(smsVo.message, "\n", "<br/>");

						topicbuf.setLength(0);
						topicbuf.append("<style>");
						topicbuf.append(".content{font-size:14px;LINE-HEIGHT:20px}");
						topicbuf.append(".content P{margin:0px}");
						topicbuf.append("</style>");
						topicbuf.append("<div class=content>");
						topicbuf.append(smsVo.message);
						topicbuf.append("</div><br>");
						msgContent = topicbuf.toString();

						// Title, author and description are wrapped in CDATA sections, so markup
						// in them passes through rather than being escaped.
						out.write("<item><title><![CDATA[");
						out.write(smsVo.title); 
						out.write("]]></title>\n");
						out.write("<link><![CDATA[");
						out.write(topicURL);
						out.write("]]></link><author><![CDATA[");
						out.write(userName);
						out.write("]]></author><pubDate>");
						out.write(smsVo.createTime);
						out.write("</pubDate>\n");
						out.write("<description><![CDATA[");
						out.write(msgContent);
						out.write("]]></description>\n");
						out.write("</item>\n");
					}
				}

				out.write("</channel></rss>\n");
				out.flush();
				out.close();
				return;
			}

			// 支持分类讨论区
			int catId = -1;
			// Without cid, catId stays -1, and the category title below is skipped because it
			// needs catId > 0.
			if (request.getParameter("cid") != null)
				catId = PageUtils.getIntParam(request, "cid");
			tblTopics = TopicDAO.getInstance().getFeedTopics(sectionId, forumId, sortField, catId,
					scriptMode, pageNo);

			ForumSetting forumSetting = ForumSetting.getInstance();
			forumName = forumSetting.getForumName();
			title = null;
			description = null;
			// The channel title and description follow the feed kind. A board with no brief uses
			// its title as the description, and the title is the category name when cid names a
			// known category.
			if (forumId.equals("new")) {
				title = forumName + "_最新发表";
				description = forumName + "最新发表的主题";
			} else if (forumId.equals("hot")) {
				title = forumName + "_最新热贴";
				description = forumName + "最新的热门主题";
			} else if (forumId.startsWith("u_")) {
				title = forumId.substring(2) + "_最新发表";
				description = forumId.substring(2) + "最新发表的主题";
			} else if (board != null) {
				title = board.boardName;
				description = board.brief;
				if (catId > 0) {
					CatVO cat = board.getCatVO(catId);
					if (cat != null)
						title = cat.catName;
				}
				if (description == null)
					description = title;
			} else {
				title = forumName;
				description = forumName;
			}

			forumAddr = PageUtils.getForumURL(request);
			response.setContentType(contentType);
			out = response.getWriter();

			out.write(xmlHeader);
			out.write("<rss version=\"2.0\"><channel>\n");
			out.write("<title>");
			out.write(AppUtils.formatToXMLStr(AppUtils.replaceStr(title, "&nbsp;", " ")));

			out.write("</title>\n");
			out.write("<description>");
			out.write(AppUtils.formatToXMLStr(description));
			out.write("</description>\n");
			out.write("<language>zh-CN</language>");
			out.write("<link>");
			out.write(forumAddr);
			out.write("</link>\n");

			if (tblTopics != null) {
				TopicInfo topic = null;

				StringBuilder topicbuf = new StringBuilder();
				String userID = null;
				String nickname = null;
				String userName = null;

				String summary = null;
				char topScope;

				int hotTopicPosts = forumSetting.hotTopicPosts;
				int hotTopicVisits = forumSetting.hotTopicVisits;
				CatVO cat = null;
				int lastCatID = 0;

				for (int i = 0; i < tblTopics.size(); i++) {
					topic = (TopicInfo) tblTopics.get(i);
					topicbuf.setLength(0);

					// The buffer starts as " (", which has length 2. Length > 2 therefore means a
					// mark is already present: each later mark is preceded by "/", and the closing
					// ")" is added only when at least one mark exists.
					topicbuf.append(" (");
					topScope = topic.topScope;
					if (topScope < 'N')
						topicbuf.append("TOP");

					if (topic.attachIcon != null) {
						// The image icon 'I' takes precedence over media 'F', so a topic with both
						// shows only the image mark. 'A' is marked independently.
						if (topic.attachIcon.indexOf('I') >= 0) {
							if (topicbuf.length() > 2)
								topicbuf.append('/');
							topicbuf.append("图");
						} else if (topic.attachIcon.indexOf('F') >= 0) {
							if (topicbuf.length() > 2)
								topicbuf.append('/');
							topicbuf.append("媒"); // 多媒体
						}
						if (topic.attachIcon.indexOf('A') >= 0) {
							if (topicbuf.length() > 2)
								topicbuf.append('/');
							topicbuf.append("附件");
						}
					}
					if (topic.reward > 0) {
						if (topicbuf.length() > 2)
							topicbuf.append('/');
						topicbuf.append("悬赏").append(' ').append(topic.reward);
					}
					if (topic.specType == 'V') {
						if (topicbuf.length() > 2)
							topicbuf.append('/');
						topicbuf.append("投票");
					}
					if (topic.isDigest == 'T') {
						if (topicbuf.length() > 2)
							topicbuf.append('/');
						topicbuf.append("精");
					}
					// 热门主题标记 “热”
					if ((topic.replies > hotTopicPosts) || (topic.visits + topic.diggs
									* forumSetting.diggsVsVisits >= hotTopicVisits)) {
						// A topic is hot when its replies exceed hotTopicPosts, or when visits +
						// diggs * diggsVsVisits reaches hotTopicVisits. For example, 80 visits and
						// 5 diggs at weight 4 give 100, enough for a threshold of 100.
						if (topicbuf.length() > 2)
							topicbuf.append('/');
						topicbuf.append("热");
					}

					title = topic.title;
					if (topicbuf.length() > 2) {
						topicbuf.append(")");
						title = title + topicbuf.toString();
					}

					// 频道支持
					if (forumId.equals("new") || forumId.equals("hot")) {
						// On the new and hot feeds, board is reassigned for each topic and becomes
						// null for an unknown board. That value also decides the score column
						// below.
						if ((board = cacheMgr.getBoard(topic.boardID)) != null)
							title = "【" + board.plainName + "】" + title;
					} else if (topic.catID > 0 && board != null && board.isCatOK == 'T'
							&& (topScope == 'N' || topScope == '3')) {
						// The category is looked up again only when catID differs from the
						// previous topic's, so consecutive topics in one category reuse it. Only
						// topics with topScope 'N' or '3' get the prefix.
						if (topic.catID != lastCatID) {
							cat = board.getCatVO(topic.catID);
							lastCatID = topic.catID;
						}
						if (cat != null)
							title = "【" + cat.catName + "】" + title;
					}

					topicbuf.setLength(0);
					topicbuf.append(forumAddr).append("topic-");
					topicbuf.append(topic.topicID).append(".html");
					String topicURL = topicbuf.toString();

					userName = null;
					// A hidden-post topic gets an empty author. Otherwise the author is the
					// nickname, or the user ID when the nickname is empty.
					if (topic.isHidePost == 'T')
						userName = "";
					else {
						userID = topic.userID;
						if ((nickname = topic.nickname) != null
								&& nickname.length() != 0)
							userName = nickname;
						else
							userName = userID;
					}

					topicbuf.setLength(0);
					// style=1 时输出主题内容
					if (scriptMode == '1') {
						topicbuf.append("<style>");
						topicbuf.append(".content{font-size:14px;LINE-HEIGHT:20px}");
						topicbuf.append(".content P{margin:0px}");
						topicbuf.append(".anycode{BORDER:#9db3c5 1px dashed;FONT-SIZE:12px;");
						topicbuf.append("MARGIN:10px 20px;OVERFLOW:hidden;PADDING-BOTTOM:2px}");
						topicbuf.append(".anycode CODE{MARGIN:0.3em 0.3em 0.3em 1.0em;");
						topicbuf.append("LINE-HEIGHT:0.5em;PADDING:5px;DISPLAY:block;");
						topicbuf.append("FONT:14px \"Courier New\",Courier,monospace}");

						topicbuf.append(".quote{BORDER: #9db3c5 1px dashed;FONT-SIZE:14px;");
						topicbuf.append("MARGIN:10px 20px;OVERFLOW:hidden}");
						topicbuf.append(".quote H5{PADDING-TOP:3px;COLOR:#666666;LINE-HEIGHT:20px;");
						topicbuf.append("BORDER-BOTTOM:#9db3c5 1px dashed;PADDING-LEFT:6px;");
						topicbuf.append("margin:0px;font-size:12px}");
						topicbuf.append(".quotefooter{color:#996633;font-size:12px;padding-top:3px}");
						topicbuf.append(".quote BLOCKQUOTE{MARGIN:0.6em 0.5em 0.2em 1.5em}");
						topicbuf.append("</style>");
						// Media topics ('F') have their script converted to HTML before the defer
						// conversion, and both results are written back into the TopicInfo.
						if (topic.attachIcon != null
								&& topic.attachIcon.indexOf('F') >= 0)
							topic.content = TopicDAO.getInstance().convertScriptToHTML(topic.content);
						topic.content = TopicDAO.getInstance().convertScriptToDefer(topic.content);
						topicbuf.append("<div class=content>");
						topicbuf.append(topic.content);
						topicbuf.append("</div><br>");
					}
					topicbuf.append("<p style='color:#666666'>");
					topicbuf.append("<font size='-1'>");
					topicbuf.append("创建时间 ").append(topic.createTime);
					topicbuf.append(" 回复(").append(topic.replies);
					topicbuf.append(") 查看(").append(topic.visits);
					// The score count appears only when board is set and its scoreType is not 'N'.
					if (board != null && board.scoreType != 'N')
						topicbuf.append(") 评价(").append(topic.diggs);
					topicbuf.append(")</font></p>");
					summary = topicbuf.toString();

					out.write("<item><title><![CDATA[");
					out.write(title);
					out.write("]]></title>\n");
					out.write("<link><![CDATA[");
					out.write(topicURL);
					out.write("]]></link><author><![CDATA[");
					out.write(userName);
					out.write("]]></author><pubDate>");
					// pubDate uses lastPostTime, while the summary shows createTime.
					out.write(topic.lastPostTime);
					out.write("</pubDate>\n");
					out.write("<description><![CDATA[");
					out.write(summary);
					out.write("]]></description>\n");
					out.write("</item>\n");
				}
			}

			out.write("</channel></rss>\n");
			out.flush();
			out.close();
		} catch (Exception e) {
			// This covers errors after the access check, including a fid rejected for containing a
			// quote and DAO failures. They are logged and answered with 417.
			PageUtils.log(request, "RssServlet", e.toString(), e);
			response.sendError(HttpServletResponse.SC_EXPECTATION_FAILED);
		}
	}

	public void destroy() {
	}
}

/*
 * Serves an RSS 2.0 feed of forum topics, either for one board or for the forum-wide "new" and
 * "hot" lists. doGet first decides access: the guest group 'G' is checked against board or group
 * rights. If that fails, an HTTP Basic header is decoded, the user's group is looked up (board
 * moderators are raised to 'M') and checked again, and a 401 challenge is sent if access is still
 * refused. It then fetches topics from TopicDAO, builds channel and item text, and writes the XML
 * by hand in GBK. escapeXml protects plain element text and escapeCData protects text placed
 * inside CDATA sections.
 */
package com.alvero.ejforum.service;

import com.alvero.ejforum.common.CacheManager;
import com.alvero.ejforum.common.ForumSetting;
import com.alvero.ejforum.common.IConstants;
import com.alvero.ejforum.data.BoardDAO;
import com.alvero.ejforum.data.GroupDAO;
import com.alvero.ejforum.data.TopicDAO;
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

import sun.misc.BASE64Decoder;

/**
 * The RSS information service, it does not only provide forum RSS of RSS 2.0,
 * it also provides basic authentication and custom formats.
 * 
 */
public class RssServlet extends HttpServlet {

    public static final long serialVersionUID = 4L;

    /**
     * One static decoder is shared by every request this servlet handles, which is why its use
     * below is synchronized.
     */
    private static BASE64Decoder decoder = new BASE64Decoder();

    /**
     * @see javax.servlet.GenericServlet#init()
     */
    public void init() throws ServletException {
        // Goes to standard output only, not through PageUtils.log.
        System.out.println("EasyJForum: Rss servlet initialized.");
    }

    /**
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST requests get exactly the same feed and access checks as GET.
        doGet(request, response);
    }

    /**
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // A missing or empty fid ends the request with 404 before any lookup; sid may be absent.
        String sid = request.getParameter("sid");
        String fid = request.getParameter("fid");
        if (fid == null || fid.length() == 0) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Starts as the guest group; the Basic authentication step may replace it with the user's
        // group or with 'M'.
        char allowGroup = 'G';
        BoardDAO.BoardVO boardVO = null;
        CacheManager cacheManager = CacheManager.getInstance();
        boolean isAllowView = false;
        // With no sid, only the "new" and "hot" feeds can be opened to guests here, through the
        // guest group's rights. Any other fid without a sid always goes on to authentication.
        if (sid == null || sid.length() <= 0) {
            if ((fid.equals("new") || fid.equals("hot"))) {
                GroupDAO.GroupVO groupVO = cacheManager.getGroup(allowGroup);
                if (groupVO.rights.indexOf(IConstants.PERMIT_VISIT_FORUM) >= 0) {
                    isAllowView = true;
                }
            }
        } else {
            boardVO = cacheManager.getBoard(sid, fid);
            // If the section and board pair is not found, the board is looked up by fid alone and
            // sid is corrected from it, so getFeedTopics later receives the board's real section.
            if (boardVO == null && ((boardVO = cacheManager.getBoard(fid)) != null)) {
                sid = boardVO.sectionID;
            }
            // Guests pass only if 'G' appears in the board's allowGroups; a null allowGroups
            // leaves access refused and forces authentication.
            if (boardVO != null && boardVO.allowGroups != null) {
                if (boardVO.allowGroups.indexOf(allowGroup) >= 0) {
                    isAllowView = true;
                }
            }
        }

        if (!isAllowView) {
            String authorization = request.getHeader("authorization");
            // substring(6) drops the six characters "Basic " before decoding.
            if ((authorization != null) && authorization.startsWith("Basic")) {
                String userPass;
                // The shared decoder keeps state between calls, so one request decodes at a time.
                synchronized (decoder) {
                    userPass = new String(decoder.decodeBuffer(authorization.substring(6)));
                }
                // For "alice:secret" the colon is at 5, giving "alice" and "secret". With no
                // colon, indexOf is -1, Math.max makes the user name empty, and the whole string
                // becomes the password.
                String userName = userPass.substring(0, Math.max(userPass.indexOf(":"), 0));
                String password = userPass.substring(userPass.indexOf(":") + 1);
                try {
                    String digest = AppUtils.digestData(password);
                    allowGroup = UserDAO.getInstance().getUserGroupID(
                            userName, digest);
                    // Only group IDs at or below '9' can be raised to 'M'. Wrapping both sides in
                    // commas makes the match exact: for moderator "bob,carol", ",carol," matches
                    // but ",car," does not.
                    if (boardVO != null && allowGroup <= '9') {
                        if (("," + boardVO.moderator + ",").indexOf("," + userName + ",") >= 0) {
                            allowGroup = 'M';
                        }
                    }
                } catch (Exception e) {
                    // A failure in hashing or lookup is logged and allowGroup keeps its last
                    // value, so a request still holding 'G' falls through to the 401 below.
                    PageUtils.log(request,"RssServlet", e.toString(), e);
                }
            }
            GroupDAO.GroupVO groupVO = null;
            // 'G' is not checked again here, so a request that still carries the guest group after
            // the header step always ends in 401.
            if (allowGroup != 'G') {
                // With no board (the "new" and "hot" feeds, or an unknown fid), group rights alone
                // decide; with a board, its allowGroups must also list the group.
                if (boardVO == null
                        || (boardVO.allowGroups != null && boardVO.allowGroups.indexOf(allowGroup) >= 0)) {
                    groupVO = cacheManager.getGroup(allowGroup);
                    if (groupVO.rights.indexOf(IConstants.PERMIT_VISIT_FORUM) >= 0) {
                        isAllowView = true;
                    }
                }
            }
            if (!isAllowView) {
                // The realm is the server name; the header asks the client to retry with
                // credentials.
                response.setHeader("WWW-Authenticate", "Basic realm=\"" + request.getServerName() + "\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
        }
        
        char scriptMode = '0';
        // The style parameter counts only when PageUtils.isUserAgent2 accepts the request;
        // otherwise scriptMode stays '0' and items carry no body.
        if (PageUtils.isUserAgent2(request)) {
            String script = request.getParameter("style");
            if (script != null && script.length() > 0) {
                scriptMode = script.charAt(0);
            }
        }
        try {
            TopicDAO topicDAO = TopicDAO.getInstance();
            // Gets sid as possibly corrected above, so a board found by fid alone still yields its
            // topics.
            ArrayList<TopicDAO.TopicInfo> topicList = topicDAO.getFeedTopics(sid, fid, scriptMode);
            ForumSetting forumSetting = ForumSetting.getInstance();
            String forumName = forumSetting.getForumName();
            String title = null;
            String description = null;
            // For a forum named "X" the channel title becomes "X_最新发表"; for a board feed, an empty
            // brief falls back to the board name.
            if (fid.equals("new")) {
                title = forumName + "_最新发表";
                description = forumName + "最新发表的主题";
            } else if (fid.equals("hot")) {
                title = forumName + "_最新热贴";
                description = forumName + "最新的热门主题";
            } else {
                if (boardVO != null) {
                    title = boardVO.boardName;
                    description = boardVO.brief;
                    if (description == null) {
                        description = title;
                    }
                } else {
                    title = forumName;
                    description = forumName;
                }
            }
            String forumURL = PageUtils.getForumURL(request);
            // GBK here matches the encoding declared in the XML prolog on the next lines.
            response.setContentType("application/xml;charset=GBK");
            PrintWriter out = response.getWriter();

            out.write("<?xml version=\"1.0\" encoding=\"gbk\"?>\n");
            out.write("<rss version=\"2.0\"><channel>\n");
            out.write("<title>");
            out.write(escapeXml(title));
            out.write("</title>\n");
            out.write("<description>");
            out.write(escapeXml(description));
            out.write("</description>\n");
            out.write("<language>zh-CN</language>");
            out.write("<link>");
            out.write(escapeXml(forumURL));
            out.write("</link>\n");

            // A null list still yields a valid channel with no items.
            if (topicList != null) {
                TopicDAO.TopicInfo topicInfo = null;
                StringBuilder topicbuf = null;
                StringBuilder sb = new StringBuilder();
                String topicURL = null;
                String content = null;
                // A topic is tagged hot only when its replies exceed this value; with 20, 21
                // replies is tagged and 20 is not.
                int hotTopicPosts = forumSetting.getInt(ForumSetting.DISPLAY, "hotTopicPosts");
                for (int i = 0; i < topicList.size(); i++) {
                    topicInfo = topicList.get(i);
                    // 获取标题
                    topicbuf = new StringBuilder();
                    // topicbuf starts as the two characters " (". Length above 2 means a tag is
                    // already present and needs a '/' before the next one, e.g. " (TOP/精)".
                    topicbuf.append(" (");
                    // Any topScope below 'N' marks the topic as pinned.
                    if (topicInfo.topScope < 'N') {
                        topicbuf.append("TOP");
                    }
                    if (topicInfo.attachIcon != null) {
                        // Because of the else-if, an image mark ('I') wins over a media mark
                        // ('F'); the attachment mark ('A') is added independently, so "IA" gives "
                        // (图/附件)".
                        if (topicInfo.attachIcon.indexOf('I') >= 0) {
                            if (topicbuf.length() > 2) {
                                topicbuf.append('/');
                            }
                            topicbuf.append("图");
                        } else if (topicInfo.attachIcon.indexOf('F') >= 0) {
                            if (topicbuf.length() > 2) {
                                topicbuf.append('/');
                            }
                            topicbuf.append("媒");
                        }
                        if (topicInfo.attachIcon.indexOf('A') >= 0) {
                            if (topicbuf.length() > 2) {
                                topicbuf.append('/');
                            }
                            topicbuf.append("附件");
                        }
                    }
                    if (topicInfo.reward > 0) {
                        if (topicbuf.length() > 2) {
                            topicbuf.append('/');
                        }
                        topicbuf.append("悬赏 ").append(topicInfo.reward);
                    }
                    if (topicInfo.isDigest == 'T') {
                        if (topicbuf.length() > 2) {
                            topicbuf.append('/');
                        }
                        topicbuf.append("精");
                    }
                    // replies is a string; a non-numeric value throws and is handled by the catch
                    // at the end, ending the request with 417.
                    if (Integer.parseInt(topicInfo.replies) > hotTopicPosts) {
                        if (topicbuf.length() > 2) {
                            topicbuf.append('/');
                        }
                        topicbuf.append("热");
                    }
                    title = topicInfo.title;
                    // For title "Hello", pinned and digest, the result is "Hello (TOP/精)"; with no
                    // tags the bare " (" is dropped.
                    if (topicbuf.length() > 2) {
                        topicbuf.append(")");
                        title += topicbuf.toString();
                    }
                    // Reuses boardVO only as a name source, since access checks are finished by
                    // this point.
                    if ((fid.equals("new") || (fid.equals("hot")))) {
                        boardVO = cacheManager.getBoard(
                                topicInfo.sectionID, topicInfo.boardID);
                        if (boardVO != null) {
                            title = "【" + boardVO.boardName + "】" + title;
                        }
                    }
                    
                    // 获取链接
                    topicbuf.setLength(0);
                    // For topicID 123 the link is forumURL followed by "topic-123-1.html".
                    topicbuf.append(forumURL).append("topic-").append(
                            topicInfo.topicID).append("-1.html");
                    topicURL = topicbuf.toString();
                    
                    // 获取作者
                    String author = null;
                    // Hidden posts publish an empty author; otherwise a non-empty nickname
                    // replaces the user ID.
                    if (topicInfo.isHidePost == 'T') {
                        author = "";
                    } else {
                        author = topicInfo.userID;
                        if (topicInfo.nickname != null
                                && topicInfo.nickname.length() != 0) {
                            author = topicInfo.nickname;
                        }
                    }
                    
                    // 获取内容，style为1时附带样式和正文
                    if (scriptMode == '1') {
                        // sb is shared across items, so it is cleared here to drop the previous
                        // item's HTML.
                        sb.setLength(0);
                        sb.append("<style>")
                          .append(".content{font-size:14px;LINE-HEIGHT:20px}")
                          .append(".content P{margin:0px}")
                          .append(".anycode{BORDER:#9db3c5 1px dashed;FONT-SIZE:12px;")
                          .append("MARGIN:10px 20px;OVERFLOW:hidden;PADDING-BOTTOM:2px}")
                          .append(".anycode CODE{MARGIN:0.3em 0.3em 0.3em 1.0em;")
                          .append("LINE-HEIGHT:0.5em;PADDING:5px;DISPLAY:block;")
                          .append("FONT:14px \"Courier New\",Courier,monospace}")
                          .append(".quote{BORDER: #9db3c5 1px dashed;FONT-SIZE:14px;")
                          .append("MARGIN:10px 20px;OVERFLOW:hidden}")
                          .append(".quote H5{PADDING-TOP:3px;COLOR:#666666;LINE-HEIGHT:20px;")
                          .append("BORDER-BOTTOM:#9db3c5 1px dashed;PADDING-LEFT:6px;")
                          .append("margin:0px;font-size:12px}")
                          .append(".quotefooter{color:#996633;font-size:12px;padding-top:3px}")
                          .append(".quote BLOCKQUOTE{MARGIN:0.6em 0.5em 0.2em 1.5em}")
                          .append("</style>");
                        // The script-to-HTML conversion runs only for topics with a media mark,
                        // while convertScriptToDefer runs on every style-1 item; both overwrite
                        // topicInfo.content.
                        if (topicInfo.attachIcon != null 
                                && topicInfo.attachIcon.indexOf( 
                                        'F'
                                ) >= 0) {
                            topicInfo.content = topicDAO.convertScriptToHTML( 
                                    topicInfo.content
                            );
                        }
                        topicInfo.content = topicDAO.convertScriptToDefer( 
                                topicInfo.content 
                        );
                        // The body is followed by a grey footer with creation time, reply count
                        // and visit count.
                        sb.append("<div class=content>")
                          .append(topicInfo.content)
                          .append("<br><p style='color:#666666'>")
                          .append("<font size='-1'>创建时间 ")
                          .append(topicInfo.createTime)
                          .append(" 回复(")
                          .append(topicInfo.replies)
                          .append(") 查看(")
                          .append(topicInfo.visits)
                          .append(")</font></p></div>");
                        content = sb.toString();
                    } else {
                        content = "";
                    }

                    // Title, link, author and description go inside CDATA, so only "]]>" needs
                    // escaping; pubDate uses entity escaping instead.
                    out.write("<item><title><![CDATA[");
                    out.write( escapeCData(title) );
                    out.write("]]></title>\n");
                    out.write("<link><![CDATA[");
                    out.write(escapeCData(topicURL));
                    out.write("]]></link><author><![CDATA[");
                    out.write( escapeCData(author) );
                    out.write("]]></author><pubDate>");
                    out.write( escapeXml(topicInfo.lastPostTime) );
                    out.write("</pubDate>\n");
                    out.write("<description><![CDATA[");
                    out.write(escapeCData(content));
                    out.write("]]></description>\n");
                    out.write("</item>\n");

                }
            }
            out.write("</channel></rss>\n");
            out.flush();
            out.close();
        } catch (Exception e) {
            PageUtils.log(request, "RssServlet", e.toString(), e);
            response.sendError(HttpServletResponse.SC_EXPECTATION_FAILED);
        }
    }

    /**
     * @see javax.servlet.GenericServlet#destroy()
     */
    public void destroy() {
    }

    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        // "&" is replaced first so that the entities added afterwards are not escaped again:
        // "a<b&c" becomes "a&lt;b&amp;c", whereas replacing "&" last would turn "&lt;" into
        // "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String escapeCData(String s) {
        if (s == null) {
            return null;
        }
        // Each "]]>" ends the current section after "]]" and opens a new one that starts with ">":
        // "x]]>y" becomes "x]]]]><![CDATA[>y", which a parser reads back as "x]]>y".
        return s.replace("]]>", "]]]]><![CDATA[>");
    }

}

package com.alvero.ejforum.util;

import com.alvero.common.util.MyLogger;
import com.alvero.ejforum.common.CacheManager;
import com.alvero.ejforum.data.BoardDAO;
import com.alvero.ejforum.data.GroupDAO;
import com.alvero.ejforum.data.UserDAO;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Request, permission and paging helpers of the pages and servlets.
 */
public class PageUtils {
	private static Logger logger = MyLogger.getLogger(PageUtils.class.getName());
	private static Pattern robotPattern = Pattern.compile("bot|spider|crawl|slurp", Pattern.CASE_INSENSITIVE);

	public static final String OK = "OK";
	// The board sort field when a board names none
	public static final String SORT_FIELD = "lastPostTime";
	public static final String charset = "UTF-8";

	private PageUtils() {
	}

	/**
	 * The parameter's value, or "" when it is absent.
	 */
	public static String getParam(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		return value == null ? "" : value;
	}

	/**
	 * The parameter as a number, or 0 when it is absent or no number.
	 */
	public static int getIntParam(HttpServletRequest request, String name) {
		return getIntValue(new String[] {request.getParameter(name)}, 0, 0);
	}

	public static int getIntValue(String[] values, int index, int defaultValue) {
		try {
			return Integer.parseInt(values[index].trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * The page number, at least 1.
	 */
	public static int getPageNo(String page) {
		int pageNo = getIntValue(new String[] {page}, 0, 1);
		return pageNo < 1 ? 1 : pageNo;
	}

	/**
	 * Turns a form value that MyFileUpload stored as a request attribute (its bytes read as
	 * ISO-8859-1) back into text; "" for null.
	 */
	public static String decodeAttr(String value) {
		if (value == null)
			return "";
		try {
			return new String(value.getBytes("ISO-8859-1"), charset);
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * The forum's address, for example "http://host:8080/forum/".
	 */
	public static String getForumURL(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder(request.getScheme()).append("://")
				.append(request.getServerName());
		int port = request.getServerPort();
		if (port != 80 && port != 443)
			sb.append(':').append(port);
		return sb.append(request.getContextPath()).append('/').toString();
	}

	/**
	 * The scheme and host of an address: "http://host:8080/forum/x.jsp" gives "http://host:8080".
	 */
	public static String getRootPath(String url) {
		int start = url.indexOf("://");
		int end = url.indexOf('/', start < 0 ? 0 : start + 3);
		return end < 0 ? url : url.substring(0, end);
	}

	public static String getRemoteAddr(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	public static UserDAO.UserInfo getSessionUser(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		return session == null ? null : (UserDAO.UserInfo) session.getAttribute("userinfo");
	}

	/**
	 * The group of the user, or the guest group 'G' when there is no user.
	 */
	public static GroupDAO.GroupVO getGroupVO(UserDAO.UserInfo user) {
		if (user == null)
			return CacheManager.getInstance().getGroup('G');
		return CacheManager.getInstance().getGroup(user.groupID);
	}

	/**
	 * A board's acl entry for the right ("K_12A," lets groups 1, 2 and A upload) decides when the
	 * board has one; otherwise the group's rights do. A null group is the user's group.
	 */
	public static boolean isPermitted(BoardDAO.BoardVO board, GroupDAO.GroupVO group,
			UserDAO.UserInfo user, char right) {
		if (group == null)
			group = getGroupVO(user);
		if (group == null)
			return false;
		if (board != null && board.acl != null) {
			String[] entries = board.acl.split(",");
			for (int i = 0; i < entries.length; i++) {
				if (entries[i].length() > 1 && entries[i].charAt(0) == right && entries[i].charAt(1) == '_')
					return entries[i].indexOf(group.groupID, 2) >= 0;
			}
		}
		return group.rights != null && group.rights.indexOf(right) >= 0;
	}

	/**
	 * A browser that is no robot: its visits are counted.
	 */
	public static boolean isUserAgent(HttpServletRequest request) {
		String agent = request.getHeader("User-Agent");
		return agent != null && agent.startsWith("Mozilla") && !robotPattern.matcher(agent).find();
	}

	/**
	 * Any client that is no robot, feed readers included.
	 */
	public static boolean isUserAgent2(HttpServletRequest request) {
		String agent = request.getHeader("User-Agent");
		return agent != null && !robotPattern.matcher(agent).find();
	}

	public static String getPageHTMLStr(int total, int pageNo, int pageSize, int maxPages) {
		return getPageHTMLStr(total, pageNo, pageSize, maxPages, "");
	}

	/**
	 * Links to every page of the list, the current one in bold; maxPages above 0 caps the count.
	 */
	public static String getPageHTMLStr(int total, int pageNo, int pageSize, int maxPages, String url) {
		int pages = (total - 1) / pageSize + 1;
		if (maxPages > 0 && pages > maxPages)
			pages = maxPages;
		String link = url + (url.indexOf('?') >= 0 ? "&page=" : "?page=");
		StringBuilder sb = new StringBuilder("<div class=\"pages\">");
		for (int i = 1; i <= pages; i++) {
			if (i == pageNo)
				sb.append("<strong>").append(i).append("</strong> ");
			else
				sb.append("<a href=\"").append(link).append(i).append("\">").append(i).append("</a> ");
		}
		return sb.append("</div>").toString();
	}

	public static void log(HttpServletRequest request, String where, String message, Throwable t) {
		logger.log(Level.SEVERE, where + " " + getRemoteAddr(request) + " " + request.getRequestURL()
				+ ": " + message, t);
	}
}

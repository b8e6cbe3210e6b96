package com.alvero.ejforum.data;

import com.alvero.ejforum.common.AppException;
import com.alvero.ejforum.common.CacheManager;
import com.alvero.ejforum.common.ForumSetting;
import com.alvero.ejforum.common.IConstants;
import com.alvero.ejforum.util.AppUtils;
import com.alvero.ejforum.util.MyFileUpload;
import com.alvero.ejforum.util.PageUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileUploadBase;

public class TopicDAO extends EntityDAO {

	private static TopicDAO instance = null;
	private Map<Integer, Integer> visitCounts = new ConcurrentHashMap<Integer, Integer>();
	private Map<String, Long> diggIPs = new ConcurrentHashMap<String, Long>();
	
	private Pattern htmlTagPattern = Pattern.compile("<[\\u0000-\\uffff]+?>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private Pattern scriptPattern = Pattern.compile("<script[\\u0000-\\uffff]+?</script>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private Pattern framePattern = Pattern.compile("<i?frame[^>]+>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private Pattern objectPattern = Pattern.compile("<object[\\u0000-\\uffff]+?</object>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);	
	private Pattern eventPattern = Pattern.compile("(\\s|(?<=[/\"']))on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private Pattern scriptUrlPattern = Pattern.compile("(java|vb)\\s*script\\s*:", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private Pattern mediaPattern = Pattern.compile("\\[media=\"([^\"]+?)\"\\]([\\u0000-\\uffff]*?)\\[/media\\]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);	
	private Pattern imagePattern = Pattern.compile("\\[img=\"([^\"]+?)\"\\]([\\u0000-\\uffff]*?)\\[/img\\]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);	
	private Pattern hrefPattern = Pattern.compile("href=[\"']?([^\"'\\s>]+?)[\"'\\s>]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);	
	private Pattern showMediaPattern = Pattern.compile("<script[^>]*>\\s*showMedia\\('([^']*)','([^']*)','([^']*)'\\);\\s*</script>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);	
	private Pattern scriptTagPattern = Pattern.compile("<script\\s([^>]*)>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

	private String empty = "";
	
	private TopicDAO() {
	}
	
	public static synchronized TopicDAO getInstance() {
		if (instance == null) {
			instance = new TopicDAO();
		}
		return instance;
	}

	public String createTopic(HttpServletRequest req, UserDAO.UserInfo userInfo, 
			BoardDAO.BoardVO boardInfo, BoardDAO.CatVO catInfo, GroupDAO.GroupVO groupInfo) throws Exception {
		
		ArrayList<MyFileUpload.UploadVO> uploadList = null;
		try {
			uploadList = MyFileUpload.getInstance().upload(req);
		} catch (FileUploadBase.SizeLimitExceededException e) {
			return "上传附件时出错：文件大小超过限制，允许的最大值为：" + 
				e.getPermittedSize() + " 字节。";
		} catch (Exception e) {
			return "上传附件时出错：" + e.getMessage();
		}
		
		String fieldValue = PageUtils.decodeAttr((String) req.getAttribute("subject"));
		String subject = AppUtils.replaceStr(fieldValue, "&nbsp;", empty).trim();
		if (subject.length() == 0) {
			return "Subject must be not empty";
		} else {
			subject = AppUtils.replaceStr(fieldValue, "<", "&lt;");
			subject = AppUtils.replaceStr(subject, ">", "&gt;");
		}
		
		String fixedSubject = null;
		StringBuilder filterWords = new StringBuilder();
		fixedSubject = censorWords(subject, filterWords);
		
		int attachNum = 0;
		if (uploadList != null) {
			attachNum = uploadList.size();
		}
		if (attachNum > 0 
				&& !PageUtils.isPermitted(boardInfo, groupInfo, userInfo, IConstants.PERMIT_UPLOAD)) {
			return "您没有上传附件的权限";
		}
		
		String fixedContent = null;
		try {
			fixedContent = validateContent(req, groupInfo, boardInfo,
					uploadList, filterWords, false);
		} catch (AppException e1) {
			return e1.getMessage();
		}

		Connection conn = dbManager.getConnection();
		try {
			conn.setAutoCommit(false);
			
			int n = 0;
			String attachIcon = null;
			if (uploadList != null) {
				attachIcon = buildAttachState(uploadList);
				
				for (int i = 0; i < uploadList.size(); i++) {
					MyFileUpload.UploadVO uploadItem = uploadList.get(i);
					if (uploadItem.state == 'N') {
						n++;
					}
				}
				// A negative count marks uploads that are all embedded in the content
				if (n == 0) {
					attachNum = -attachNum;
				}
			}
			
			if (attachIcon == null) {
				attachIcon = empty;
			}
			Object flag = null;
			if (attachIcon.indexOf('I') < 0 
					&& (flag = req.getAttribute("pic")) != null 
					&& flag.toString().equals("1")) {
				attachIcon += 'I';
			}
			if (attachIcon.indexOf('F') < 0 
					&& (flag = req.getAttribute("flv")) != null 
					&& flag.toString().equals("1")) {
				attachIcon += 'F';
			}
			
			String userID = userInfo == null ? empty : userInfo.userID;
			int topicID = 0;
			if (adapterName.indexOf("HsqldbAdapter") > 0 
					|| adapterName.indexOf("OracleAdapter") > 0) {
				synchronized (this) {
					topicID = insertTopic(req, userInfo, boardInfo, catInfo, 
							fixedSubject, fixedContent, attachNum, attachIcon, conn, false);
				}
			} else {				
				topicID = insertTopic(req, userInfo, boardInfo, catInfo, 
						fixedSubject, fixedContent, attachNum, attachIcon, conn, true);
			}
			
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(userID);
			execUpdateSql(adapter.User_IncPosts, params, conn);
			
			int credits = 0;
			ForumSetting configer = ForumSetting.getInstance();
			credits = configer.getInt(ForumSetting.CREDITS, "newTopic");
			if (attachNum != 0 && topicID > 0) {
				AttachDAO.getInstance().addAttaches(uploadList, userID, topicID, 0, conn);
				int attachCredits = configer.getInt(ForumSetting.CREDITS, "upload");
				if (attachCredits > 0) {
					credits = credits + attachCredits * Math.abs(attachNum);
				}
			}
			if (credits > 0 && userID.length() > 0) {
				params.clear();
				params.add(credits);				
				params.add(userID);

				String logStr = configer.getString(ForumSetting.CREDITS, "deposit", "no");
				if (logStr.equals("yes")) {
					execUpdateSql(adapter.Deposit_Insert, params, conn);
				} else {
					execUpdateSql(adapter.User_IncCredits, params, conn);
					if (userInfo != null) {
						userInfo.credits += credits;
					}
				}
			}
			
			if (filterWords.length() > 1) {
				ActionLogDAO.getInstance().addCensorLog(userID, boardInfo.boardID, boardInfo.boardName, 
						String.valueOf(topicID), fixedSubject, "0", filterWords.toString(), conn);
			}
			
			conn.commit();

			HttpSession session = req.getSession();
			Object obj = session.getAttribute("posts");
			if (obj != null) {
				session.setAttribute("posts", Integer.parseInt(obj.toString()) + 1);		
			} else {
				session.setAttribute("posts", 1);							
			}
			if (userInfo != null) {
				userInfo.posts++;
			}
			String nickname = userInfo == null ? empty : userInfo.nickname;
			
			synchronized (boardInfo) {
				boardInfo.topics++;
				boardInfo.posts++;
				boardInfo.todayPosts++;
				boardInfo.listTopics = 0;
				boardInfo.lastTopicUser = userID;
				boardInfo.lastNickname = nickname;
				boardInfo.lastTopicID = String.valueOf(topicID);
				boardInfo.lastTopicTitle = fixedSubject;
				boardInfo.lastTopicTime = AppUtils.getCurrentTimeStr();
			}
			if (catInfo != null) {
				synchronized (catInfo) {
					catInfo.topics++;
					catInfo.listTopics = 0;
				}
			} else {
				synchronized (boardInfo) {
					boardInfo.unCat.topics++;
					boardInfo.unCat.listTopics = 0;
				}
			}
			
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			dbManager.closeConnection(conn);
		}
			
		return PageUtils.OK;
	}

	private String buildAttachState(ArrayList<MyFileUpload.UploadVO> uploadList) {
		
		boolean isImage = false;
		boolean isFlash = false;
		boolean isAttach = false;
		
		for (int i = 0; i < uploadList.size(); i++) {
			if (uploadList.get(i).state == 'I') {
				isImage = true;
			} else if (uploadList.get(i).state == 'F') {
				isFlash = true;
			} else if (uploadList.get(i).state == 'N') {
				isAttach = true;
			}
		}
		
		String attachIcon = empty;
		if (isAttach) {
			attachIcon += "A";
		}
		if (isImage) {
			attachIcon += "I";
		} else if (isFlash) {
			attachIcon += "F";
		}
		
		return attachIcon;
	}
	
	private int insertTopic(HttpServletRequest req, 
			UserDAO.UserInfo userInfo, BoardDAO.BoardVO boardInfo, 
			BoardDAO.CatVO catInfo, String subject, String content, 
			int attachNum, String attachIcon, Connection conn, boolean useGeneratedKeys) throws SQLException {
		
		int topicID = 0;

		PreparedStatement pstmt = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			int reward = 0;
			String amount = PageUtils.decodeAttr((String) req.getAttribute("reward"));
			if (amount.length() > 0) {
				try {
					reward = Integer.parseInt(amount);
				} catch (Exception e) {
				}
			}			
			int specType = 'N';
			String voteOptions = (String) req.getAttribute("voteoptions");
			if (voteOptions != null) {
				voteOptions = PageUtils.decodeAttr(voteOptions);
				if (voteOptions.length() > 0) {
					specType = 'V';
				}
			}
			
			String isHidePost = (String) req.getAttribute("isHidePost");
			if (isHidePost == null || isHidePost.length() == 0) {
				isHidePost = "F";
			}
			String isTopPost = (String) req.getAttribute("isTopPost");
			if (isTopPost == null || isTopPost.length() == 0) {
				isTopPost = "F";
			}
			String isReplyNotice = (String) req.getAttribute("isReplyNotice");
			if (isReplyNotice == null || isReplyNotice.length() == 0) {
				isReplyNotice = "F";
			}
			String isMsgNotice = (String) req.getAttribute("isMsgNotice");
			if (isMsgNotice != null && isMsgNotice.equals("T")) {
				if (isReplyNotice.equals("T")) {
					isReplyNotice = "B";
				} else {
					isReplyNotice = "S";
				}
			}
			
			String userID = userInfo == null ? empty : userInfo.userID;
			String nickname = userInfo == null ? empty : userInfo.nickname;
			
			if (useGeneratedKeys) {
				pstmt = conn.prepareStatement(adapter.Topic_Insert, 
						Statement.RETURN_GENERATED_KEYS);				
			} else {
				pstmt = conn.prepareStatement(adapter.Topic_Insert);
			}
			pstmt.setInt(1, boardInfo.sectionID);
			pstmt.setInt(2, boardInfo.boardID);
			if (catInfo == null) {
				pstmt.setInt(3, 0);
			} else {
				pstmt.setInt(3, catInfo.catID);
			}
			pstmt.setString(4, userID);
			pstmt.setString(5, nickname);
			pstmt.setString(6, PageUtils.getRemoteAddr(req));
			pstmt.setString(7, subject);
			pstmt.setString(8, content);
			pstmt.setInt(9, reward);
			pstmt.setString(10, String.valueOf((char) specType));		
			pstmt.setString(11, isReplyNotice);
			pstmt.setString(12, isHidePost);
			pstmt.setInt(13, attachNum);
			pstmt.setString(14, attachIcon);
			
			if (isHidePost.charAt(0) == 'T') {
				pstmt.setString(15, empty);
				pstmt.setString(16, "匿名");
			} else {
				pstmt.setString(15, userID);
				pstmt.setString(16, nickname);
			}
			if (isTopPost.charAt(0) == 'T') {
				pstmt.setString(17, "3");
			} else {
				pstmt.setString(17, "N");
			}
			pstmt.executeUpdate();
			
			if (useGeneratedKeys) {
				rs = pstmt.getGeneratedKeys();
			} else if (adapterName.indexOf("OracleAdapter") > 0) {
				stmt = conn.createStatement();
				rs = stmt.executeQuery("select ejf_topic_seq.CURRVAL from dual");
			} else {
				stmt = conn.createStatement();
				rs = stmt.executeQuery("CALL IDENTITY()");
			}
			if (rs.next()) {
				topicID = rs.getInt(1);
			}
			
			if (specType == 'V') {
				String option = AppUtils.replaceStr(voteOptions, "<", "&lt;");
				option = AppUtils.replaceStr(option, ">", "&gt;");					
				VoteDAO.getInstance().addVote(req, topicID, option, conn);				
			}
			
		} finally {
			dbManager.closeResultSet(rs);
			dbManager.closeStatement(stmt);
			dbManager.closePStatement(pstmt);
		}
		
		return topicID;
	}
	
	public String updateTopic(HttpServletRequest req, UserDAO.UserInfo userInfo, String topicID, 
			BoardDAO.BoardVO boardInfo, GroupDAO.GroupVO groupInfo) throws Exception {
		
		ArrayList<MyFileUpload.UploadVO> uploadList = null;
		try {
			uploadList = MyFileUpload.getInstance().upload(req);
		} catch (FileUploadBase.SizeLimitExceededException e) {
			return "上传附件时出错：文件大小超过限制，允许的最大值为：" + 
				e.getPermittedSize() + " 字节。";
		} catch (Exception e) {
			return "上传附件时出错：" + e.getMessage();
		}
		
		String fieldValue = PageUtils.decodeAttr((String) req.getAttribute("subject"));
		String subject = AppUtils.replaceStr(fieldValue, "&nbsp;", empty).trim();
		if (subject.length() == 0) {
			return "Subject must be not empty";
		} else {
			subject = AppUtils.replaceStr(fieldValue, "<", "&lt;");
			subject = AppUtils.replaceStr(subject, ">", "&gt;");
		}
		
		StringBuilder filterWords = new StringBuilder();
		String fixedSubject = censorWords(subject, filterWords);
		
		int attachNum = 0;
		if (uploadList != null) {
			attachNum = uploadList.size();
		}
		if (attachNum > 0 
				&& !PageUtils.isPermitted(boardInfo, groupInfo, userInfo, IConstants.PERMIT_UPLOAD)) {
			return "您没有上传附件的权限";
		}
		
		String fixedContent = validateContent(req, groupInfo, boardInfo,
				uploadList, filterWords, false);
		
		if (uploadList != null) {
			checkImageState(req, fixedContent, uploadList);
		}
		
		Connection conn = dbManager.getConnection();
		try {
			conn.setAutoCommit(false);
			
			int n = 0;
			String attachIcon = null;
			if (uploadList != null) {
				attachIcon = buildAttachState(uploadList);
				
				for (int i = 0; i < uploadList.size(); i++) {
					MyFileUpload.UploadVO uploadItem = uploadList.get(i);
					if (uploadItem.state == 'N') {
						n++;
					}
				}
				if (n == 0) {
					attachNum = -attachNum;
				}
			}
			
			if (attachIcon == null) {
				attachIcon = empty;
			}
			Object flag = null;
			if (attachIcon.indexOf('I') < 0 
					&& (flag = req.getAttribute("pic")) != null 
					&& flag.toString().equals("1")) {
				attachIcon += 'I';
			}
			if (attachIcon.indexOf('F') < 0 
					&& (flag = req.getAttribute("flv")) != null 
					&& flag.toString().equals("1")) {
				attachIcon += 'F';
			}
			
			PreparedStatement pstmt = null;		
			try {
				int reward = 0;
				String amount = PageUtils.decodeAttr((String) req.getAttribute("reward"));
				if (amount.length() > 0) {
					try {
						reward = Integer.parseInt(amount);
					} catch (Exception e) {
					}
				}			
				
				String isHidePost = (String) req.getAttribute("isHidePost");
				if (isHidePost == null || isHidePost.length() == 0) {
					isHidePost = "F";
				}
				String isTopPost = (String) req.getAttribute("isTopPost");
				if (isTopPost == null || isTopPost.length() == 0) {
					isTopPost = "F";
				}
				String isReplyNotice = (String) req.getAttribute("isReplyNotice");
				if (isReplyNotice == null || isReplyNotice.length() == 0) {
					isReplyNotice = "F";
				}		
				String isMsgNotice = (String) req.getAttribute("isMsgNotice");
				if (isMsgNotice != null && isMsgNotice.equals("T")) {
					if (isReplyNotice.equals("T")) {
						isReplyNotice = "B";
					} else {
						isReplyNotice = "S";
					}
				}				
				
				String postUser = userInfo == null ? empty : userInfo.userID;				
				
				pstmt = conn.prepareStatement(adapter.Topic_Update);
				pstmt.setInt(1, reward);
				pstmt.setString(2, fixedSubject);
				pstmt.setString(3, fixedContent);		
				pstmt.setString(4, isReplyNotice);
				pstmt.setString(5, isHidePost);
				
				pstmt.setInt(6, attachNum);
				pstmt.setString(7, attachIcon);
				
				if (isTopPost.charAt(0) == 'T') {
					pstmt.setString(8, "3");
				} else {
					pstmt.setString(8, "N");
				}
				pstmt.setString(9, postUser);

				pstmt.setString(10, topicID);
				pstmt.executeUpdate();
				
				String voteOptions = (String) req.getAttribute("voteoptions");
				if (voteOptions != null) {
					voteOptions = PageUtils.decodeAttr(voteOptions);
					if (voteOptions.length() > 0) {
						String option = AppUtils.replaceStr(voteOptions, "<", "&lt;");
						option = AppUtils.replaceStr(option, ">", "&gt;");					
						VoteDAO.getInstance().updateVote(req, topicID, option, conn);
					}
				}				
				
			} finally {
				dbManager.closePStatement(pstmt);
			}
			
			String post = PageUtils.decodeAttr((String) req.getAttribute("postuser"));
			int credits = 0;
			AttachDAO.getInstance().updateAttaches(uploadList, post, Integer.parseInt(topicID), 0, conn);
			ForumSetting configer = ForumSetting.getInstance();
			int attachCredits = configer.getInt(ForumSetting.CREDITS, "upload");
			if (attachCredits > 0) {
				String attaches = (String) req.getSession().getAttribute("attachCount");
				int num = Math.abs(attachNum);
				if (attaches != null) {
					num -= Integer.valueOf(attaches);
				}
				credits = attachCredits * num;
			}
			
			String userID = userInfo == null ? empty : userInfo.userID;
			if (userID.length() > 0 && userID.equalsIgnoreCase(post)) {
				if (credits != 0) {
					ArrayList<Object> params = new ArrayList<Object>();
					params.add(credits);
					params.add(userID);

					String logStr = ForumSetting.getInstance().getString(ForumSetting.CREDITS, "deposit", "no");
					if (logStr.equals("yes")) {
						execUpdateSql(adapter.Deposit_Insert, params, conn);
					} else {
						execUpdateSql(adapter.User_IncCredits, params, conn);
						if (userInfo != null) {
							userInfo.credits += credits;
						}
					}
				}				
				
				ArrayList<Object> params = new ArrayList<Object>();
				params.add(PageUtils.getRemoteAddr(req));
				params.add(userInfo.nickname);
				params.add(topicID);
				execUpdateSql(adapter.Topic_ModRemoteIP, params, conn);		
			}
			
			if (filterWords.length() > 1) {
				ActionLogDAO.getInstance().addCensorLog(userID, boardInfo.boardID, boardInfo.boardName, topicID, fixedSubject, "0", filterWords.toString(), conn);
			}			
			// Edited by someone other than the author: record a moderation entry
			if (userID.length() > 0 
					&& !userID.equalsIgnoreCase(post)) {
				String[] topicIDs = new String[1];
				String[] subjects = new String[1];				
				String[] boardIDs = new String[1];
				String[] boardNames = new String[1];
				topicIDs[0] = topicID;
				subjects[0] = fixedSubject;
				boardIDs[0] = String.valueOf(boardInfo.boardID);
				boardNames[0] = boardInfo.boardName;
				ActionLogDAO.getInstance().addModerateLog(req, boardIDs, boardNames, topicIDs, 
						subjects, "0", "编辑主题", empty, conn);
			}			
			
			conn.commit();
			boardInfo.resetTopicList();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			dbManager.closeConnection(conn);
		}
			
		return PageUtils.OK;
	}
	
	public void checkImageState(HttpServletRequest req, String content,
			ArrayList<MyFileUpload.UploadVO> upLoadedList) {
		
		String uploadURL = "./upload/";
		String forumURI = PageUtils.getForumURL(req);
		String rootPath = PageUtils.getRootPath(req.getRequestURL().toString());
		uploadURL = resolveUrl(uploadURL, forumURI, rootPath);
	
		MyFileUpload.UploadVO vo = null;
		
		for (int i = upLoadedList.size() - 1; i >= 0; i--) {
			vo = upLoadedList.get(i);
			if (vo.attachID != null && vo.attachID.length() > 0 
					&& vo.state == 'N' 
					&& content.indexOf("src=\"" + uploadURL + vo.localname) > 0) {
				if (vo.localname.toLowerCase().indexOf(".swf") > 0) {
					vo.state = 'F';
				} else {
					vo.state = 'I';
				}
			}
		}
	}
	
	public String censorWords(String origContent, StringBuilder filterWords) {
		
		String censoredContent = origContent;
		
		OptionVO[] replaceWords = ForumSetting.getInstance().getCensorWords();
		if (replaceWords != null && replaceWords.length > 0) {
			
			String replaceWith = null;
			for (int i = 0; i < replaceWords.length; i++) {
				if (replaceWords[i].name.length() == 0) {
					continue;
				}
				if (censoredContent.indexOf(replaceWords[i].name) >= 0) {
					replaceWith = replaceWords[i].value;
					if (replaceWith == null) {
						censoredContent = AppUtils.replaceStr(censoredContent, 
								replaceWords[i].name, "**");
						filterWords.append(replaceWords[i].name).append(' ');
					} else if (replaceWith.equals("{CHECK}")) {
						filterWords.append(replaceWords[i].name).append(
								'=').append("{CHECK}").append(' ');
					} else {
						censoredContent = AppUtils.replaceStr(
								censoredContent, replaceWords[i].name, 
								replaceWith);
						filterWords.append(replaceWords[i].name).append(
								'=').append(replaceWith).append(' ');
					}
				}
			}
		}
		
		return censoredContent;
	}
	
	public String validateContent(HttpServletRequest req, GroupDAO.GroupVO groupInfo, 
			BoardDAO.BoardVO boardInfo, ArrayList<MyFileUpload.UploadVO> uploadFiles, 
			StringBuilder filterWords, boolean fromJSP) throws AppException {

		String content = null;
		if (fromJSP) {
			content = PageUtils.getParam(req, "content");
		} else {
			content = PageUtils.decodeAttr((String) req.getAttribute("content"));
			if (content.length() == 0) {
				if (req.getAttribute("voteoptions") == null) {
					throw new AppException("Content must be not empty");
				}
			}
		}
		
		int maxLength = ForumSetting.getInstance().maxPostLength * 1000;
		if (content.length() > maxLength) {
			throw new AppException("Content length must be less than " + maxLength);
		}

		String fixedContent = censorWords(content, filterWords);

		boolean isAdmin = false;
		if (groupInfo.rights.indexOf(IConstants.PERMIT_USE_HTML) >= 0) {
			isAdmin = true;
		}
		if (!isAdmin) {
			if (fromJSP) {
				Matcher matcher = htmlTagPattern.matcher(fixedContent);
				fixedContent = matcher.replaceAll(empty);
				fixedContent = fixedContent.replaceAll("\r?\n", "<br/>");
			} else {
				Matcher matcher = scriptPattern.matcher(fixedContent);
				fixedContent = matcher.replaceAll(empty);
				matcher = framePattern.matcher(fixedContent);
				fixedContent = matcher.replaceAll(empty);
				matcher = objectPattern.matcher(fixedContent);
				fixedContent = matcher.replaceAll(empty);
				matcher = eventPattern.matcher(fixedContent);
				fixedContent = matcher.replaceAll(empty);
				matcher = scriptUrlPattern.matcher(fixedContent);
				fixedContent = matcher.replaceAll(empty);
			}
		} else if (fromJSP && fixedContent.indexOf('<') < 0) {
			fixedContent = fixedContent.replaceAll("\r?\n", "<br/>");
		}
		
		String forumURI = null;
		String rootPath = null;
		Matcher matcher = null;
		StringBuffer localBuf = null;
		
		forumURI = PageUtils.getForumURL(req);
		rootPath = PageUtils.getRootPath(req.getRequestURL().toString());
		
		String bbCode = (String) req.getAttribute("bbcodeoff");
		if (bbCode != null && bbCode.equals("yes")) {
			StringBuilder buf = new StringBuilder(fixedContent);
			replaceAllIn(buf, "[", "[");
			replaceAllIn(buf, "]", "]");		
			fixedContent = buf.toString();
		} else {
			
			String imgHTML = null;
			String localID = null;
			String localTitle = null;
			String mediaKey = null;
			
			if (boardInfo.isImageOK == 'T') {
				localBuf = null;
				localID = null;
				localTitle = null;
				imgHTML = null;
				
				String uploadURL = "./upload/";
				uploadURL = resolveUrl(uploadURL, forumURI, rootPath);
	
				matcher = imagePattern.matcher(fixedContent);
				while (matcher.find()) {
					localID = matcher.group(1).trim();
					localTitle = matcher.group(2).trim();
					
					// Short ids refer to files uploaded with this post
					if (localID.length() > 2) {
						if (localID.indexOf("://") < 0) {
							localID = resolveUrl(localID, forumURI, rootPath);
						}
						imgHTML = "<img src=\"" + localID + "\" alt=\"" + AppUtils.formatToXMLStr(localTitle) + "\" border=\"0\">"; 
						if (localBuf == null) {
							localBuf = new StringBuffer();
						}
						matcher.appendReplacement(localBuf, Matcher.quoteReplacement(imgHTML));
						req.setAttribute("pic", "1");
					} else if (uploadFiles != null) {
						for (int i = uploadFiles.size() - 1; i >= 0; i--) {
							if (uploadFiles.get(i).localID.equals(localID)) {
								if (uploadFiles.get(i).title.trim().length() == 0
										&& uploadFiles.get(i).filename != null) {
									uploadFiles.get(i).title = uploadFiles.get(i).filename;
								}
								imgHTML = "<img src=\"" + uploadURL 
									+ uploadFiles.get(i).localname + "\" alt=\"";
								mediaKey = AppUtils.formatToXMLStr(uploadFiles.get(i).title);							
								imgHTML = imgHTML + mediaKey + "\" border=\"0\">";							
								if (localBuf == null) {
									localBuf = new StringBuffer();
								}
								matcher.appendReplacement(localBuf, Matcher.quoteReplacement(imgHTML));								
								uploadFiles.get(i).state = 'I';
								break;
							}
						}
					}
				}				
				if (localBuf != null) {
					matcher.appendTail(localBuf);
					fixedContent = localBuf.toString();
				}
			}
			
			if (boardInfo.isMediaOK == 'T') {
				localBuf = null;
				localID = null;
				mediaKey = null;
				imgHTML = null;
				String uploadURL = "./upload/";	
				uploadURL = resolveUrl(uploadURL, forumURI, rootPath);
				int x = 400;
				int y = 300;
				matcher = mediaPattern.matcher(fixedContent);
				while (matcher.find()) {
					localID = matcher.group(1).trim();
					mediaKey = matcher.group(2).trim();
					String[] param = mediaKey.split(",");
					int idx = param.length > 2 ? 1 : 0;
					x = PageUtils.getIntValue(param, idx, 400);
					y = PageUtils.getIntValue(param, idx + 1, 300);
					
					if (localID.length() > 2) {
						if (localID.indexOf("://") < 0) {
							localID = resolveUrl(localID, forumURI, rootPath);
						}
						imgHTML = "<script type=text/javascript>showMedia('" + localID.replace("'", "%27").replace("\\", "%5C")
							+ "','" + x + "','" + y + "');</script>"; 
						if (localBuf == null) {
							localBuf = new StringBuffer();
						}
						matcher.appendReplacement(localBuf, Matcher.quoteReplacement(imgHTML));
						req.setAttribute("flv", "1");
						if (uploadFiles != null && localID.startsWith(uploadURL)) {
							for (int i = uploadFiles.size() - 1; i >= 0 ; i--) {
								MyFileUpload.UploadVO upload = uploadFiles.get(i);
								int k = localID.indexOf(upload.localname);
								if (k > 0) {
									uploadFiles.get(i).state = 'F';
									break;
								}
							}
						}
					} else if (uploadFiles != null) {
						for (int i = uploadFiles.size() - 1; i >= 0; i--) {
							if (uploadFiles.get(i).localID.equals(localID)) {
								imgHTML = "<script type=text/javascript>showMedia('" + uploadURL 
								+ uploadFiles.get(i).localname + "','" + x + "','" + y + "');</script>";
								if (localBuf == null) {
									localBuf = new StringBuffer();
								}
								matcher.appendReplacement(localBuf, Matcher.quoteReplacement(imgHTML));								
								uploadFiles.get(i).state = 'F';
								break;
							}
						}
					}
				}				
				if (localBuf != null) {
					matcher.appendTail(localBuf);
					fixedContent = localBuf.toString();
				}
			}			
		}
		
		if (!fromJSP) {
			localBuf = null;
			String linkPath  = null;
			matcher = hrefPattern.matcher(fixedContent);
			while (matcher.find()) {
				linkPath = matcher.group(1).trim();
				if (linkPath.indexOf("://") < 0 
						&& !linkPath.startsWith("mailto:")) {
					linkPath = resolveUrl(linkPath, forumURI, rootPath);
					if (localBuf == null) {
						localBuf = new StringBuffer();
					}
					matcher.appendReplacement(localBuf, Matcher.quoteReplacement(fixedContent.substring(matcher.start(),
							matcher.start(1)) + linkPath + fixedContent.substring(matcher.end(1), matcher.end())));
				}
			}				
			if (localBuf != null) {
				matcher.appendTail(localBuf);
				fixedContent = localBuf.toString();
			}
		}
		
		return fixedContent;
	}
	
	private static String resolveUrl(String url, String forumURI, String rootPath) {
		String localURL = url;
		if (url.startsWith("./")) {
			localURL = url.substring(2);
		} else if (url.startsWith("../")) {
			localURL = url.substring(2);
		}
		if (localURL.startsWith("/")) {
			localURL = rootPath + localURL;
		} else {
			localURL = forumURI + localURL;
		}
		return localURL;
	}
	
	private static void replaceAllIn(StringBuilder sb, String find, String replaceWith) {
		int k = sb.indexOf(find);
		while (k >= 0) {
			sb.replace(k, k + find.length(), replaceWith);
			k = sb.indexOf(find, k + replaceWith.length());
		}
	}
	
	public String deleteTopics(HttpServletRequest req) throws Exception {
		String[] topicIDs = req.getParameterValues("topicID");
		String reason = PageUtils.getParam(req, "reason");
		String smsOption = req.getParameter("sendsms");
		
		PreparedStatement pstmt = null;
		
		Connection conn = dbManager.getConnection();
		try {
			conn.setAutoCommit(false);
			
			pstmt = conn.prepareStatement(adapter.Topic_Delete);
			
			StringBuilder sbLog = new StringBuilder(adapter.Topic_GetLogInfo);
			ArrayList<Object> logParams = new ArrayList<Object>();
			sbLog.append(" (");
			for (int i = 0; i < topicIDs.length; i++) {
				pstmt.setString(1, topicIDs[i]);
				pstmt.addBatch();
				
				if (i > 0) {
					sbLog.append(",");
				}
				sbLog.append("?");
				logParams.add(topicIDs[i]);
			}
			sbLog.append(")");
			ArrayList<HashMap> logList = execSelectSql(sbLog.toString(), logParams, conn);
			
			pstmt.executeBatch();			
			
			if (logList != null && logList.size() > 0) {
				String[] tids = new String[logList.size()];
				String[] subjects = new String[logList.size()];				
				String[] boardIDs = new String[logList.size()];
				String[] boardNames = new String[logList.size()];
				String[] userIDs = new String[logList.size()];
				int[] attaches = new int[logList.size()];
				BoardDAO.BoardVO boardInfo = null;
				HashMap map = null;
				int k = 0;				
				boolean sendSMS = false;
				
				for (int i = 0; i < logList.size(); i++) {
					map = logList.get(i);
					tids[i] = (String) map.get("TOPICID");
					subjects[i] = (String) map.get("TITLE");
					
					userIDs[i] = (String) map.get("USERID");
					attaches[i] = Integer.parseInt((String) map.get("ATTACHES"));
					if (subjects[i] != null && subjects[i].length() > 50) {
						subjects[i] = subjects[i].substring(0, 35) + "...";
					}
					if (userIDs[i] != null && userIDs[i].length() > 0) {
						sendSMS = true;						
					}
					boardIDs[i] = (String) map.get("BOARDID");
					k = Integer.parseInt(boardIDs[i]);
					if (boardInfo == null || boardInfo.boardID != k) {
						boardInfo = CacheManager.getInstance().getBoard(k);
					}
					boardNames[i] = boardInfo.boardName;
				}
				
				if (boardInfo != null) {
					HashMap<Integer,BoardDAO.BoardVO> boards = new HashMap<Integer,BoardDAO.BoardVO>();
					boards.put(boardInfo.boardID, boardInfo);					
					BoardDAO.getInstance().getBoardStatInfo(boards, conn);
				}
				
				UserDAO.UserInfo userInfo = PageUtils.getSessionUser(req);
				int credits = ForumSetting.getInstance().getInt(ForumSetting.CREDITS, "newTopic");
				String flag = req.getParameter("moduserinfo");
				if (sendSMS && (flag == null || !flag.equals("no"))) {
					UserDAO.getInstance().decPostsAndCredits(userIDs, attaches, userInfo, credits, conn);
				}
				
				TrashBoxDAO.getInstance().addTrashes(
						boardIDs, boardNames, tids, subjects, null, userIDs, userInfo.userID, conn);

				ActionLogDAO.getInstance().addModerateLog(req, boardIDs, boardNames, tids, 
						subjects, "0", "删除主题", reason, conn);
				
				if (smsOption != null && smsOption.equals("yes") && sendSMS) {
					String extinfo = ", 原因是: " + reason;
					if (reason.length() == 0) {
						extinfo = empty;
					}
					String[] contents = new String[logList.size()];
					String subject = "[系统消息]您发表的主题因故被删除";
					for (int i = 0; i < logList.size(); i++) {
						contents[i] = "您发表的主题\"" + subjects[i] + "\"已被删除" + extinfo + "。";						
					}
					String sender = userInfo.userID;
					ShortMsgDAO.getInstance().addShortMsgs(sender, userIDs, 
							subject, contents, conn);
				}
			}

			conn.commit();
			
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}
		
		return PageUtils.OK;
	}
	
	public String moveTopics(HttpServletRequest req) throws Exception {
		
		String[] topicIDs = req.getParameterValues("topicID");
		String reason = PageUtils.getParam(req, "reason");
		String smsOption = req.getParameter("sendsms");
		String param = req.getParameter("moveto");
		
		String[] boardInfo = null;
		if (param != null && param.length() > 0) {
			boardInfo = param.split("_");
		}
		if (boardInfo == null || boardInfo.length < 2) {
			return "请选择有效的目标板块";
		}
		
		int catID = PageUtils.getIntParam(req, "catID");
		
		PreparedStatement pstmt = null;
		
		Connection conn = dbManager.getConnection();
		try {
			conn.setAutoCommit(false);
			
			pstmt = conn.prepareStatement(adapter.Topic_MoveTo);			
			
			StringBuilder sbLog = new StringBuilder(adapter.Topic_GetLogInfo);
			ArrayList<Object> logParams = new ArrayList<Object>();
			sbLog.append(" (");
			for (int i = 0; i < topicIDs.length; i++) {
				pstmt.setString(1, boardInfo[0]);
				pstmt.setString(2, boardInfo[1]);
				pstmt.setInt(3, catID);
				pstmt.setString(4, topicIDs[i]);
				pstmt.addBatch();
				
				if (i > 0) {
					sbLog.append(",");
				}
				sbLog.append("?");
				logParams.add(topicIDs[i]);
			}
			sbLog.append(")");
			ArrayList<HashMap> logList = execSelectSql(sbLog.toString(), logParams, conn);	
			
			pstmt.executeBatch();
			
			if (logList != null && logList.size() > 0) {
				String[] tids = new String[logList.size()];
				String[] subjects = new String[logList.size()];				
				String[] boardIDs = new String[logList.size()];
				String[] boardNames = new String[logList.size()];				
				String[] userIDs = new String[logList.size()];
				
				BoardDAO.BoardVO newBoardInfo = null;
				
				CacheManager cache = CacheManager.getInstance();
				newBoardInfo = cache.getBoard(Integer.parseInt(boardInfo[1]));

				HashMap map = null;
				int k = 0;
				BoardDAO.BoardVO oldBoardInfo = null;
				boolean sendSMS = false;
				
				for (int i = 0; i < logList.size(); i++) {					
					map = logList.get(i);
					tids[i] = (String) map.get("TOPICID");
					subjects[i] = (String) map.get("TITLE");
					userIDs[i] = (String) map.get("USERID");
					if (userIDs[i] != null && userIDs[i].length() > 0) {
						sendSMS = true;						
					}
					boardIDs[i] = (String) map.get("BOARDID");
					k = Integer.parseInt(boardIDs[i]);
					if (oldBoardInfo == null || oldBoardInfo.boardID != k) {
						oldBoardInfo = cache.getBoard(k);
					}
					boardNames[i] = oldBoardInfo.boardName;
				}

				if (oldBoardInfo != null) {
					HashMap<Integer,BoardDAO.BoardVO> boards =
						new HashMap<Integer,BoardDAO.BoardVO>();
					boards.put(oldBoardInfo.boardID, oldBoardInfo);
					boards.put(newBoardInfo.boardID, newBoardInfo);
					BoardDAO.getInstance().getBoardStatInfo(boards, conn);					
				}
				
				ActionLogDAO.getInstance().addModerateLog(req, boardIDs, boardNames, tids, 
						subjects, "0", "移动主题", reason, conn);
				
				if (smsOption != null && smsOption.equals("yes") && sendSMS) {
					String extinfo = ", 原因是: " + reason;
					if (reason.length() == 0) {
						extinfo = empty;
					}
					String[] contents = new String[logList.size()];
					String subject = "[系统消息]您发表的主题已被管理员移动到另一个版块";
					for (int i = 0; i < logList.size(); i++) {
						contents[i] = "您发表的主题\"" + subjects[i] + 
							"\"已被管理员移动到版块\"" + newBoardInfo.boardName + "\"" + 
							extinfo + "。";						
					}
					UserDAO.UserInfo userInfo = PageUtils.getSessionUser(req);					
					String sender = userInfo.userID;
					ShortMsgDAO.getInstance().addShortMsgs(sender, userIDs, 
							subject, contents, conn);
				}
			}

			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}
		
		return PageUtils.OK;
	}
	
	public String closeTopics(HttpServletRequest req) throws Exception {
		String[] topicIDs = req.getParameterValues("topicID");
		String reason = PageUtils.getParam(req, "reason");
		String smsOption = req.getParameter("sendsms");
		
		String state = req.getParameter("state");		
		String nstate = null;
		if (state != null && state.equals("close")) {
			nstate = "C";
			state = "关闭";
		} else {
			nstate = "N";
			state = "打开";
		}
		
		PreparedStatement pstmt = null;
		Connection conn = dbManager.getConnection();
		try {
			conn.setAutoCommit(false);
			
			pstmt = conn.prepareStatement(adapter.Topic_ModState);
			StringBuilder sbLog = new StringBuilder(adapter.Topic_GetLogInfo);
			ArrayList<Object> logParams = new ArrayList<Object>();
			sbLog.append(" (");
			for (int i = 0; i < topicIDs.length; i++) {
				pstmt.setString(1, nstate);
				pstmt.setString(2, topicIDs[i]);
				pstmt.addBatch();
				
				if (i > 0) {
					sbLog.append(",");
				}
				sbLog.append("?");
				logParams.add(topicIDs[i]);
			}
			sbLog.append(")");
			ArrayList<HashMap> logList = execSelectSql(sbLog.toString(), logParams, conn);	
			pstmt.executeBatch();
			
			if (logList != null && logList.size() > 0) {
				String[] tids = new String[logList.size()];
				String[] subjects = new String[logList.size()];
				String[] boardIDs = new String[logList.size()];
				String[] boardNames = new String[logList.size()];
				String[] userIDs = new String[logList.size()];
				BoardDAO.BoardVO boardInfo = null;
				HashMap map = null;
				int k = 0;
				boolean sendSMS = false;
				
				for (int i = 0; i < logList.size(); i++) {					
					map = logList.get(i);
					tids[i] = (String) map.get("TOPICID");
					subjects[i] = (String) map.get("TITLE");
					
					userIDs[i] = (String) map.get("USERID");
					if (userIDs[i] != null && userIDs[i].length() > 0) {
						sendSMS = true;						
					}					
					boardIDs[i] = (String) map.get("BOARDID");
					k = Integer.parseInt(boardIDs[i]);
					if (boardInfo == null || boardInfo.boardID != k) {
						boardInfo = CacheManager.getInstance().getBoard(k);
						boardInfo.resetTopicList();
					}
					boardNames[i] = boardInfo.boardName;
				}
				
				ActionLogDAO.getInstance().addModerateLog(req, boardIDs, boardNames, tids, 
						subjects, "0", state + "主题", reason, conn);
				
				if (smsOption != null && smsOption.equals("yes") && sendSMS) {
					String extinfo = ", 原因是: " + reason;
					if (reason.length() == 0) {
						extinfo = empty;
					}
					String[] contents = new String[logList.size()];
					String subject = "[系统消息]您发表的主题状态已被管理员更改为\"" + state + "\"";
					for (int i = 0; i < logList.size(); i++) {
						contents[i] = "您发表的主题\"" + subjects[i] + 
							"\"状态已被管理员更改为\"" + state + "\"" +
							extinfo + "。";						
					}
					UserDAO.UserInfo userInfo = PageUtils.getSessionUser(req);
					String sender = userInfo.userID;
					ShortMsgDAO.getInstance().addShortMsgs(sender, userIDs, 
							subject, contents, conn);
				}
			}

			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}
		
		return PageUtils.OK;
	}

	public String digestTopics(HttpServletRequest req) throws Exception {
		String[] topicIDs = req.getParameterValues("topicID");
		String nstate = req.getParameter("isDigest");
		
		int credits = ForumSetting.getInstance().getInt(ForumSetting.CREDITS, "digestTopic");
		String state = null;
		if (nstate != null && nstate.equals("T")) {
			state = "加入精华";
		} else {
			state = "解除精华";
			credits = -credits;
		}
		
		PreparedStatement pstmt = null;
		Connection conn = dbManager.getConnection();
		try {
			conn.setAutoCommit(false);
			
			pstmt = conn.prepareStatement(adapter.Topic_ModIsDigest);
			StringBuilder sbLog = new StringBuilder(adapter.Topic_GetLogInfo);
			ArrayList<Object> logParams = new ArrayList<Object>();
			sbLog.append(" (");			
			for (int i = 0; i < topicIDs.length; i++) {
				pstmt.setString(1, nstate);
				pstmt.setString(2, topicIDs[i]);
				pstmt.addBatch();
				
				if (i > 0) {
					sbLog.append(",");
				}
				sbLog.append("?");
				logParams.add(topicIDs[i]);
			}
			sbLog.append(")");
			ArrayList<HashMap> logList = execSelectSql(sbLog.toString(), logParams, conn);
			pstmt.executeBatch();			
			
			if (logList != null && logList.size() > 0) {
				
				if (credits != 0) {
					String[] userIDs = new String[logList.size()];
					boolean modUser = false;
					
					for (int i = 0; i < logList.size(); i++) {
						userIDs[i] = (String) logList.get(i).get("USERID");
						if (userIDs[i] != null && userIDs[i].length() > 0) {
							modUser = true;						
						}			
					}
					
					if (modUser) {
						UserDAO.getInstance().modifyCredits(userIDs, credits, conn);
					}
				}
				
				logModerateTopics(req, logList, state, conn);
				CacheManager.getInstance().resetBoardTopicList();
			}			
			
			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}
		
		return PageUtils.OK;
	}
	
	public String topTopics(HttpServletRequest req) throws Exception {
		String[] topicIDs = req.getParameterValues("topicID");
		String nstate = req.getParameter("topScope");
		String buf = PageUtils.getParam(req, "expiredate");
		String state = null;
		Timestamp expiredate = null;
		
		if (nstate != null && nstate.equals("N")) {
			state = "解除置顶";
			expiredate = null;
		} else {
			state = "置顶";
			if (buf.length() == 0) {
				buf = "2999-01-01 00:00:00";
			} else if (buf.length() <= 10) {
				buf += " 23:55:00";
			}
			try {
				expiredate = Timestamp.valueOf(buf);
			} catch (Exception e) {
				return "操作失败: 有效期值不是合法的日期";
			}
		}

		PreparedStatement pstmt = null;
		Connection conn = dbManager.getConnection();
		try {
			conn.setAutoCommit(false);
			
			pstmt = conn.prepareStatement(adapter.Topic_ModTopScope);
			StringBuilder sbLog = new StringBuilder(adapter.Topic_GetLogInfo);
			ArrayList<Object> logParams = new ArrayList<Object>();
			sbLog.append(" (");
			for (int i = 0; i < topicIDs.length; i++) {
				pstmt.setObject(1, nstate);
				pstmt.setObject(2, expiredate);
				pstmt.setObject(3, topicIDs[i]);
				pstmt.addBatch();
				
				if (i > 0) {
					sbLog.append(",");
				}
				sbLog.append("?");
				logParams.add(topicIDs[i]);
			}
			sbLog.append(")");
			ArrayList<HashMap> logList = execSelectSql(sbLog.toString(), logParams, conn);			
			pstmt.executeBatch();			
			
			if (logList != null && logList.size() > 0) {
				logModerateTopics(req, logList, state, conn);
			}
			CacheManager.getInstance().resetBoardListTopics();
			conn.commit();
			
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}
		
		return PageUtils.OK;
	}		
	
	public String highlightTopics(HttpServletRequest req) throws Exception {
		String[] topicIDs = req.getParameterValues("topicID");
		String nstate = req.getParameter("lightcolor");
		String buf = PageUtils.getParam(req, "expiredate");
		
		String fontBold = req.getParameter("fontstyle");		
		if (fontBold != null && fontBold.equals("B")) {
			if (nstate != null) {
				nstate = "B_" + nstate;
			} else {
				nstate = "B_";
			}
		}		
		
		String state = null;
		Timestamp expiredate = null;
		
		if (nstate != null && nstate.length() > 0) {
			state = "高亮显示";
			if (buf.length() == 0) {
				buf = "2999-01-01 00:00:00";
			} else if (buf.length() <= 10) {
				buf += " 23:55:00";
			}
			try {
				expiredate = Timestamp.valueOf(buf);
			} catch (Exception e) {
				return "操作失败: 有效期值不是合法的日期";
			}
		} else {
			state = "解除高亮";
			expiredate = null;
		}

		PreparedStatement pstmt = null;
		Connection conn = dbManager.getConnection();
		try {
			conn.setAutoCommit(false);
			
			pstmt = conn.prepareStatement(adapter.Topic_Highlight);
			StringBuilder sbLog = new StringBuilder(adapter.Topic_GetLogInfo);
			ArrayList<Object> logParams = new ArrayList<Object>();
			sbLog.append(" (");
			for (int i = 0; i < topicIDs.length; i++) {
				pstmt.setObject(1, nstate);
				pstmt.setObject(2, expiredate);
				pstmt.setObject(3, topicIDs[i]);
				pstmt.addBatch();
				
				if (i > 0) {
					sbLog.append(",");
				}
				sbLog.append("?");
				logParams.add(topicIDs[i]);
			}
			sbLog.append(")");
			ArrayList<HashMap> logList = execSelectSql(sbLog.toString(), logParams, conn);			
			pstmt.executeBatch();			
			
			if (logList != null && logList.size() > 0) {
				logModerateTopics(req, logList, state, conn);
			}

			conn.commit();
			CacheManager.getInstance().resetBoardTopicList();
			
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}
		
		return PageUtils.OK;
	}	

	public void checkExpireDate() throws Exception {
		Connection conn = dbManager.getConnection();
		try {
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(Date.valueOf(AppUtils.getCurrentDateStr()));
			int topExpired = execUpdateSql(adapter.Topic_CheckTopExpireDate, params, conn);
			if (topExpired > 0) {
				CacheManager.getInstance().resetBoardListTopics();
			}
			int highExpired = execUpdateSql(adapter.Topic_CheckHighExpireDate, params, conn);
			if (highExpired > 0 && topExpired <= 0) {
				CacheManager.getInstance().resetBoardTopicList();
			}
		} finally {
			dbManager.closeConnection(conn);
		}
	}
	
	public void closeOverflowTopics() throws Exception {
		Connection conn = dbManager.getConnection();
		try {
			
			int maxReplies = 
				ForumSetting.getInstance().getInt(ForumSetting.FUNCTIONS, "maxReplies");
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(maxReplies);
			int num = execUpdateSql(adapter.Topic_CheckReplies, params, conn);
			if (num > 0) {
				CacheManager.getInstance().resetBoardTopicList();
			}			
			
		} finally {
			dbManager.closeConnection(conn);
		}
	}		

	public void addTopicVisits() throws Exception {
		PreparedStatement pstmt = null;
		Connection conn = dbManager.getConnection();
		try {
			HashMap<Integer, Integer> visits = new HashMap<Integer, Integer>(visitCounts);
			Iterator<Map.Entry<Integer, Integer>> iter = visits.entrySet().iterator();
			Map.Entry<Integer,Integer> entry = null;
			pstmt = conn.prepareStatement(adapter.Topic_AddVisits);
			while (iter.hasNext()) {
				entry = iter.next();
				pstmt.setInt(1, entry.getValue());
				pstmt.setInt(2, entry.getKey());
				pstmt.addBatch();				
			}
			pstmt.executeBatch();
			// Only the counted visits leave the map; views counted meanwhile stay for the next run.
			for (Map.Entry<Integer, Integer> added : visits.entrySet()) {
				visitCounts.computeIfPresent(added.getKey(), (k, v) -> v.equals(added.getValue()) ? null : v - added.getValue());
			}
		} finally {
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}
	}
	
	private static void logModerateTopics(HttpServletRequest req, 
			ArrayList<HashMap> logList, String state, Connection conn) throws Exception {

		String[] tids = new String[logList.size()];
		String[] subjects = new String[logList.size()];
		String[] boardIDs = new String[logList.size()];
		String[] boardNames = new String[logList.size()];
		String[] userIDs = new String[logList.size()];
		BoardDAO.BoardVO boardInfo = null;
		HashMap map = null;
		int k = 0;
		boolean sendSMS = false;
		
		for (int i = 0; i < logList.size(); i++) {
			map = logList.get(i);
			tids[i] = (String) map.get("TOPICID");
			subjects[i] = (String) map.get("TITLE");

			userIDs[i] = (String) map.get("USERID");
			if (userIDs[i] != null && userIDs[i].length() > 0) {
				sendSMS = true;						
			}
			boardIDs[i] = (String) map.get("BOARDID");
			k = Integer.parseInt(boardIDs[i]);
			if (boardInfo == null || boardInfo.boardID != k) {
				boardInfo = CacheManager.getInstance().getBoard(k);
				boardInfo.resetTopicList();
			}
			boardNames[i] = boardInfo.boardName;
		}
		
		String reason = PageUtils.getParam(req, "reason");
		String smsOption = req.getParameter("sendsms");
		ActionLogDAO.getInstance().addModerateLog(req, boardIDs, boardNames, tids, 
				subjects, "0", state, reason, conn);
		
		if (smsOption != null && smsOption.equals("yes") && sendSMS) {			

			String extinfo = ", 原因是: " + reason;
			if (reason.length() == 0) {
				extinfo = "";
			}
			
			String[] contents = new String[logList.size()];
			String subject = "[系统消息]您发表的主题已被管理员" + state;
			for (int i = 0; i < logList.size(); i++) {
				contents[i] = "您发表的主题\"" + subjects[i] + 
					"\"已被管理员" + state +
					extinfo + "。";						
			}
			UserDAO.UserInfo userInfo = PageUtils.getSessionUser(req);			
			String sender = userInfo.userID;
			ShortMsgDAO.getInstance().addShortMsgs(sender, userIDs, 
					subject, contents, conn);
		}			
	}
	
	public void statTopicPosts(String topicID, Connection conn) throws SQLException {
		PreparedStatement pstmt = null;
		PreparedStatement pstmt2 = null;
		ResultSet rs = null;
		try {
			int posts = 0;
			pstmt = conn.prepareStatement(adapter.Topic_StatReplies);
			pstmt.setString(1, topicID);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				posts = rs.getInt("replies");
				String lastReplyID = rs.getString("lastReplyID");
				if (posts > 0) {
					dbManager.closeResultSet(rs);
					dbManager.closePStatement(pstmt);					
					pstmt = conn.prepareStatement(adapter.Topic_GetLastPost);					
					pstmt.setString(1, lastReplyID);					
					rs = pstmt.executeQuery();
					if (rs.next()) {
						pstmt2 = conn.prepareStatement(adapter.Topic_ModReplies);
						pstmt2.setInt(1, posts);
						pstmt2.setString(2, rs.getString("userID"));
						pstmt2.setString(3, rs.getString("nickname"));
						pstmt2.setTimestamp(4, rs.getTimestamp("createTime"));
						pstmt2.setString(5, topicID);
						pstmt2.executeUpdate();						
					}					
				}
			}

			if (posts == 0) {
				dbManager.closePStatement(pstmt2);
				pstmt2 = conn.prepareStatement(adapter.Topic_ResetReplies);
				pstmt2.setString(1, topicID);
				pstmt2.executeUpdate();
			}
			
		} finally {
			dbManager.closeResultSet(rs);
			dbManager.closePStatement(pstmt);
			dbManager.closePStatement(pstmt2);
		}
	}
	
	public HashMap getTopic(int topicID) throws SQLException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(topicID);
		ArrayList<HashMap> cList = execSelectSql(adapter.Topic_GetTitle, params);
		if (cList != null && cList.size() > 0) {
			return cList.get(0);
		} else {
			return null;
		}
	}	

	public TopicVO getPostInfo(HttpServletRequest req, int topicID, int replyID) 
			throws SQLException {

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;		
		try {
			TopicVO topicInfo = null;
			boolean hasAttach = false;
			conn = dbManager.getConnection();
			
			if (replyID == 0) {
				pstmt = conn.prepareStatement(adapter.Topic_Select);
				pstmt.setInt(1, topicID);
				rs = pstmt.executeQuery();
				
				if (rs.next()) {
					topicInfo = new TopicVO();
					topicInfo.topicID = topicID;
					topicInfo.catID = rs.getInt("catID");
					topicInfo.title = rs.getString("title");
					topicInfo.reward = rs.getInt("reward");
					
					topicInfo.isReplyNotice = 
						rs.getString("isReplyNotice").charAt(0);
					topicInfo.isDigest = 
						rs.getString("isDigest").charAt(0);
					topicInfo.topScope = 
						rs.getString("topScope").charAt(0);
					topicInfo.specType = 
						rs.getString("specType").charAt(0);
					topicInfo.state = 
						rs.getString("state").charAt(0);
					
					ReplyDAO.PostVO postInfo = new ReplyDAO.PostVO();
					postInfo.createTime = 
						AppUtils.formatSQLTimeStr(rs.getTimestamp("createTime"));
					postInfo.replyID = 0;
					postInfo.title = topicInfo.title;
					postInfo.content = rs.getString("content");
					postInfo.u_userID = rs.getString("userID");
					postInfo.isHidePost = 
						rs.getString("isHidePost").charAt(0);
					postInfo.attaches = rs.getInt("attaches");
					if (postInfo.attaches != 0) {
						hasAttach = true;
					}
					
					topicInfo.postList.add(postInfo);
					
					if (topicInfo.specType == 'V')	{
						topicInfo.pollInfo = 
							VoteDAO.getInstance().getVote(topicID, null, null, conn);
					}
				}
				
			} else {
				topicInfo = new TopicVO();
				hasAttach = ReplyDAO.getInstance().getPostInfo(topicInfo, replyID, conn);
			}
			
			if (topicInfo != null 
					&& topicInfo.postList != null 
					&& topicInfo.postList.size() > 0) {
				
				Matcher matcher = null;
				StringBuffer localBuf = null;
				String mediaURL = null;
				String width = null;
				String height = null;
				
				ReplyDAO.PostVO postInfo = topicInfo.postList.get(0);
				
				// Turn embedded media scripts back into [media] tags for editing
				StringBuilder sb = null;
				localBuf = null;
				matcher = showMediaPattern.matcher(postInfo.content);

				while (matcher.find()) {
					mediaURL = matcher.group(1).trim();
					width = matcher.group(2).trim();
					height = matcher.group(3).trim();
					sb = new StringBuilder();
					sb.append("[media=\"").append(mediaURL).append("\"]")
						.append(width)
						.append(",").append(height)
						.append("[/media]");
					
					if (localBuf == null) {
						localBuf = new StringBuffer();
					}
					matcher.appendReplacement(localBuf, Matcher.quoteReplacement(sb.toString()));
				}
				
				if (localBuf != null) {
					matcher.appendTail(localBuf);
					postInfo.content = localBuf.toString();
				}				
			}
			
			if (hasAttach) {
				topicInfo.attachList = 
					AttachDAO.getInstance().getAttaches(topicID, replyID, conn);
			}
			
			return topicInfo;
			
		} finally {
			dbManager.closeResultSet(rs);
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}		
	}
	
	public String convertScriptToHTML(String content) {
		
		String converted = content;
		
		Matcher matcher = null;
		StringBuffer localBuf = null;
		
		StringBuilder sb = null;
		localBuf = null;
		matcher = showMediaPattern.matcher(converted);
		String mediaURL = null;
		String width = null;
		String height = null;
		
		while (matcher.find()) {
			mediaURL = matcher.group(1).trim();
			width = matcher.group(2).trim();
			height = matcher.group(3).trim();
			
			sb = new StringBuilder();
			if (mediaURL.toLowerCase().indexOf(".swf") > 0) {
				sb.append("<object classid=\"clsid:d27cdb6e-ae6d-11cf-96b8-444553540000\"")
					.append(" codebase=\"http://fpdownload.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,0,0\"")
					.append(" width=\"").append(width).append("\" height=\"").append(height).append("\">")
					.append("<param name=\"movie\" value=\"").append(mediaURL).append("\"/>")
					.append("<param name=\"quality\" value=\"high\"/>")
					.append("<param name=\"wmode\" value=\"opaque\"/>")
					.append("<embed src=\"").append(mediaURL).append("\" wmode=\"opaque\" quality=\"high\"")
					.append(" width=\"").append(width).append("\" height=\"").append(height).append("\"")
					.append(" type=\"application/x-shockwave-flash\"")
					.append(" pluginspage=\"http://www.macromedia.com/go/getflashplayer\"/>")
					.append("</object>");				
			} else {
				sb.append("<object classid=\"clsid:6BF52A52-394A-11d3-B153-00C04F79FAA6\"")
					.append(" width=\"").append(width).append("\" height=\"").append(height).append("\">")
					.append("<param name=\"autostart\" value=\"1\"/>")
					.append("<param name=\"url\" value=\"").append(mediaURL).append("\"/>")
					.append("<embed src=\"").append(mediaURL).append("\"")
					.append(" autostart=\"1\" width=\"").append(width).append("\" height=\"").append(height).append("\"")
					.append(" type=\"application/x-mplayer2\"/>")
					.append("</object>");			
			}
			
			if (localBuf == null) {
				localBuf = new StringBuffer();
			}
			matcher.appendReplacement(localBuf, Matcher.quoteReplacement(sb.toString()));
		}
		
		if (localBuf != null) {
			matcher.appendTail(localBuf);
			converted = localBuf.toString();
		}
		
		return converted;
	}
	
	public String convertScriptToDefer(String html) {
		
		String deferHTML = html;
		
		Matcher matcher = null;
		StringBuffer localBuf = null;
		
		StringBuilder sb = null;
		String attrs = null;
		localBuf = null;
		matcher = scriptTagPattern.matcher(deferHTML);
		while (matcher.find()) {
			attrs = matcher.group(1);
			if (attrs.toLowerCase().indexOf("defer") < 0) {
				sb = new StringBuilder();
				sb.append("<script ").append(attrs).append(" defer>");
				if (localBuf == null) {
					localBuf = new StringBuffer();
				}
				matcher.appendReplacement(localBuf, Matcher.quoteReplacement(sb.toString()));
			}
		}
		
		if (localBuf != null) {
			matcher.appendTail(localBuf);
			deferHTML = localBuf.toString();
		}		
		
		return deferHTML;
	}	

	public TopicVO getTopic(HttpServletRequest req, int topicID, int pageNo, 
			int replies, UserDAO.UserInfo userInfo, String url) throws SQLException {
		
		String sql = adapter.Topic_GetTitle;
		if (pageNo == 1 || pageNo == 999) {
			sql = adapter.Topic_Select;
			if (userInfo == null || !userInfo.isAdminOn) {
				sql += " and a.state <> 'R'";
			}
		}
		
		Connection conn = dbManager.getConnection();
		try {
			return loadTopic(req, topicID, pageNo, replies, userInfo, url, 
					sql, conn);
		} finally {
			dbManager.closeConnection(conn);
		}
	}			

	private TopicVO loadTopic(HttpServletRequest req, int topicID, int pageNo, 
			int replies, UserDAO.UserInfo userInfo, String url, 
			String sql, Connection conn) throws SQLException {
		
		TopicVO topicInfo = null;
		
		boolean hasAttach = false;
		boolean hasReply = false;
		ReplyDAO.PostVO postInfo = null;
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, topicID);
			rs = pstmt.executeQuery();
			
			if (rs.next()) {
				topicInfo = new TopicVO();
				topicInfo.topicID = topicID;
				topicInfo.sectionID = rs.getInt("sectionID");
				topicInfo.boardID = rs.getInt("boardID");				
				topicInfo.catID = rs.getInt("catID");
				topicInfo.title = rs.getString("title");
				topicInfo.replies = rs.getInt("replies");
				topicInfo.reward = rs.getInt("reward");
				
				topicInfo.isDigest = rs.getString("isDigest").charAt(0);
				topicInfo.isReplyNotice = rs.getString("isReplyNotice").charAt(0);
				topicInfo.topScope = rs.getString("topScope").charAt(0);
				topicInfo.specType = rs.getString("specType").charAt(0);
				topicInfo.state = rs.getString("state").charAt(0);
				topicInfo.userID = rs.getString("userID");
				
				topicInfo.pageNo = pageNo;
				
				Timestamp t = rs.getTimestamp("lastPostTime");
				if (t != null) {
					topicInfo.lastModified = t.getTime();
				}				
				
				if (pageNo == 1 || pageNo == 999) {
					
					t = rs.getTimestamp("updateTime");
					if (t != null && t.getTime() > topicInfo.lastModified) {
						topicInfo.lastModified = t.getTime();
					}
					topicInfo.updateUser = rs.getString("updateUser");
					topicInfo.updateTime = 
						AppUtils.formatSQLTimeStr(t);
					topicInfo.diggups = rs.getInt("diggups");
					topicInfo.diggdns = rs.getInt("diggdns");
					
					postInfo = new ReplyDAO.PostVO();
					postInfo.replyID = 0;
					postInfo.title = topicInfo.title;					
					postInfo.content = rs.getString("content");
					postInfo.isHidePost = rs.getString("isHidePost").charAt(0);
					postInfo.attaches = rs.getInt("attaches");
					postInfo.createTime = 
						AppUtils.formatSQLTimeStr(rs.getTimestamp("createTime"));
					postInfo.remoteIP = rs.getString("remoteIP");
					postInfo.u_userID = topicInfo.userID;
					postInfo.u_nickname = rs.getString("nickname");
					postInfo.u_avatar = rs.getString("avatar");
					postInfo.u_brief = rs.getString("brief");
					postInfo.u_posts = rs.getInt("posts");
					postInfo.u_credits = rs.getInt("credits");
					postInfo.state = topicInfo.state;
					
					String groupID = rs.getString("groupID");
					postInfo.u_groupID = groupID == null ? '1' : groupID.charAt(0);

					if (postInfo.attaches > 0) {
						hasAttach = true;
					}
				}
				
			}
		} finally {
			dbManager.closeResultSet(rs);
			dbManager.closePStatement(pstmt);
		}
		
		if (topicInfo != null) {
			
			hasReply = topicInfo.replies > 0;
			
			if (hasReply) {
				hasReply = ReplyDAO.getInstance().getReplyList(topicInfo, pageNo, 
						replies, userInfo, url + "?tid=" + topicID, conn);
			}
			
			if (topicInfo.pageNo == 999) {
				topicInfo.pageNo = 1;
			}
			if (topicInfo.pageNo == 1 && postInfo != null) {
				topicInfo.postList.add(0, postInfo);
				
				if (topicInfo.specType == 'V')	{
					HttpSession session = req.getSession();
					topicInfo.pollInfo = (VoteDAO.PollVO) session.getAttribute("poll");
					if (topicInfo.pollInfo == null) {
						topicInfo.pollInfo = 
							VoteDAO.getInstance().getVote(topicID, req, userInfo, conn);
					} else {
						session.removeAttribute("poll");
					}
				}
			}			
			
			if (hasAttach || hasReply) {
				topicInfo.attachList = 
					AttachDAO.getInstance().getAttaches(topicID, conn);
			}	
			
			// Count a visit only once per session
			if (topicInfo.pageNo == 1 
					&& PageUtils.isUserAgent(req)) {
				HttpSession session = req.getSession();
				StringBuilder sb = 
					(StringBuilder) session.getAttribute("topicIDs");
				if (sb == null || sb.indexOf("," + topicID + ",") < 0) {
					visitCounts.merge(topicID, 1, Integer::sum);
					topicInfo.isVisited = true;
					if (sb == null) {
						session.setAttribute("topicIDs", 
								new StringBuilder(",").append(topicID).append(","));
					} else {
						sb.append(topicID).append(",");
					}
				}
			}
		}
		
		return topicInfo;
	}
	
	public TopicVO getSiblingTopic(HttpServletRequest req, int topicID, int replies, 
			UserDAO.UserInfo userInfo, String url, String direction) throws Exception {
		
		int fid = PageUtils.getIntParam(req, "fid");
		BoardDAO.BoardVO board = CacheManager.getInstance().getBoard(fid);
		if (board == null) {
			throw new AppException("没有找到您所要访问的版块");
		}
		int catID = PageUtils.getIntParam(req, "cid");
		String sortField = board.sortField;
		if (sortField == null || sortField.length() == 0) {
			sortField = PageUtils.SORT_FIELD;
		}		
		boolean isAsc = false;
		if (sortField.startsWith("A_")) {
			sortField = sortField.substring(2);
			isAsc = true;
		}
		
		StringBuilder sql = new StringBuilder(adapter.Topic_GetSibling);
		sql.append(" and ").append(sortField);
		if (direction.equals("next")) {
			if (isAsc) {
				sql.append(">=(select ");
			} else {
				sql.append("<=(select ");
			}
		} else {
			if (isAsc) {
				sql.append("<=(select ");
			} else {
				sql.append(">=(select ");
			}
		}
		sql.append(sortField).append(" from ejf_topic where topicID = ?)");
		sql.append(" order by ").append(sortField);
		if (direction.equals("next")) {
			if (isAsc) {
				sql.append(" ASC");
			} else {
				sql.append(" DESC");
			}
		} else {
			if (isAsc) {
				sql.append(" DESC");
			} else {
				sql.append(" ASC");
			}
		}
		String pageSql = adapter.getPageQuerySql(sql, 1, 10, 10);		
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			conn = dbManager.getConnection();
			pstmt = conn.prepareStatement(pageSql);
			pstmt.setInt(1, fid);
			pstmt.setInt(2, catID);
			pstmt.setInt(3, topicID);
			rs = pstmt.executeQuery();
			boolean isFind = false;
			while (rs.next()) {
				if (rs.getInt(1) == topicID) {
					if (rs.next()) {
						topicID = rs.getInt(1);
						isFind = true;
					}
					break;
				}
			}
			// Retry across the whole board, ignoring the category
			if (!isFind) {
				dbManager.closeResultSet(rs);
				dbManager.closePStatement(pstmt);
				pstmt = conn.prepareStatement(AppUtils.replaceStr(pageSql, 
						" and catID = ?", empty));
				pstmt.setInt(1, fid);
				pstmt.setInt(2, topicID);
				rs = pstmt.executeQuery();
				boolean isExist = false;
				while (rs.next()) {
					if (rs.getInt(1) == topicID) {
						isExist = true;
						if (rs.next()) {
							topicID = rs.getInt(1);
							isFind = true;
						}
						break;
					}
				}				
				if (isExist && !isFind) {
					throw new AppException("已经没有更多的主题");
				}
			}			
			
			return loadTopic(req, topicID, 1, replies, userInfo, url, 
					adapter.Topic_Select, conn);
							
		} finally {
			dbManager.closeResultSet(rs);
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}		
	}
	
	public Object[] getTopicList(BoardDAO.BoardVO board, BoardDAO.CatVO category, 
			String sortField, String describe, String url, 
			int pageNo, int pageSize) throws SQLException {	
		
		Object[] retValue = new Object[2];
		
		String sql = adapter.Topic_GetList;
		String sqlN = adapter.Topic_GetCount;
		
		boolean cate = false;
		String defaultSortField = board.sortField;
		if (defaultSortField == null || defaultSortField.length() == 0) {
			defaultSortField = PageUtils.SORT_FIELD;
		}
		boolean newQuery = defaultSortField.equals(sortField) && pageNo == 1;
		
		if (category != null) {
			sql = adapter.Topic_GetCatList;
			sqlN = adapter.Topic_GetCatCount;
		} else if (describe != null) {
			if (describe.equals("hot")) {
				ForumSetting configer = ForumSetting.getInstance();
				
				StringBuilder sbSql = new StringBuilder();
				sbSql.append(" and (replies >= ").append(configer.hotTopicPosts);
				if (board.scoreType != 'N') {
					sbSql.append(" or visits+(diggups-diggdns)*").append(configer.diggsVsVisits).append(" >= ");
				} else {
					sbSql.append(" or visits >= ");
				}
				sbSql.append(configer.hotTopicVisits).append(")");
				sql += sbSql.toString();
				sqlN += sbSql.toString();
				cate = true;
				
			} else if (describe.equals("digest")) {
				sql += " and isDigest='T'";
				sqlN += " and isDigest='T'";
				cate = true;
			} else if (describe.equals("pic")) {
				sql += " and attachIcon like '%I%'";
				sqlN += " and attachIcon like '%I%'";
				cate = true;
			} else if (describe.equals("reward")) {
				sql += " and reward>0";
				sqlN += " and reward>0";
				cate = true;
			} else if (describe.equals("vote")) {
				sql += " and specType='V'";
				sqlN += " and specType='V'";
				cate = true;
			}
		}
		
		int topics = 0;
		int totalPages = 0;
		boolean reload = false;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = dbManager.getConnection();

			if (category != null) {
				
				topics = category.listTopics;
				if (topics == 0) {
					reload = true;
					pstmt = conn.prepareStatement(sqlN);
					pstmt.setInt(1, board.boardID);
					pstmt.setInt(2, board.boardID);
					pstmt.setInt(3, category.catID);
					pstmt.setInt(4, board.boardID);
					pstmt.setInt(5, board.sectionID);
					pstmt.setInt(6, board.boardID);
					rs = pstmt.executeQuery();
					if (rs.next()) {
						topics = rs.getInt(1);
						category.listTopics = topics;
					}
					dbManager.closeResultSet(rs);
					dbManager.closePStatement(pstmt);
					rs = null;
					pstmt = null;
				}
				
			} else {
				
				topics = board.listTopics;				
				if (cate || topics == 0) {
					reload = true;
					topics = 0;
					pstmt = conn.prepareStatement(sqlN);
					pstmt.setInt(1, board.boardID);
					pstmt.setInt(2, board.boardID);
					pstmt.setInt(3, board.sectionID);
					pstmt.setInt(4, board.boardID);			
					rs = pstmt.executeQuery();
					if (rs.next()) {
						topics = rs.getInt(1);
						if (cate == false) {
							board.listTopics = topics;	
						}
					}
					dbManager.closeResultSet(rs);
					dbManager.closePStatement(pstmt);
					rs = null;
					pstmt = null;
				}
			}
			
			if (topics > 0) {
				
				// The first page in default order is served from the cache when possible
				if (newQuery) {
					if (category != null) {
						retValue[1] = category.topicList;
					} else if (cate == false) {
						retValue[1] = board.topicList;
					}
				}
				if (reload || retValue[1] == null) {
					StringBuilder sbSQL = new StringBuilder(sql);
					sbSQL.append(" order by ").append("topScope ASC,");
					if (sortField.startsWith("A_")) {
						sbSQL.append(sortField.substring(2)).append(" ASC");
					} else {
						sbSQL.append(sortField).append(" DESC");
					}
					
					totalPages = (topics - 1) / pageSize + 1;
					if (pageNo > totalPages) {
						pageNo = totalPages;
					}
					sqlN = adapter.getPageQuerySql(sbSQL, pageNo, pageSize, topics);
					
					pstmt = conn.prepareStatement(sqlN);
					if (category != null) {
						pstmt.setInt(1, board.boardID);
						pstmt.setInt(2, board.boardID);
						pstmt.setInt(3, category.catID);
						pstmt.setInt(4, board.boardID);
						pstmt.setInt(5, board.sectionID);
						pstmt.setInt(6, board.boardID);					
					} else {
						pstmt.setInt(1, board.boardID);
						pstmt.setInt(2, board.boardID);
						pstmt.setInt(3, board.sectionID);
						pstmt.setInt(4, board.boardID);
					}
					rs = pstmt.executeQuery();				
					
					ArrayList<TopicInfo> topicList = new ArrayList<TopicInfo>();
					TopicInfo topicInfo = null;
					while (rs.next()) {
						topicInfo = new TopicInfo();
						topicInfo.sectionID = board.sectionID;
						topicInfo.boardID = board.boardID;
						topicInfo.catID = rs.getInt("catID");
						topicInfo.topicID = rs.getInt("topicID");
						topicInfo.userID = rs.getString("userID");
						topicInfo.nickname = rs.getString("nickname");
						topicInfo.title = rs.getString("title");
						topicInfo.reward = rs.getInt("reward");
						topicInfo.visits = rs.getInt("visits");
						topicInfo.replies = rs.getInt("replies");
						topicInfo.diggs = rs.getInt("diggs");
						topicInfo.attachIcon = rs.getString("attachIcon");
						topicInfo.lastPostUser = rs.getString("lastPostUser");
						topicInfo.lastNickname = rs.getString("lastNickname");
						topicInfo.lastPostTime = 
							AppUtils.formatSQLTimeStr(rs.getTimestamp("lastPostTime"));
						topicInfo.isDigest = rs.getString("isDigest").charAt(0);
						topicInfo.isHidePost = rs.getString("isHidePost").charAt(0);
						topicInfo.isSolved = rs.getString("isSolved").charAt(0);
						topicInfo.topScope = rs.getString("topScope").charAt(0);
						topicInfo.highColor = rs.getString("highColor");
						topicInfo.specType = rs.getString("specType").charAt(0);
						topicInfo.state = rs.getString("state").charAt(0);
						topicInfo.createTime = 
							AppUtils.formatSQLTimeStr(rs.getTimestamp("createTime"));
						
						topicList.add(topicInfo);
					}
					if (newQuery) {					
						if (category != null) {
							category.topicList = topicList;
						} else if (cate == false) {
							board.topicList = topicList;						
						}
					}
					retValue[1] = topicList;
				}
			}			
			
		} finally {
			dbManager.closeResultSet(rs);
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}
		
		if (topics > 0) {		
			if (totalPages == 0) {
				totalPages = (topics - 1) / pageSize + 1;
			}
			if (totalPages <= 1) {
				return retValue;
			} else {
				retValue[0] = PageUtils.getPageHTMLStr(topics, pageNo, pageSize, 
						ForumSetting.getInstance().maxTopicPages, url);
			}
		}
		
		return retValue;
	}
	
	public HashMap getManageInfo(String topicID) throws SQLException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(topicID);
		ArrayList<HashMap> cList = execSelectSql(adapter.Topic_GetManageInfo, params);
		if (cList != null && cList.size() > 0) {
			return cList.get(0);
		} else {
			return null;
		}		
	}

	public Object[] getUserTopics(String userID, boolean isUser, int pageNo, 
			int pageSize) throws SQLException {
		
		Object[] retValue = new Object[3];
		
		String sql = adapter.Topic_GetListByUser;
		String sqlN = adapter.Topic_GetCountByUser;
		int topics = 0;

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			conn = dbManager.getConnection();
			
			if (isUser) {
				retValue[2] = UserDAO.getInstance().getUserVO(userID, conn);
				sql += " and state <> 'R'";
				sqlN += " and state <> 'R'";
			}
			
			pstmt = conn.prepareStatement(sqlN);
			pstmt.setString(1, userID);			
			rs = pstmt.executeQuery();
			if (rs.next()) {
				topics = rs.getInt(1);
			}
			
			if (topics > 0) {				
				dbManager.closeResultSet(rs);
				dbManager.closePStatement(pstmt);
				
				StringBuilder sbSQL = new StringBuilder(sql);
				sbSQL.append(" order by ").append("createTime").append(" DESC");
				
				sqlN = adapter.getPageQuerySql(sbSQL, pageNo, pageSize, topics);
				pstmt = conn.prepareStatement(sqlN);
				pstmt.setString(1, userID);
				rs = pstmt.executeQuery();
				
				ArrayList<TopicInfo> topicList = new ArrayList<TopicInfo>();
				TopicInfo topicInfo = null;
				while (rs.next()) {
					topicInfo = new TopicInfo();
					topicInfo.sectionID = rs.getInt("sectionID");
					topicInfo.boardID = rs.getInt("boardID");
					topicInfo.topicID = rs.getInt("topicID");
					topicInfo.userID = rs.getString("userID");
					topicInfo.nickname = rs.getString("nickname");
					topicInfo.title = rs.getString("title");
					topicInfo.reward = rs.getInt("reward");
					topicInfo.visits = rs.getInt("visits");
					topicInfo.replies = rs.getInt("replies");
					topicInfo.attachIcon = rs.getString("attachIcon");
					topicInfo.lastPostUser = rs.getString("lastPostUser");
					topicInfo.lastNickname = rs.getString("lastNickname");
					topicInfo.lastPostTime = 
							AppUtils.formatSQLTimeStr(rs.getTimestamp("lastPostTime"));
					topicInfo.isDigest = rs.getString("isDigest").charAt(0);
					topicInfo.isSolved = rs.getString("isSolved").charAt(0);
					topicInfo.specType = rs.getString("specType").charAt(0);
					topicInfo.state = rs.getString("state").charAt(0);					
					topicInfo.createTime = 
						AppUtils.formatSQLTimeStr(rs.getTimestamp("createTime"));

					topicList.add(topicInfo);
				}
				retValue[1] = topicList;
			}			
			
		} finally {
			dbManager.closeResultSet(rs);
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}
		
		if (topics > 0) {
			int totalPages = (topics - 1) / pageSize + 1;
			if (totalPages <= 1) {
				return retValue;
			} else {
				retValue[0] = PageUtils.getPageHTMLStr(topics, pageNo, pageSize, 0);
			}
		}
		
		return retValue;
	}
	
	public Object[] getSpecTopics(int sectionID, String describe, 
			UserDAO.UserInfo userInfo, int pageNo, int pageSize) throws Exception {
		return getSpecTopics(sectionID, describe, userInfo, pageNo, pageSize, false);
	}
	
	public Object[] getSpecTopics(int sectionID, String describe, 
			UserDAO.UserInfo userInfo, int pageNo, int pageSize, 
			boolean homepage) throws Exception {
		
		Object[] retValue = new Object[2];
		ArrayList<Object> params = null;
		
		String sql = adapter.Topic_GetListBySpec;
		String sqlN = adapter.Topic_GetCountBySpec;
		
		if (sectionID > 0 && sectionID < 999) {
			sql += " and sectionID=" + sectionID;
			sqlN += " and sectionID=" + sectionID;
		}
		
		if (describe.equals("pic")) {
			sql += " and attachIcon like '%I%'";
			sqlN += " and attachIcon like '%I%'";			
		} else if (describe.equals("reward")) {
			sql += " and reward > 0";
			sqlN += " and reward > 0";
		} else if (describe.equals("digest")) {
			sql += " and isDigest = 'T'";
			sqlN += " and isDigest = 'T'";
		} else if (describe.equals("hot")) {
			int num = ForumSetting.getInstance().hotTopicPosts;
			sql += " and replies >= " + String.valueOf(num);
			sqlN += " and replies >= " + String.valueOf(num);
		} else if (describe.equals("rank")) {
			ForumSetting configer = ForumSetting.getInstance();
			int num = configer.hotTopicVisits;
			StringBuilder sbSql = new StringBuilder();
			sbSql.append(" and visits+(diggups-diggdns)*").append(configer.diggsVsVisits).append(" >= ");
			sbSql.append(String.valueOf(num));
			sql += sbSql.toString();
			sqlN += sbSql.toString();			
		} else if (describe.equals("recent")) {
			if (userInfo != null) {
				sql += " and createTime > ?";
				sqlN += " and createTime > ?";
				params = new ArrayList<Object>();
				params.add(Timestamp.valueOf(userInfo.lastVisited));
			}
		}
		
		// On the home page, restrict these lists to the configured sections
		if (homepage && (sectionID == 0 || sectionID == 999)
				&& (describe.equals("hot") 
						|| describe.equals("rank") 
						|| (describe.equals("recent") && userInfo == null))) {
			ForumSetting configer = ForumSetting.getInstance();
			String linksSID = configer.getString(ForumSetting.DISPLAY, "linksSID");
			if (linksSID.trim().length() > 0) {
				String[] sectionIDs = linksSID.split(",");
				int sid = 0;
				StringBuilder sbSql = new StringBuilder("(");
				for (int i = 0; i < sectionIDs.length; i++) {
					try {
						sid = Integer.parseInt(sectionIDs[i].trim());
					} catch (Exception e) {
						sid = 0;
					}
					if (sid > 0) {
						if (sbSql.length() > 1) {
							sbSql.append(",");
						}
						sbSql.append(sid);
					}
				}
				if (sbSql.length() > 1) {
					sbSql.append(")");
					sql += " and sectionID in " + sbSql.toString();
				}				
			}			
		}
		
		int topics = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;		
		
		try {
			conn = dbManager.getConnection();
			if (!homepage) {
				topics = execSelectCountSql(sqlN, params, conn);
			} else {
				topics = pageSize;
			}
			
			if (topics > 0) {
				StringBuilder sbSQL = new StringBuilder(sql);
				sbSQL.append(" order by ").append("createTime").append(" DESC");
				
				sqlN = adapter.getPageQuerySql(sbSQL, pageNo, pageSize, topics);
				pstmt = conn.prepareStatement(sqlN);
				if (params != null) {
					for (int i = 0; i < params.size(); i++) {
						pstmt.setObject(i + 1, params.get(i));
					}
				}
				rs = pstmt.executeQuery();				
				
				ArrayList<TopicInfo> topicList = new ArrayList<TopicInfo>();
				TopicInfo topicInfo = null;
				while (rs.next()) {
					topicInfo = new TopicInfo();
					topicInfo.sectionID = rs.getInt("sectionID");
					topicInfo.boardID = rs.getInt("boardID");
					topicInfo.catID = rs.getInt("catID");
					topicInfo.topicID = rs.getInt("topicID");
					topicInfo.userID = rs.getString("userID");
					topicInfo.nickname = rs.getString("nickname");
					topicInfo.title = rs.getString("title");
					topicInfo.reward = rs.getInt("reward");
					topicInfo.visits = rs.getInt("visits");
					topicInfo.replies = rs.getInt("replies");
					topicInfo.attachIcon = rs.getString("attachIcon");
					
					topicInfo.isDigest = rs.getString("isDigest").charAt(0);
					topicInfo.isHidePost = rs.getString("isHidePost").charAt(0);
					topicInfo.isSolved = rs.getString("isSolved").charAt(0);
					topicInfo.specType = rs.getString("specType").charAt(0);
					topicInfo.state = rs.getString("state").charAt(0);					
					topicInfo.createTime = 
						AppUtils.formatSQLTimeStr(rs.getTimestamp("createTime"));

					topicList.add(topicInfo);
				}
				retValue[1] = topicList;
			}			
			
		} finally {
			dbManager.closeResultSet(rs);
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}
		
		if (!homepage && topics > 0) {
			int totalPages = (topics - 1) / pageSize + 1;
			if (totalPages <= 1) {
				return retValue;
			} else {
				retValue[0] = PageUtils.getPageHTMLStr(topics, pageNo, pageSize, 0);
			}
		}
		
		return retValue;
	}	
	
	public ArrayList<TopicInfo> getFeedTopics(String sectionID, String boardID, String sortField, 
			int filter, char format, int pageNo) throws Exception {
		
		StringBuilder sql = new StringBuilder();
		if (format == '0') {
			sql.append(adapter.Topic_GetListBySpec);
		} else {
			sql.append(adapter.Topic_GetFeedListBySpec);
		}
		
		ArrayList<String> feedParams = new ArrayList<String>();
		String feedUser = null;
		if (boardID.startsWith("u_")) {
			sql.append(" and userID=?");
			feedUser = boardID.substring(2);
			feedParams.add(feedUser);
			sql.append(" order by ").append("createTime DESC");
			
		} else if (boardID.equals("hot")) {
			int num = ForumSetting.getInstance().hotTopicPosts;
			sql.append(" and replies > ").append(num);
			sql.append(" and boardID not in (select boardID from ejf_board where state='I'");
			sql.append(" or ((allowGroups is not null) and (allowGroups not like '%G%')))");
			sql.append(" order by ").append("createTime DESC");
			
		} else if (boardID.equals("new")) {
			sql.append(" and boardID not in (select boardID from ejf_board where state='I'");
			sql.append(" or ((allowGroups is not null) and (allowGroups not like '%G%')))");
			sql.append(" order by ").append("createTime DESC");
			
		} else {
			sql.append(" and ((boardID = ?");
			feedParams.add(boardID);
			if (filter >= 0) {
				sql.append(" and catID = ").append(filter).append(" and topScope = 'N'");
				sql.append(") or (topScope <> 'N' and boardID = ?");
				feedParams.add(boardID);
			}
			sql.append(") or (topScope = '2' and boardID <> ? and sectionID = ?");
			feedParams.add(boardID);
			feedParams.add(sectionID);
			sql.append(") or (topScope = '1' and boardID <> ?))");
			feedParams.add(boardID);
			sql.append(" order by ").append("topScope ASC,").append("createTime");
			if (sortField == null || !sortField.equals("A_createTime")) {
				sql.append(" DESC");
			}
		}
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;		
		
		try {
			ForumSetting configer = ForumSetting.getInstance();
			String sqlN = adapter.getPageQuerySql(
					sql, pageNo, configer.topicsPerChannel, configer.topicsPerChannel);
			
			conn = dbManager.getConnection();
			pstmt = conn.prepareStatement(sqlN);
			for (int i = 0; i < feedParams.size(); i++) {
				pstmt.setString(i + 1, feedParams.get(i));
			}
			rs = pstmt.executeQuery();				
			
			ArrayList<TopicInfo> topicList = new ArrayList<TopicInfo>();
			TopicInfo topicInfo = null;
			while (rs.next()) {
				topicInfo = new TopicInfo();
				topicInfo.sectionID = rs.getInt("sectionID");
				topicInfo.boardID = rs.getInt("boardID");
				topicInfo.catID = rs.getInt("catID");
				topicInfo.topicID = rs.getInt("topicID");
				topicInfo.userID = rs.getString("userID");
				topicInfo.nickname = rs.getString("nickname");
				topicInfo.title = rs.getString("title");
				topicInfo.reward = rs.getInt("reward");
				topicInfo.visits = rs.getInt("visits");
				topicInfo.replies = rs.getInt("replies");
				topicInfo.diggs = rs.getInt("diggs");
				topicInfo.attachIcon = rs.getString("attachIcon");
				
				topicInfo.isDigest = rs.getString("isDigest").charAt(0);
				topicInfo.isHidePost = rs.getString("isHidePost").charAt(0);
				topicInfo.topScope = rs.getString("topScope").charAt(0);
				topicInfo.specType = rs.getString("specType").charAt(0);
				topicInfo.state = rs.getString("state").charAt(0);					
				
				topicInfo.lastPostTime = 
						AppUtils.getGMTString(rs.getTimestamp("lastPostTime"));
				topicInfo.createTime = 
					AppUtils.formatSQLTimeStr(rs.getTimestamp("createTime"));
				if (format != '0') {
					topicInfo.content = rs.getString("content");
				}

				topicList.add(topicInfo);
			}
			
			if (!boardID.startsWith("u_") && topicList.size() > 0) {
				StatDAO.getInstance().increaseFeedVisits(boardID);
			}
			
			return topicList;
			
		} finally {
			dbManager.closeResultSet(rs);
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}
	}	
	
	private static String buildFilter(HttpServletRequest req, 
			ArrayList<Object> params) {
		StringBuilder sb = new StringBuilder(" where state <> 'R'");
		String arg = PageUtils.getParam(req, "boardID");
		if (arg != null && arg.length() > 0 
				&& !arg.equals("all")) {
			sb.append(" and boardID=?");
			params.add(arg);
		}
		arg = PageUtils.getParam(req, "userID");
		if (arg != null && arg.length() > 0) {
			sb.append(" and userID=?");
			params.add(arg);
		}
		arg = PageUtils.getParam(req, "remoteIP");
		if (arg != null && arg.length() > 0) {
			sb.append(" and remoteIP=?");
			params.add(arg);
		}		
		arg = PageUtils.getParam(req, "subject");
		if (arg != null && arg.length() > 0) {
			sb.append(" and title like ?");
			params.add("%" + arg + "%");
		}
		arg = PageUtils.getParam(req, "maxVisits");
		if (arg != null && arg.length() > 0) {
			try {
				Integer.parseInt(arg);
				sb.append(" and visits<=?");
				params.add(arg);			
			} catch (Exception e) {
			}
		}
		arg = PageUtils.getParam(req, "minVisits");
		if (arg != null && arg.length() > 0) {
			try {
				Integer.parseInt(arg);
				sb.append(" and visits>=?");
				params.add(arg);
			} catch (Exception e) {
			}
		}
		arg = PageUtils.getParam(req, "maxReplies");
		if (arg != null && arg.length() > 0) {
			try {
				Integer.parseInt(arg);
				sb.append(" and replies<=?");
				params.add(arg);
			} catch (Exception e) {
			}
		}
		arg = PageUtils.getParam(req, "minReplies");
		if (arg != null && arg.length() > 0) {
			try {
				Integer.parseInt(arg);
				sb.append(" and replies>=?");
				params.add(arg);
			} catch (Exception e) {
			}
		}
		arg = PageUtils.getParam(req, "maxCreateTime");
		if (arg != null && arg.length() > 0) {
			try {
				Date t = Date.valueOf(arg);
				sb.append(" and createTime<=?");
				params.add(t);
			} catch (Exception e) {
			}
		}
		arg = PageUtils.getParam(req, "minCreateTime");
		if (arg != null && arg.length() > 0) {
			try {
				Date t = Date.valueOf(arg);
				sb.append(" and createTime>=?");
				params.add(t);
			} catch (Exception e) {
			}
		}
		arg = PageUtils.getParam(req, "isDigest");
		if (arg != null && arg.length() > 0) {
			if (arg.equals("1")) {
				sb.append(" and isDigest='T'");
			} else if (arg.equals("2")) {
				sb.append(" and isDigest='F'");
			}
		}		
		arg = PageUtils.getParam(req, "isTop");
		if (arg != null && arg.length() > 0) {
			if (arg.equals("1")) {
				sb.append(" and topScope<>'N'");
			} else if (arg.equals("2")) {
				sb.append(" and topScope='N'");
			}
		}
		arg = PageUtils.getParam(req, "isHigh");
		if (arg != null && arg.length() > 0) {
			if (arg.equals("1")) {
				sb.append(" and (highColor is not null and highColor <> '')");
			} else if (arg.equals("2")) {
				sb.append(" and (highColor is null or highColor = '')");
			}
		}
		arg = PageUtils.getParam(req, "isReward");
		if (arg != null && arg.length() > 0) {
			if (arg.equals("1")) {
				sb.append(" and reward>0");
			} else if (arg.equals("2")) {
				sb.append(" and reward<=0");
			}
		}
		arg = PageUtils.getParam(req, "isVote");
		if (arg != null && arg.length() > 0) {
			if (arg.equals("1")) {
				sb.append(" and specType='V'");
			} else if (arg.equals("2")) {
				sb.append(" and specType<>'V'");
			}
		}		
		arg = PageUtils.getParam(req, "hasAttach");
		if (arg != null && arg.length() > 0) {
			if (arg.equals("1")) {
				sb.append(" and attaches>0");
			} else if (arg.equals("2")) {
				sb.append(" and attaches<=0");
			}
		}
		arg = PageUtils.getParam(req, "hasImage");
		if (arg != null && arg.length() > 0) {
			if (arg.equals("1")) {
				sb.append(" and attachIcon like '%I%'");
			} else if (arg.equals("2")) {
				sb.append(" and attachIcon not like '%I%'");
			}
		}
		arg = PageUtils.getParam(req, "hasFlash");
		if (arg != null && arg.length() > 0) {
			if (arg.equals("1")) {
				sb.append(" and attachIcon like '%F%'");
			} else if (arg.equals("2")) {
				sb.append(" and attachIcon not like '%F%'");
			}
		}		
		arg = PageUtils.getParam(req, "state");
		if (arg != null && arg.length() > 0) {
			if (arg.equals("1")) {
				sb.append(" and state='N'");
			} else if (arg.equals("2")) {
				sb.append(" and state='C'");
			}
		}
		
		return sb.toString();
	}
	
	public Object[] queryTopic(HttpServletRequest req, int pageNo) throws SQLException {	
		Object[] result = new Object[3];
		
		ArrayList<Object> params = new ArrayList<Object>();
		String filter = buildFilter(req, params);

		String sqlN = new StringBuilder("select COUNT(*) from ejf_topic")
			.append(filter).toString();		
		String sql = new StringBuilder(adapter.Topic_Query)
			.append(filter).toString();
		
		int topics = 0;
		int pageSize = 10;
		
		Connection conn = null;
		try {
			conn = dbManager.getConnection();
			topics = execSelectCountSql(sqlN, params, conn);
			
			if (topics > 0) {
				sql = adapter.getPageQuerySql(new StringBuilder(sql)
						.append(" order by createTime DESC"), pageNo, pageSize, topics);				
				result[1] = execSelectSql(sql, params, conn);
			}
			
		} finally {
			dbManager.closeConnection(conn);
		}
		
		if (topics > 0) {
			result[0] = PageUtils.getPageHTMLStr(topics, pageNo, pageSize, 0);
		}	
		
		result[2] = topics;
		return result;		
	}
	
	public String diggTopic(HttpServletRequest req, String topicID) throws Exception {
		String state = null;
		
		String boardID = req.getParameter("fid");		
		BoardDAO.BoardVO boardInfo = 
			CacheManager.getInstance().getBoard(Integer.parseInt(boardID));
		
		if (boardInfo == null || boardInfo.scoreType == 'N') {
			state = "null";
		} else {
			UserDAO.UserInfo userInfo = PageUtils.getSessionUser(req);
			if (boardInfo.scoreType == 'M' 
					&& userInfo == null) {
				state = "login";
			} else {
				// One vote per topic and user (or client address)
				StringBuilder sb = new StringBuilder(topicID);
				if (userInfo != null) {
					sb.append("_").append(userInfo.userID);
				} else {
					sb.append("_").append(PageUtils.getRemoteAddr(req));
					String forwardedFor = req.getHeader("HTTP_X_FORWARDED_FOR");
					if (forwardedFor != null) {
						sb.append("_").append(forwardedFor);
					}
				}
				Long lastVisit = diggIPs.get(sb.toString());
				if (lastVisit != null) {
					state = "digged"; 
				} else {					
					String cmd = req.getParameter("cmd");
					PreparedStatement pstmt = null;
					ResultSet rs = null;
					Connection conn = dbManager.getConnection();
					try {						
						ArrayList<Object> params = new ArrayList<Object>();
						params.add(boardID);
						params.add(topicID);
						params.add(userInfo == null ? "" : userInfo.userID);
						
						if (cmd != null && cmd.equals("up")) {
							execUpdateSql(adapter.Topic_DiggUp, params, conn);
						} else if (cmd != null && cmd.equals("down")) {
							execUpdateSql(adapter.Topic_DiggDown, params, conn);
						}
						
						pstmt = conn.prepareStatement(adapter.Topic_GetDiggs);
						pstmt.setString(1, topicID);
						rs = pstmt.executeQuery();
						if (rs.next()) {
							String diggups = rs.getString(1);
							String diggdns = rs.getString(2);
							state = diggups + "_" + diggdns;
						}
						  
						diggIPs.put(sb.toString(), System.currentTimeMillis());
						
					} finally {
						dbManager.closeResultSet(rs);
						dbManager.closePStatement(pstmt);
						dbManager.closeConnection(conn);						
					}				
				}
			}
		}
		
		return state;
	}
	
	public void cleanDiggIP() {
		Iterator<Map.Entry<String, Long>> iter = diggIPs.entrySet().iterator();
		Map.Entry<String, Long> entry = null;
		long now = System.currentTimeMillis();
		// Entries expire after two hours
		while (iter.hasNext()) {
			entry = iter.next();
			if (now - entry.getValue() > 1000L * 60 *120) {
				iter.remove();
			}
		}
	}
	
	public void modifyTopics(HttpServletRequest req) throws Exception {
		String operate = PageUtils.getParam(req, "exe_operation");
		
		ArrayList<Object> params = new ArrayList<Object>();
		String filter = buildFilter(req, params);
		
		String updateSQL = null;
		String action = null;
		if (operate.equals("delete")) {
			updateSQL = new StringBuilder("update ejf_topic set state='R'")
				.append(filter).toString();
			action = "批量删除主题";
			
		} else if (operate.equals("move")) {
			String arg = PageUtils.getParam(req, "exe_targetBoard");
			if (arg.length() > 0) {
				updateSQL = new StringBuilder("update ejf_topic set sectionID=?,boardID=?,catID=?")
					.append(filter).toString();
				params.add(0, arg.substring(0, arg.indexOf("_")));
				params.add(1, arg.substring(arg.indexOf("_") + 1));
				params.add(2, PageUtils.getIntParam(req, "catID"));
				
				action = "批量移动主题";
			}
		} else if (operate.equals("state")) {
			String arg = PageUtils.getParam(req, "exe_state");
			updateSQL = new StringBuilder("update ejf_topic set state=?")
				.append(filter).toString();
			params.add(0, arg);
			action = "批量打开关闭主题";
		}
		
		if (updateSQL == null) {
			return;
		}
		
		Connection conn = dbManager.getConnection();
		try {
			conn.setAutoCommit(false);
			
			ArrayList<HashMap> logList = null;
			
			if (operate.equals("delete")) {
				logList = execSelectSql(new StringBuilder(adapter.Topic_Query)
						.append(filter).toString(), params, conn);
				
				execUpdateSql(updateSQL, params, conn);

				if (logList != null && logList.size() > 0) {				
					String[] userIDs = new String[logList.size()];				
					String[] topicIDs = new String[logList.size()];
					String[] subjects = new String[logList.size()];
					String[] boardIDs = new String[logList.size()];
					String[] boardNames = new String[logList.size()];
					BoardDAO.BoardVO boardInfo = null;
					CacheManager cache = CacheManager.getInstance();
					HashMap map = null;
					
					UserDAO.UserInfo userInfo = PageUtils.getSessionUser(req);					
					for (int i = 0; i < logList.size(); i++) {	
						map = logList.get(i);
						userIDs[i] = (String) map.get("USERID");
						topicIDs[i] = (String) map.get("TOPICID");
						subjects[i] = (String) map.get("TITLE");
						if (subjects[i] != null && subjects[i].length() > 50) {
							subjects[i] = subjects[i].substring(0, 35) + "...";
						}						
						boardIDs[i] = (String) map.get("BOARDID");
						boardInfo = cache.getBoard(Integer.parseInt(boardIDs[i]));
						boardNames[i] = boardInfo.boardName;						
					}
					
					TrashBoxDAO.getInstance().addTrashes(boardIDs, boardNames, 
							topicIDs, subjects, null, userIDs, userInfo.userID, conn);				
				}
			} else {
				execUpdateSql(updateSQL, params, conn);
			}
			
			if (operate.equals("delete") || operate.equals("move")) {
				BoardDAO.getInstance().statBoardInfo(conn);
			}
			
			ActionLogDAO.getInstance().addAdminLog(req, action, empty, conn);
					
			conn.commit();
			
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			dbManager.closeConnection(conn);
		}		
	}
	
	public void replaceContent(HttpServletRequest req) throws Exception {
		String fromStr = PageUtils.getParam(req, "fromStr");
		String toStr = PageUtils.getParam(req, "toStr");
		
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(fromStr);
		params.add(toStr);
		String action = "内容替换";
		
		Connection conn = dbManager.getConnection();
		try {
			conn.setAutoCommit(false);
			
			execUpdateSql(adapter.Topic_Replace, params, conn);
			execUpdateSql(adapter.Reply_Replace, params, conn);
			
			ActionLogDAO.getInstance().addAdminLog(req, action, toStr, conn);			
			
			conn.commit();
			
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			dbManager.closeConnection(conn);
		}		
	}
	
	public void replaceCreateTime(HttpServletRequest req) throws Exception {
		int topicID = PageUtils.getIntParam(req, "topicID");
		String newTime = PageUtils.getParam(req, "toCreateTime");
		if (newTime.length() <= 10) {
			newTime += " 00:00:00";
		} else if (newTime.length() <= 16) {
			newTime += ":00";
		}
		Timestamp t = null;
		try {
			t = Timestamp.valueOf(newTime);
		} catch (Exception e) {
			throw new Exception("发布时间的格式不正确");
		}
		String action = "修改发布时间";
		
		Connection conn = dbManager.getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn.setAutoCommit(false);
			
			pstmt = conn.prepareStatement(adapter.Topic_GetTitle);
			pstmt.setInt(1, topicID);
			rs = pstmt.executeQuery();
			int boardID = 0;
			if (rs.next()) {
				boardID = rs.getInt("boardID");
			} else {
				throw new SQLException("指定的主题ID不存在");
			}
			
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(t);
			params.add(topicID);
			execUpdateSql(adapter.Topic_ModCreateTime, params, conn);
	
			ActionLogDAO.getInstance().addAdminLog(req, action, new StringBuilder("tid:").append(topicID).toString(), conn);
					
			BoardDAO.BoardVO boardInfo = 
				CacheManager.getInstance().getBoard(boardID);
			boardInfo.resetTopicList();
			
			conn.commit();
			
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			dbManager.closeResultSet(rs);
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}		
	}	
	
	public static class TopicInfo {
		public int topicID = 0;
		public int boardID = 0;
		public int sectionID = 0;
		public int catID = 0;		
		public String userID = null;
		public String nickname = null;
		public String title = null;
		public String content = null;
		public int visits = 0;
		public int replies = 0;
		public int diggs = 0;
		public String attachIcon = null;
		public int reward = 0;
		public String lastPostUser = null;
		public String lastNickname = null;
		public String lastPostTime = null;
		public char isDigest = 'F';
		public char isHidePost = 'F';
		public char isSolved = 'F';
		public char topScope = 'N';
		public char specType = 'N';
		public String highColor = null;
		public char state = 'N';
		public String createTime = null;		
		
		public TopicInfo() {}
	}
	
	public static class TopicVO {
		public int topicID = 0;
		public int boardID = 0;
		public int sectionID = 0;
		public int catID = 0;
		public String title = null;
		public String userID = null;
		public int replies = 0;
		public int reward = 0;
		public int diggups = 0;
		public int diggdns = 0;
		
		public char isReplyNotice = 'F';
		public char isDigest = 'F';
		public char topScope = 'N';
		public char specType = 'N';
		public char state = 'N';
		
		public int pageNo = 1;
		public long lastModified = 0;
		public String updateUser = null;
		public String updateTime = null;
		
		public ArrayList<ReplyDAO.PostVO> postList = new ArrayList<ReplyDAO.PostVO>();
		public ArrayList<AttachDAO.AttachVO> attachList = null;
		public VoteDAO.PollVO pollInfo = null;
		
		public String pageHTML = null;
		public boolean isVisited = false;
		
		public TopicVO() {}
	}	
}

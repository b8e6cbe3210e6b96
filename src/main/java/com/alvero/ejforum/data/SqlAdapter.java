/*
 * Holds the SQL text of the forum's DAOs as strings that callers prepare with positional
 * parameters, plus the paging clause that getPageQuerySql appends. EntityDAO creates one adapter
 * from the class name in config.xml and calls init() on it before it hands that adapter to any
 * DAO. Rows in state 'R' are soft-deleted, and many of the read statements filter them out. The
 * private topic fragments are joined into list and count statements when the fields are
 * initialised, so each list and its count filter alike unless a subclass replaces only one of
 * them.
 */
package com.alvero.ejforum.data;

/**
 * The SQL of the DAOs in MariaDB's dialect. Every statement is a public non-final instance field,
 * so that a dialect such as sql.SqlServerAdapter can rewrite them all in init(). Statements that
 * end with "where ..." or "in" are completed by their callers (" and ...", " order by ...",
 * " (1,2,3)").
 */
public class SqlAdapter {
	/**
	 * Column list shared by the topic list queries; diggs is computed as diggups minus diggdns, so
	 * a topic with 7 ups and 2 downs lists 5.
	 */
	private static final String TOPIC_COLS = "topicID, sectionID, boardID, catID, userID, nickname, title, "
			+ "reward, visits, replies, diggups-diggdns as diggs, attachIcon, lastPostUser, lastNickname, "
			+ "lastPostTime, isDigest, isHidePost, isSolved, topScope, highColor, specType, state, createTime";
	/**
	 * Takes four parameters in order: board ID, board ID, section ID, board ID. It matches the
	 * board's own topics, topics with topScope '2' from other boards of the same section, and
	 * topics with topScope '1' from any other board.
	 */
	private static final String BOARD_TOPICS = " from ejf_topic where state <> 'R' and (boardID = ?"
			+ " or (topScope = '2' and boardID <> ? and sectionID = ?) or (topScope = '1' and boardID <> ?))";
	/**
	 * Takes six parameters in order: board, board, category, board, section, board. The first
	 * branch adds the board's own topics whose topScope is not 'N', whatever their category, so
	 * such topics appear in every category view of the board.
	 */
	private static final String CAT_TOPICS = " from ejf_topic where state <> 'R' and ((boardID = ? and topScope <> 'N')"
			+ " or (boardID = ? and catID = ?) or (topScope = '2' and boardID <> ? and sectionID = ?)"
			+ " or (topScope = '1' and boardID <> ?))";

	public String Section_Insert = "insert into ejf_section (sectionName, seqno, cols) values (?, ?, ?)";
	/**
	 * Sixteen parameters, with sectionID last.
	 */
	public String Section_Update = "update ejf_section set sectionName=?, cols=?, logo=?, filter=?, caton=?, "
			+ "ruleon=?, showHotlinks=?, hotlinkRows=?, isOnBoard=?, imageMode=?, imageFile=?, imageLink=?, "
			+ "imageTitle=?, headAdCode=?, footAdCode=? where sectionID=?";
	public String Section_ModModerator = "update ejf_section set moderator=? where sectionID=?";
	public String Section_ModSeqno = "update ejf_section set seqno=? where sectionID=?";
	public String Section_Delete = "delete from ejf_section where sectionID=?";
	public String Section_SelectAll = "select * from ejf_section order by seqno, sectionID";
	public String Section_SelectBoards = "select * from ejf_board order by sectionID, seqno, boardID";

	public String Board_Insert = "insert into ejf_board (sectionID, boardName, seqno) values (?, ?, ?)";
	/**
	 * Seventeen parameters, with boardID last.
	 */
	public String Board_Update = "update ejf_board set sectionID=?, boardName=?, highColor=?, brief=?, keywords=?, "
			+ "viewStyle=?, sortField=?, isImageOK=?, isMediaOK=?, isGuestPostOK=?, allowGroups=?, acl=?, "
			+ "ruleCode=?, headAdCode=?, footAdCode=?, state=? where boardID=?";
	/**
	 * Writes the listed settings to the board whose ID comes as the eleventh and last parameter.
	 */
	public String Board_CopyInfo = "update ejf_board set viewStyle=?, sortField=?, isImageOK=?, isMediaOK=?, "
			+ "isGuestPostOK=?, allowGroups=?, acl=?, ruleCode=?, headAdCode=?, footAdCode=? where boardID=?";
	public String Board_ModModerator = "update ejf_board set moderator=? where boardID=?";
	public String Board_ModSeqno = "update ejf_board set seqno=? where boardID=?";
	/**
	 * Board_RemoveTrashs, Board_RemoveTopics and Board_Delete each delete rows by boardID; here
	 * topics are removed outright rather than marked 'R'.
	 */
	public String Board_RemoveTrashs = "delete from ejf_trash where boardID=?";
	public String Board_RemoveTopics = "delete from ejf_topic where boardID=?";
	public String Board_Delete = "delete from ejf_board where boardID=?";
	/**
	 * The target board ID comes first and the source board ID last; Board_MoveTopics also takes
	 * the target section before them.
	 */
	public String Board_MoveTrashs = "update ejf_trash set boardID=? where boardID=?";
	public String Board_MoveTopics = "update ejf_topic set sectionID=?, boardID=? where boardID=?";
	/**
	 * Each row gives, per board, its live topic count, the sum of their replies and the largest
	 * topicID.
	 */
	public String Board_StatTopics = "select boardID, count(*), sum(replies), max(topicID) from ejf_topic "
			+ "where state <> 'R' group by boardID";
	/**
	 * Counts, per board, the live topics created at or after the timestamp parameter.
	 */
	public String Board_StatTodayTopics = "select boardID, count(*) from ejf_topic where state <> 'R' "
			+ "and createTime >= ? group by boardID";
	public String Board_StatTodayReplies = "select t.boardID, count(*) from ejf_reply r, ejf_topic t "
			+ "where r.topicID = t.topicID and r.state <> 'R' and r.createTime >= ? group by t.boardID";
	public String Board_GetLastTopic = "select boardID, topicID, title, userID, nickname, createTime "
			+ "from ejf_topic where state <> 'R' and topicID in";

	/**
	 * Seventeen positional parameters; lastPostTime and createTime both come from NOW(), so a new
	 * topic's last post time equals its creation time.
	 */
	public String Topic_Insert = "insert into ejf_topic (sectionID, boardID, catID, userID, nickname, remoteIP, "
			+ "title, content, reward, specType, isReplyNotice, isHidePost, attaches, attachIcon, lastPostUser, "
			+ "lastNickname, topScope, lastPostTime, createTime) "
			+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NOW(), NOW())";
	/**
	 * Ten parameters, with topicID last; updateTime is set by the database.
	 */
	public String Topic_Update = "update ejf_topic set reward=?, title=?, content=?, isReplyNotice=?, isHidePost=?, "
			+ "attaches=?, attachIcon=?, topScope=?, updateUser=?, updateTime=NOW() where topicID=?";
	public String Topic_ModRemoteIP = "update ejf_topic set remoteIP=?, nickname=? where topicID=?";
	public String Topic_ModSection = "update ejf_topic set sectionID=? where boardID=?";
	/**
	 * Deleting only sets state 'R'; the row stays, and statements that filter on state <> 'R' no
	 * longer return it.
	 */
	public String Topic_Delete = "update ejf_topic set state='R' where topicID=?";
	public String Topic_GetLogInfo = "select topicID, boardID, title, userID, attaches from ejf_topic where topicID in";
	public String Topic_MoveTo = "update ejf_topic set sectionID=?, boardID=?, catID=? where topicID=?";
	public String Topic_ModState = "update ejf_topic set state=? where topicID=?";
	public String Topic_ModIsDigest = "update ejf_topic set isDigest=? where topicID=?";
	public String Topic_ModTopScope = "update ejf_topic set topScope=?, topExpireDate=? where topicID=?";
	public String Topic_Highlight = "update ejf_topic set highColor=?, highExpireDate=? where topicID=?";
	/**
	 * Topics whose topExpireDate is earlier than the parameter go back to topScope 'N' with no
	 * expiry date.
	 */
	public String Topic_CheckTopExpireDate = "update ejf_topic set topScope='N', topExpireDate=null "
			+ "where topScope <> 'N' and topExpireDate < ?";
	public String Topic_CheckHighExpireDate = "update ejf_topic set highColor=null, highExpireDate=null "
			+ "where highExpireDate < ?";
	/**
	 * Topics still in state 'N' whose replies reach the parameter move to state 'C'; with 500, a
	 * topic at 500 replies changes and one at 499 does not.
	 */
	public String Topic_CheckReplies = "update ejf_topic set state='C' where state='N' and replies >= ?";
	public String Topic_AddVisits = "update ejf_topic set visits=visits+? where topicID=?";
	/**
	 * Counts only replies not in state 'R'; lastReplyID is null when none are left.
	 */
	public String Topic_StatReplies = "select count(*) as replies, max(replyID) as lastReplyID from ejf_reply "
			+ "where topicID=? and state <> 'R'";
	/**
	 * Recomputes the reply count of every topic in one statement, through a correlated subquery
	 * per topic.
	 */
	public String Topic_StatAllReplies = "update ejf_topic set replies=(select count(*) from ejf_reply "
			+ "where ejf_reply.topicID=ejf_topic.topicID and ejf_reply.state <> 'R')";
	public String Topic_GetLastPost = "select userID, nickname, createTime from ejf_reply where replyID=?";
	public String Topic_ModReplies = "update ejf_topic set replies=?, lastPostUser=?, lastNickname=?, lastPostTime=? "
			+ "where topicID=?";
	/**
	 * Sets replies to 0 and copies the topic's own author, nickname and creation time into its
	 * last-post fields.
	 */
	public String Topic_ResetReplies = "update ejf_topic set replies=0, lastPostUser=userID, lastNickname=nickname, "
			+ "lastPostTime=createTime where topicID=?";
	public String Topic_GetTitle = "select topicID, sectionID, boardID, catID, title, userID, replies, reward, "
			+ "isDigest, isReplyNotice, topScope, specType, state, lastPostTime from ejf_topic where topicID=?";
	/**
	 * The left join keeps topics whose author has no user row; the author columns then come back
	 * null.
	 */
	public String Topic_Select = "select a.*, b.avatar, b.brief, b.posts, b.credits, b.groupID from ejf_topic a "
			+ "left join ejf_user b on a.userID = b.userID where a.topicID=?";
	public String Topic_GetSibling = "select topicID from ejf_topic where boardID = ? and catID = ? and state <> 'R'";
	public String Topic_GetList = "select " + TOPIC_COLS + BOARD_TOPICS;
	public String Topic_GetCount = "select count(*)" + BOARD_TOPICS;
	public String Topic_GetCatList = "select " + TOPIC_COLS + CAT_TOPICS;
	public String Topic_GetCatCount = "select count(*)" + CAT_TOPICS;
	public String Topic_GetListByUser = "select " + TOPIC_COLS + " from ejf_topic where userID = ?";
	public String Topic_GetCountByUser = "select count(*) from ejf_topic where userID = ?";
	public String Topic_GetListBySpec = "select " + TOPIC_COLS + " from ejf_topic where state <> 'R'";
	public String Topic_GetFeedListBySpec = "select " + TOPIC_COLS + ", content from ejf_topic where state <> 'R'";
	public String Topic_GetCountBySpec = "select count(*) from ejf_topic where state <> 'R'";
	public String Topic_GetManageInfo = "select topicID, sectionID, boardID, catID, title, userID, isDigest, "
			+ "topScope, highColor, state from ejf_topic where topicID=?";
	public String Topic_Query = "select topicID, sectionID, boardID, title, userID, nickname, remoteIP, visits, "
			+ "replies, state, createTime from ejf_topic";
	/**
	 * The userID <> ? condition makes the update change no row when the parameter is the topic's
	 * author, and likewise for Topic_DiggDown.
	 */
	public String Topic_DiggUp = "update ejf_topic set diggups=diggups+1 where boardID=? and topicID=? and userID <> ?";
	public String Topic_DiggDown = "update ejf_topic set diggdns=diggdns+1 where boardID=? and topicID=? and userID <> ?";
	public String Topic_GetDiggs = "select diggups, diggdns from ejf_topic where topicID=?";
	/**
	 * With no where clause this changes every topic's content; the first parameter is the text to
	 * find, the second its replacement.
	 */
	public String Topic_Replace = "update ejf_topic set content=replace(content, ?, ?)";
	public String Topic_ModCreateTime = "update ejf_topic set createTime=? where topicID=?";
	public String Topic_Index = "select topicID, sectionID, boardID, catID, userID, nickname, title, content, "
			+ "isDigest, specType, reward, attachIcon from ejf_topic where state <> 'R'";
	public String Topic_Search = "select " + TOPIC_COLS + " from ejf_topic where topicID in";

	/**
	 * Joins each live reply to its live topic, so each reply row carries the topic's title,
	 * section, board, digest and type fields.
	 */
	public String Reply_Index = "select r.replyID, r.topicID, t.sectionID, t.boardID, r.userID, t.title, r.content, "
			+ "t.isDigest, t.specType, t.reward, t.attachIcon from ejf_reply r, ejf_topic t "
			+ "where r.topicID = t.topicID and r.state <> 'R' and t.state <> 'R'";
	public String Reply_Replace = "update ejf_reply set content=replace(content, ?, ?)";
	/**
	 * ReplyDAO.getReplyList appends the state filter and the order by replyID, and maps a null
	 * groupID from the left join to '1'.
	 */
	public String Reply_GetList = "select a.*, b.avatar, b.brief, b.posts, b.credits, b.groupID from ejf_reply a "
			+ "left join ejf_user b on a.userID = b.userID where a.topicID=?";
	public String Reply_Select = "select * from ejf_reply where replyID=?";

	public String User_IsExisted = "select count(*) from ejf_user where userID=?";
	/**
	 * Matches on both userID and pwd, so a wrong password returns no row.
	 */
	public String User_GetGroup = "select groupID, credits from ejf_user where userID=? and pwd=?";
	public String User_Select = "select userID, nickname, groupID, credits, posts, lastVisited from ejf_user where userID=?";
	public String User_IncPosts = "update ejf_user set posts=posts+1 where userID=?";
	public String User_IncCredits = "update ejf_user set credits=credits+? where userID=?";
	/**
	 * Takes away one post and the given number of credits in a single update.
	 */
	public String User_DecPostsAndCredits = "update ejf_user set posts=posts-1, credits=credits-? where userID=?";
	public String Deposit_Insert = "insert into ejf_deposit (credits, userID, createTime) values (?, ?, NOW())";
	public String Group_SelectAll = "select * from ejf_group order by groupID";

	public String Stat_GetHotCats = "select boardID, catID, count(*) as topics from ejf_topic "
			+ "where catID > 0 and state <> 'R'";
	public String Stat_IncFeedVisits = "update ejf_feed_stat set visits=visits+1 where feedID=?";
	public String Stat_InsertFeed = "insert into ejf_feed_stat (feedID, visits) values (?, 1)";

	public String ShortMsg_Insert = "insert into ejf_short_msg (userID, fromUser, title, message, createTime) "
			+ "values (?, ?, ?, ?, NOW())";
	public String ShortMsg_GetFeedList = "select a.msgID, a.fromUser, b.nickname, a.title, a.message, a.createTime "
			+ "from ejf_short_msg a left join ejf_user b on a.fromUser = b.userID where a.userID=? order by msgID DESC";
	/**
	 * Ten parameters in the order ActionLogDAO.addLog passes them; createTime comes from NOW().
	 */
	public String ActionLog_Insert = "insert into ejf_action_log (logType, userID, remoteIP, boardID, boardName, "
			+ "topicID, replyID, title, action, remark, createTime) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NOW())";
	public String Trash_Insert = "insert into ejf_trash (boardID, boardName, topicID, replyID, title, userID, "
			+ "operator, createTime) values (?, ?, ?, ?, ?, ?, ?, NOW())";

	/**
	 * Nine parameters in the order AttachDAO.addAttaches sets them.
	 */
	public String Attach_Insert = "insert into ejf_attach (topicID, replyID, userID, filename, localname, filesize, "
			+ "credits, title, state, createTime) values (?, ?, ?, ?, ?, ?, ?, ?, ?, NOW())";
	/**
	 * Matching topicID as well means that an attachment ID belonging to another topic updates
	 * nothing.
	 */
	public String Attach_Update = "update ejf_attach set title=?, credits=?, state=? where attachID=? and topicID=?";
	/**
	 * AttachDAO.updateAttaches appends " and attachID not in (?,...)" for the attachments the form
	 * still lists, so that only the dropped ones are deleted.
	 */
	public String Attach_Delete = "delete from ejf_attach where topicID=? and replyID=?";
	public String Attach_GetList = "select * from ejf_attach where topicID=? order by attachID";
	public String Attach_GetPostList = "select * from ejf_attach where topicID=? and replyID=? order by attachID";

	public String Vote_Insert = "insert into ejf_vote (topicID, seqno, optionText, votes) values (?, ?, ?, 0)";
	public String Vote_Update = "update ejf_vote set optionText=? where topicID=? and seqno=?";
	/**
	 * Removes the options above the given seqno; passing 3 drops every option numbered 4 or
	 * higher.
	 */
	public String Vote_DeleteFrom = "delete from ejf_vote where topicID=? and seqno > ?";
	public String Vote_GetList = "select seqno, optionText, votes from ejf_vote where topicID=? order by seqno";

	public String Tag_GetCount = "select count(*) from ejf_tag where tagname=?";
	public String Tag_IncCount = "update ejf_tag set queryCount=queryCount+1 where tagname=?";
	public String Tag_Insert = "insert into ejf_tag (tagname, queryCount, recordCount) values (?, 1, 0)";
	public String Tag_GetTopTags = "select tagname, queryCount, recordCount from ejf_tag order by queryCount DESC";
	public String Tag_ModRecordCount = "update ejf_tag set recordCount=? where tagname=?";
	/**
	 * Deletes tags queried at most the given number of times; 1 removes those queried once or
	 * never.
	 */
	public String Tag_Remove = "delete from ejf_tag where queryCount <= ?";

	public String Bookmark_Insert = "insert into ejf_bookmark (userID, url, title, boardName, createTime) "
			+ "values (?, ?, ?, ?, NOW())";
	public String Bookmark_GetCount = "select count(*) from ejf_bookmark where userID=?";
	public String Bookmark_GetList = "select markID, url, title, boardName, createTime from ejf_bookmark "
			+ "where userID=? order by markID DESC";
	public String Bookmark_Delete = "delete from ejf_bookmark where markID=? and userID=?";
	public String Bookmark_StatUserCount = "select userID, count(*) as ct from ejf_bookmark group by userID";
	public String Bookmark_getOverflow = "select markID from ejf_bookmark where userID=? order by markID DESC";
	/**
	 * Deletes a user's bookmarks whose markID is below the parameter, so passing the Nth ID of
	 * Bookmark_getOverflow's newest-first list keeps the newest N.
	 */
	public String Bookmark_cleanOverflow = "delete from ejf_bookmark where userID=? and markID < ?";

	/**
	 * The base class changes nothing. EntityDAO calls this once, before the adapter is shared, so
	 * a subclass must finish rewriting its fields here.
	 */
	public void init() throws Exception {
	}

	/**
	 * Appends the LIMIT of the page; pageNo counts from 1.
	 */
	public String getPageQuerySql(StringBuilder selectSql, int pageNo, int pageSize, int recordCount) {
		// The offset is (pageNo - 1) * pageSize, with a floor of 0: pageNo 3 with pageSize 20
		// gives LIMIT 20 OFFSET 40, and pageNo 0 gives OFFSET 0. recordCount is not used here. The
		// builder passed in is changed as well as returned as a string.
		selectSql.append(" LIMIT ").append(pageSize).append(" OFFSET ").append(Math.max(pageNo - 1, 0) * pageSize);
		return selectSql.toString();
	}
}

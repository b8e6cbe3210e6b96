/*
 * Runs keyword searches over a Lucene index of forum topics and replies, then loads the matching
 * topics from the database for one page of results. The index lives in one of two directories,
 * idx_1 or idx_2, and the file ejf.idx names the one holding the last finished build. IndexTask
 * builds into the other directory in a separate JVM, records the new suffix and calls
 * loadSearcher, which swaps the shared searcher. queryTopics and getTopicCount load the searcher
 * on first use and fail while no finished index can be opened.
 */
package com.alvero.ejforum.data;

import com.alvero.common.util.MyLogger;
import com.alvero.ejforum.common.AppContext;
import com.alvero.ejforum.common.AppException;
import com.alvero.ejforum.common.CacheManager;
import com.alvero.ejforum.util.AppUtils;
import com.alvero.ejforum.util.PageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;

/**
 * Searches the topics index.
 */
public class TopicISO extends EntityDAO{
	private static Logger logger = MyLogger.getLogger(TopicISO.class.getName());
	/**
	 * Lazily created singleton; getInstance is synchronized so concurrent first calls still create
	 * one object.
	 */
	private static TopicISO instance = null;

	private StandardAnalyzer analyzer = new StandardAnalyzer();
	/**
	 * Written by the index thread through loadSearcher and read by request threads, hence
	 * volatile; null until the first successful load and again after destroy.
	 */
	private volatile IndexSearcher searcher = null;
	private volatile FSDirectory directory = null;
	/**
	 * Matches Lucene query syntax characters; getTopicCount returns 0 for any keyword containing
	 * one instead of letting the parser reject it.
	 */
	private Pattern specialChars = Pattern.compile(
			"[\\+\\-\\&\\|\\!\\(\\)\\{\\}\\[\\]\\^\"\\~\\*\\?\\:\\\\]",
			Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

	private TopicISO()
	{

	}

	public static synchronized TopicISO getInstance()
	{
		if(instance == null)
		{
			instance = new TopicISO();
		}
		return instance;
	}

	/**
	 * An empty ejf.idx means no build has finished yet, so a build is started; the call returns at
	 * once because the build runs on its own thread.
	 */
	public void init() throws Exception
	{
		String appRealPath = AppContext.getInstance().getRealPath();
		String indexSuffix = AppUtils.getStringFromFile(appRealPath + "WEB-INF/data/ejf.idx");
		if(indexSuffix.length() == 0) this.buildTopicsIndex();
	}

	public void buildTopicsIndex()
	{
		new Thread(new IndexTask()).start();
	}

	/**
	 * Opens the new directory and searcher before touching the fields, so if opening throws, the
	 * current searcher stays in use; the old pair is closed only after the new one is published.
	 */
	private void loadSearcher() throws Exception
	{
		String appRealPath = AppContext.getInstance().getRealPath();
		String indexSuffix = AppUtils.getStringFromFile(appRealPath + "WEB-INF/data/ejf.idx");
		// Defaults to "1" because IndexTask builds into idx_1 when ejf.idx holds anything other
		// than "1".
		if(indexSuffix.length() == 0) indexSuffix = "1";

		FSDirectory newDir = FSDirectory.getDirectory(appRealPath + "WEB-INF/data/idx_" + indexSuffix);
		IndexSearcher newSearcher = new IndexSearcher(newDir);

		IndexSearcher oldSearcher = this.searcher;
		this.searcher = newSearcher;
		FSDirectory oldDir = this.directory;
		this.directory = newDir;

		if(oldSearcher != null) oldSearcher.close();
		if(oldDir != null) oldDir.close();
	}

	/**
	 * Returns the allowed board IDs wrapped in commas, such as ",3,7,". The leading and trailing
	 * commas let queryTopics test for ",7," without also matching board 17.
	 */
	private static String getAllowedBoardIds(UserDAO.UserInfo loginUser)
	{
		StringBuilder ids = new StringBuilder(",");
		GroupDAO.GroupVO group = PageUtils.getGroupVO(loginUser);
		boolean isAdmin = group.groupID == 'A' || group.groupID == 'M'
		|| group.groupID == 'S';

		ArrayList<SectionDAO.SectionVO> sections =
		CacheManager.getInstance().getSections();

		SectionDAO.SectionVO section = null;
		BoardDAO.BoardVO board = null;
		for(int i = 0; i < sections.size(); i++)
		{
			section = sections.get(i);
			if(section == null || section.boardList == null) continue;
			for(int j = 0; j < section.boardList.size(); j++)
			{
				board = section.boardList.get(j);
				// Boards whose state is 'I' are skipped unless the user's group is 'A', 'M' or
				// 'S'; every board must also list that group in allowGroups.
				if(board.state != 'I' || isAdmin)
				{
					if(board.allowGroups != null && board.allowGroups.indexOf(group.groupID) >= 0)
					{
						ids.append(board.boardID).append(',');
					}
				}
			}
		}

		return ids.toString();
	}

	@SuppressWarnings("unchecked")
	public Object[] queryTopics(String[] contents, String contentField, String userID,
			String scope, String[] attachments, String boardID, UserDAO.UserInfo loginUser,
			int currPage, int pageSize) throws Exception
	{
		// Element 0 holds the paging HTML and element 1 the topic list. Both stay null when there
		// are no hits on the page asked for.
		Object[] rtn = new Object[2];

		// The original cause is discarded and replaced with a fixed message; this happens while no
		// finished index exists yet.
		if(this.searcher == null)
		{
			try
			{
				this.loadSearcher();
				logger.info("Topic searcher initialized!");
			}
			catch(Exception e)
			{
				throw new Exception("正在建立索引, 请稍后再执行查询。");
			}
		}

		QueryParser parser = new QueryParser(contentField, analyzer);
		BooleanQuery queryObj = new BooleanQuery();
		try
		{
			for(int i = 0; i < contents.length; i++)
			{
				// Empty strings are skipped; every non-empty entry is a required clause, so all of
				// them must match.
				if(contents[i].length() > 0) queryObj.add(parser.parse(contents[i]), BooleanClause.Occur.MUST);
			}
		}
		catch(ParseException pe)
		{
			throw new AppException("关键字中包含非法字符, 请重新输入 - " + pe.getMessage());
		}

		//the user id
		if(userID != null && userID.length() > 0)
		{
			parser = new QueryParser("userID", analyzer);
			queryObj.add(parser.parse(userID), BooleanClause.Occur.MUST);
		}
		//scope (must match)
		if(scope != null && scope.length() > 0)
		{
			parser = new QueryParser("scope", analyzer);
			queryObj.add(parser.parse(scope), BooleanClause.Occur.MUST);
		}
		//attachments (every one must match)
		if(attachments != null && attachments.length > 0)
		{
			parser = new QueryParser("attach", analyzer);
			for(int i = 0; i < attachments.length; i++)
			{
				queryObj.add(parser.parse(attachments[i]), BooleanClause.Occur.MUST);
			}
		}
		//the section id or board id
		if(boardID != null && boardID.length() > 0)
		{
			// A leading "s" selects a section, so "s12" becomes an exact sectionID term "12";
			// TermQuery bypasses the analyzer, so IDs are matched unchanged.
			if(boardID.startsWith("s"))
			{
				queryObj.add(new TermQuery(new Term("sectionID", boardID.substring(1))),
				BooleanClause.Occur.MUST);
			}
			else
			{
				queryObj.add(new TermQuery(new Term("boardID", boardID)),
				BooleanClause.Occur.MUST);
			}
		}

		Hits hits = this.searcher.search(queryObj);
		int totalSize = hits.length();
		// With 20 hits, currPage 3 and pageSize 10, the page would start at hit 20, so both result
		// slots stay null.
		if(totalSize <= (currPage - 1) * pageSize)
		{
			return rtn;
		}

		// For 25 hits, page 3 of size 10 reads hits 20 to 24, because endPos 30 is capped to 25.
		int begPos = (currPage - 1) * pageSize;
		int endPos = begPos + pageSize;
		if(endPos > totalSize) endPos = totalSize;
		Document doc = null;
		//topic id -> comma-separated reply ids
		HashMap<String, String> dataMap = new HashMap<String, String>();
		String topicID = null;
		String replies = null;
		// Builds " (id,id,...)" for appending to the search SQL; a length above 2 means an ID is
		// already present and a comma is needed first.
		StringBuilder IDs = new StringBuilder(" (");
		for(int i = begPos; i < endPos; i++)
		{
			doc = hits.doc(i);
			topicID = doc.get("topicID");
			if(IDs.length() > 2) IDs.append(",");
			IDs.append(topicID);

			// One topic can produce several hits, one per matching reply, so reply IDs are joined
			// per topic, for example "5,9".
			replies = dataMap.get(topicID);
			if(replies != null && replies.length() != 0)
			{
				replies = replies + "," + doc.get("replyID");
			}
			else
			{
				replies = doc.get("replyID");
			}
			dataMap.put(topicID, replies);
		}
		IDs.append(")");

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try
		{
			String querySql = adapter.Topic_Search + IDs.toString();
			String boardIDs = TopicISO.getAllowedBoardIds(loginUser);
			conn = this.dbManager.getConnection();
			pstmt = conn.prepareStatement(querySql);
			rset = pstmt.executeQuery();
			ArrayList<TopicDAO.TopicInfo> topics = new ArrayList<TopicDAO.TopicInfo>();
			TopicDAO.TopicInfo t = null;
			String[] replyIDs = null;
			// Each database row for a topic is expanded into one TopicInfo per collected reply ID,
			// and the reply ID is stored in lastPostUser.
			while(rset.next())
			{
				topicID = rset.getString("topicID");
				replies = dataMap.get(topicID);
				replyIDs = replies.split(",");
				for(int i = 0; i < replyIDs.length; i++)
				{
					t = new TopicDAO.TopicInfo();
					t.topicID = Integer.parseInt(topicID);
					t.sectionID = rset.getInt("sectionID");
					t.boardID = rset.getInt("boardID");
					t.catID = rset.getInt("catID");
					t.visits = rset.getInt("visits");
					t.replies = rset.getInt("replies");
					t.isHidePost = rset.getString("isHidePost").charAt(0);
					t.state = rset.getString("state").charAt(0);
					t.createTime = AppUtils.formatSQLTimeStr(rset.getTimestamp("createTime"));
					t.lastPostUser = replyIDs[i];
					// Boards the user may not see still appear in the list, but title, author and
					// flags are replaced by placeholder values; specType keeps its default.
					if(boardIDs.indexOf("," + t.boardID + ",") >= 0)
					{
						t.title = rset.getString("title");
						t.userID = rset.getString("userID");
						t.nickname = rset.getString("nickname");
						t.reward = rset.getInt("reward");
						t.attachIcon = rset.getString("attachIcon");
						t.isDigest = rset.getString("isDigest").charAt(0);
						t.isSolved = rset.getString("isSolved").charAt(0);
						t.specType = rset.getString("specType").charAt(0);
					}
					else
					{
						t.title = "您无权访问此主题";
						t.userID = "";
						t.nickname = "未知";
						t.reward = 0;
						t.attachIcon = "";
						t.isDigest = 'F';
						t.isSolved = 'F';
					}

					topics.add(t);
				}
			}
			rtn[1] = topics;
		}
		finally
		{
			dbManager.closeResultSet(rset);
			dbManager.closePStatement(pstmt);
			dbManager.closeConnection(conn);
		}

		// Integer ceiling division: 25 hits at page size 10 gives (24 / 10) + 1 = 3 pages. A
		// single page returns no paging HTML.
		int pageCount = (totalSize - 1) / pageSize + 1;
		if(pageCount <= 1) return rtn;

		String html = PageUtils.getPageHTMLStr(totalSize, currPage, pageSize, 0);

		rtn[0] = html;

		return rtn;
	}

	/**
	 * Counts hits on the content field only, with no board or permission filter.
	 */
	public int getTopicCount(String kw) throws Exception {

		if (this.searcher == null) {
			try {
				this.loadSearcher();
				logger.info("Topic searcher initialized!");
			} catch (Exception e) {
				throw new Exception("正在建立索引, 请稍后再执行查询。");
			}
		}
		// keywords containing query syntax characters match nothing
		Matcher specialMatcher = this.specialChars.matcher(kw);
		if (specialMatcher.find())
			return 0;
		// single-byte keywords get a trailing wildcard
		if (kw.getBytes().length == kw.length() && !kw.endsWith("*")) {
			kw += "*";
		}

		QueryParser parser = new QueryParser("content", analyzer);
		BooleanQuery queryObj = new BooleanQuery();

		queryObj.add(parser.parse(kw), BooleanClause.Occur.MUST);

		Hits hits = this.searcher.search(queryObj);

		return hits.length();
	}

	/**
	 * Errors while closing are logged and swallowed; afterwards the next query reloads the
	 * searcher through loadSearcher.
	 */
	public void destroy()
	{
		try
		{
			if(this.searcher != null)
			{
				this.searcher.close();
				this.searcher = null;
			}
			if(this.directory != null)
			{
				this.directory.close();
				this.directory = null;
			}
			logger.info("Topic searcher finalized!");
		}
		catch(Throwable t)
		{
			logger.info("Topic searcher destroy():" + t.toString());
		}
	}

	protected void finalize() throws Throwable
	{
		try
		{
			destroy();
		}
		finally
		{
			super.finalize();
		}
	}

	/**
	 * Builds the index into the directory not named in ejf.idx, so searches keep using the current
	 * index until the swap at the end.
	 */
	final class IndexTask implements Runnable
	{
		private TopicISO owner = TopicISO.this;
		public final void run()
		{
			try
			{
				logger.log(Level.INFO, "Started a topics index task!");

				long beginTime = System.currentTimeMillis();
				String appRealPath = AppContext.getInstance().getRealPath();
				// build into the index dir not currently in use
				String indexSuffix = AppUtils.getStringFromFile(
						appRealPath + "WEB-INF/data/ejf.idx");
				if(indexSuffix.equals("1"))
				{
					indexSuffix = "2";
				}
				else
				{
					indexSuffix = "1";
				}

				// create index dir
				String indexDir = appRealPath + "WEB-INF/data/idx_" +
				indexSuffix;
				File f = new File(indexDir);
				if(!f.exists())
				{
					f.mkdir();
				}

				// The indexer runs in a separate JVM; its stdout and stderr are merged so that one
				// stream carries its result.
				ProcessBuilder builder = new ProcessBuilder("java",
				"com.alvero.ejforum.data.TopicIndexer", appRealPath,
				indexSuffix);
				builder.redirectErrorStream(true);

				// create the classpath & set it to env
				StringBuilder sb = new StringBuilder();
				// The child's CLASSPATH is the inherited value plus WEB-INF/classes and each file
				// in WEB-INF/lib.
				sb.append(builder.environment().get("CLASSPATH"));
				sb.append(File.pathSeparatorChar).append(appRealPath)
				.append("WEB-INF").append(File.separatorChar).append("classes");
				File[] jars = (new File(appRealPath + "WEB-INF" +
				File.separatorChar + "lib")).listFiles();
				for(int i = 0; i < jars.length; i++)
				{
					if(jars[i].isFile())
					{
						sb.append(File.pathSeparatorChar).append(jars[i].getAbsolutePath());
					}
				}
				builder.environment().put("CLASSPATH", sb.toString());

				Process process = builder.start();
				// read the indexer's output
				InputStream iss = process.getInputStream();
				String output = null;
				try
				{
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					byte b;
					while((b = (byte)iss.read()) != -1)
					{
						os.write(b);
					}
					output = os.toString().trim();
					os.close();
				}
				finally
				{
					iss.close();
				}
				// The indexer signals success by printing exactly "0"; any other trimmed output
				// becomes the error message.
				if(output != null && !output.equals("0"))
				{
					throw new Exception("TopicIndexer:" + output);
				}

				// ejf.idx must be updated before loadSearcher, because loadSearcher reads it to
				// choose which directory to open.
				AppUtils.saveStringToFile(indexSuffix, appRealPath +
				"WEB-INF/data/ejf.idx");

				long endTime = System.currentTimeMillis();
				logger.info("Time of index topics is:" + (endTime - beginTime));

				this.owner.loadSearcher();
				logger.log(Level.INFO, "Succeeded to load topics index to memo!");
			}
			catch(Throwable ex)
			{
				logger.log(Level.SEVERE, ex.getMessage(), ex);
				AppUtils.sendMail2Admin("Failed to index topics", ex.toString());
			}
		}
	}
}

/*
 * Builds and searches a Lucene full-text index of forum topics and replies, kept in two
 * alternating directories, idx_1 and idx_2, under WEB-INF/data, with the file ejf.idx naming the
 * slot that is live. init checks that slot file and, when it is empty, calls buildTopicsIndex,
 * which runs IndexBuildTask on a new thread. The task writes a fresh index into the other slot,
 * records that slot in ejf.idx, and then calls loadSearcher to swap the shared searcher and
 * directory fields. queryTopics loads the searcher on first use and builds a boolean query. It
 * pages the hits, reads the matching topic rows from the database and masks rows in boards the
 * user's group cannot enter. destroy closes the shared searcher and directory, and finalize calls
 * it.
 */
package com.alvero.ejforum.data;

import com.alvero.common.util.MyLogger;
import com.alvero.ejforum.common.AppContext;
import com.alvero.ejforum.common.CacheManager;
import com.alvero.ejforum.util.AppUtils;
import com.alvero.ejforum.util.PageUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;

/**
 * <p>Title:主题查询类</p>
 */
public class TopicISO extends EntityDAO {
    //全局日志器
    private static Logger logger = MyLogger.getLogger(TopicISO.class.getName()); //单例类
    /**
     * Created on the first getInstance call; its searcher and directory fields are replaced by
     * loadSearcher on the build thread while queryTopics reads them on request threads, which is
     * why those fields are volatile.
     */
    private static TopicISO instance = null;
   //基于标准语法的分析器
    private StandardAnalyzer analyzer = new StandardAnalyzer();
    //索引文件读取器
    private volatile IndexSearcher searcher = null;
    //指向索引文件夹
    private volatile FSDirectory directory = null;
    
    /**
     * 受保护的默认构造函数
     */
    protected TopicISO() {
    }

    /**
     * 获取单例对象
     * @return  TopicISO 主题ISO工具类
     */
    public static synchronized TopicISO getInstance() {
        // getInstance is synchronized, so two first callers cannot both create an instance.
        if (instance == null) {
            instance = new TopicISO();
        }
        return instance;
    }
    
    /**
     * 初始化方法, 准备好主题索引
     */
    public void init() throws Exception {
        String webRoot = AppContext.getInstance().getRealPath();
        String fname = webRoot + "WEB-INF/data/ejf.idx";
        // An empty slot string means no index has been built yet; any other value skips the build,
        // and the searcher is then loaded by the first queryTopics call.
        String idxSlot = AppUtils.getStringFromFile(fname);
        //当前没有建立索引, 所以立即建立主题索引, 该过程会同时在内存中装载主题索引
        if (idxSlot.length() == 0) {
            // Returns at once; the index only becomes searchable when the background task calls
            // loadSearcher, and queries made before then may get the index-being-built exception
            // from queryTopics.
            buildTopicsIndex();
        }
    }

    /**
     * 创建主题索引的方法
     */    
    public void buildTopicsIndex() {
        // Each call starts a separate thread running IndexBuildTask; the caller learns nothing of
        // the outcome, since failures are only logged and mailed to the admin.
        new Thread(new IndexBuildTask()).start();
    }

    /**
     * 内置的索引重建类
     */
    final class IndexBuildTask implements Runnable {
        /**
         * 重载run方法
         */
        public final void run() {
            // Every failure is caught as Throwable below, so nothing leaves the thread; ejf.idx
            // and the live searcher stay unchanged unless the failure comes after the slot file is
            // saved.
            try {
                //开始
                logger.log(Level.INFO, "Started a topics index task!");
                long startMillis = System.currentTimeMillis();    //建索引之开始时间
                IndexWriter writer = null;
                FSDirectory fsdir = null;

                //根据ejf.idx文件设置将新建索引的文件夹
                String webRoot = AppContext.getInstance().getRealPath();
                String fname = webRoot + "WEB-INF/data/ejf.idx";
                String idxSlot = AppUtils.getStringFromFile(fname);
                String newSlot = "";
                // Toggles between slots: a stored "1" builds into idx_2, and anything else,
                // including empty or "2", builds into idx_1. Example: ejf.idx holds "2", so
                // newSlot is "1" and the new index is written to idx_1 while idx_2 keeps serving
                // queries.
                if (idxSlot.equals("1")) {
                    newSlot = "2";
                } else {
                    newSlot = "1";
                }
                String indexDir = webRoot + "WEB-INF/data/idx_" + newSlot;
                File indexRoot = new File(indexDir);
                // mkdir creates only the last directory level, so WEB-INF/data must already exist;
                // its boolean result is not checked.
                if (!indexRoot.exists()) {
                    indexRoot.mkdir();
                }
                
                //开始索引过程
                fsdir = FSDirectory.getDirectory(indexDir);
                // The create flag true makes the writer discard whatever this slot held, which is
                // the index from two builds ago.
                writer = new IndexWriter(fsdir, analyzer, true);
                // A merge factor of 100 lets many segments pile up before merging, which speeds
                // bulk adding; optimize at the end merges them into one anyway.
                writer.setMergeFactor(100);
                try {
                    //索引DB中所有主题
                    ArrayList topics = execSelectSql(adapter.Topic_Index, null);
                    // A null result from execSelectSql is treated as no rows, so this loop is
                    // skipped without error.
                    if (topics != null) {
                        //处理主题情况
                        for (int i = 0; i < topics.size(); i++) {
                            HashMap rec = (HashMap) topics.get(i);
                            //作者由昵称和用户代号组成
                            String authors = (String) rec.get("NICKNAME");
                            // The author text joins nickname and user ID with a space so a search
                            // on either matches. Example: NICKNAME "ab" and USERID "x.y" give "ab
                            // x.y", which is indexed as "ab x y"; with no nickname, only USERID is
                            // used.
                            if (authors == null) {
                                authors = (String) rec.get("USERID");
                            } else {
                                authors
                                    = authors + " " + (String) rec.get("USERID");
                            }
                            String contents
                                = (String) rec.get("TITLE") + " "
                                    + (String) rec.get("CONTENT");
                            // topicID and replyID are stored for retrieval but not indexed;
                            // replyID "0" marks the topic post itself, and queryTopics later
                            // copies it into lastPostUser.
                            Document doc = new Document();
                            doc.add(
                                new Field(
                                    "topicID",
                                    (String) rec.get("TOPICID"),
                                    Field.Store.YES,
                                    Field.Index.NO));
                            doc.add(
                                new Field(
                                    "replyID",
                                    "0",
                                    Field.Store.YES,
                                    Field.Index.NO));
                            // boardID is indexed as one untokenized term and not stored, so
                            // queryTopics can match it exactly with a TermQuery.
                            doc.add(
                                new Field(
                                    "boardID",
                                    (String) rec.get("BOARDID"),
                                    Field.Store.NO,
                                    Field.Index.UN_TOKENIZED));
                            // Dots become spaces before tokenizing in userID, title and content,
                            // so a dotted value is split into separately searchable words.
                            doc.add(
                                new Field(
                                    "userID",
                                    authors.replace('.', ' '),
                                    Field.Store.NO,
                                    Field.Index.TOKENIZED));
                            // The TITLE value is dereferenced directly, so a row with a null TITLE
                            // throws and ends the whole build through the outer catch.
                            doc.add(
                                new Field(
                                    "title",
                                    ((String) rec.get("TITLE")).replace('.', ' '),
                                    Field.Store.NO,
                                    Field.Index.TOKENIZED));
                            // content repeats the title before the body, so a search scoped to
                            // content also finds words that appear only in the title.
                            doc.add(
                                new Field(
                                    "content",
                                    contents.replace('.', ' '),
                                    Field.Store.NO,
                                    Field.Index.TOKENIZED));
                            writer.addDocument(doc);
                        }
                    }
                    //索引DB中所有跟贴
                    ArrayList posts = execSelectSql(adapter.Reply_Index, null);
                    if (posts != null) {
                        for (int i = 0; i < posts.size(); i++) {
                            // Reply documents carry their own REPLYID and the parent TOPICID, so a
                            // hit on a reply still leads queryTopics to the parent topic row.
                            HashMap rec = (HashMap) posts.get(i);
                            String contents = (String) rec.get("TITLE")
                                    + " " + (String) rec.get("CONTENT");
                            Document doc = new Document();
                            doc.add(
                                new Field(
                                    "topicID",
                                    (String) rec.get("TOPICID"),
                                    Field.Store.YES,
                                    Field.Index.NO));
                            doc.add(
                                new Field(
                                    "replyID",
                                    (String) rec.get("REPLYID"),
                                    Field.Store.YES,
                                    Field.Index.NO));
                            doc.add(
                                new Field(
                                    "boardID",
                                    (String) rec.get("BOARDID"),
                                    Field.Store.NO,
                                    Field.Index.UN_TOKENIZED));
                            doc.add(
                                new Field(
                                    "userID",
                                    ((String) rec.get("USERID")).replace(
                                        '.',
                                        ' '),
                                    Field.Store.NO,
                                    Field.Index.TOKENIZED));
                            // Replies get an empty title field, so a search scoped to title never
                            // matches a reply.
                            doc.add(
                                new Field(
                                    "title",
                                    "",    //跟帖无主题
                                    Field.Store.NO,
                                    Field.Index.TOKENIZED));
                            doc.add(
                                new Field(
                                    "content",
                                    contents.replace('.', ' '),
                                    Field.Store.NO,
                                    Field.Index.TOKENIZED));
                            writer.addDocument(doc);
                        }
                    }
                    // optimize runs only after both loops finish, merging all segments before the
                    // writer is closed.
                    writer.optimize();
                } finally {
                    // Closing in finally releases the writer even when a query or addDocument
                    // throws; that exception then reaches the outer catch before the slot file is
                    // switched.
                    writer.close();
                    if (fsdir != null) {
                        fsdir.close();
                    }
                }

                //处理索引文件指示
                AppUtils.saveStringToFile(newSlot, fname);

                //记当前建立索引时间
                long endMillis = System.currentTimeMillis();
                // The elapsed time covers database reads, indexing and optimize. The slot file was
                // already saved just above, and loadSearcher below depends on that, since it reads
                // ejf.idx to choose the directory to open.
                logger.info("Time of index topics is:" + (endMillis - startMillis));

                //加载索引文件, 只有这样查询才会阅读以前更新过的信息
                loadSearcher();
                logger.log(Level.INFO, "Succeeded to load topics index to memo!");
            } catch (Throwable ex) {
                // After logging and mailing, the thread ends and queries keep using whatever
                // searcher was loaded before.
                logger.log(Level.SEVERE, ex.getMessage(), ex);
                AppUtils.sendMail2Admin(
                    "Failed to index topics",
                    ex.toString());
            }
        }
    }
    
    /**
     * 内置的搜索器类初始化方法
     */
    private void loadSearcher() throws Exception {
        FSDirectory newFSDir = null;
        IndexSearcher newSearcher = null;
        IndexSearcher originalSearcher = null;
        FSDirectory originalFSDir = null;
        String webRoot = AppContext.getInstance().getRealPath();
        String fname = webRoot + "WEB-INF/data/ejf.idx";
        String newSlot = AppUtils.getStringFromFile(fname);
        // An empty slot file means no build has finished yet, so slot 1 is tried, because that is
        // the slot the first build writes.
        if (newSlot.length() == 0) {
            newSlot = "1";                        
        }        
        String newIndex = webRoot + "WEB-INF/data/idx_" + newSlot;
        newFSDir = FSDirectory.getDirectory(newIndex);    
        // If the directory holds no index, this constructor throws and both fields keep their
        // earlier values.
        newSearcher = new IndexSearcher(newFSDir);
                
        // The new objects are published before the old ones are closed, so the fields never point
        // at a closed searcher.
        originalSearcher = searcher;
        searcher = newSearcher;
        originalFSDir = directory;
        directory = newFSDir;
        // Both originals are null on the first load, when there is nothing to close.
        if (originalSearcher != null) {
            originalSearcher.close();
        }
        if (originalFSDir != null) {
            originalFSDir.close();
        }
    }

    /**
     * 查询主题接口方法
     * @param     keywords String[] 搜索关键字数组
     * @param     scope String 搜索范围
     * @param     userID String 用户代号
     * @param     boardID String 要限定在哪个版面进行搜索
     * @param     user UserDAO.UserInfo 搜索用户
     * @param     p_index int 当前页号
     * @param     p_size int 页面大小
     * @return    Object[] 搜索结果
     */
    public Object[] queryTopics(
        String[] keywords,        
        String scope,
        String userID,
        String boardID,
        UserDAO.UserInfo user,
        int p_index,
        int p_size) throws Exception { 
        // ret[0] receives the pager HTML and ret[1] the list of TopicInfo; either may stay null,
        // as described further down.
        Object ret[] = new Object[2];
        //如果搜索器尚未初始化, 则重新加载
        if (searcher == null) {
            // Any load failure is replaced by a message saying the index is still being built.
            try {
                loadSearcher();
                logger.info("Topic searcher initialized!");
            } catch (Exception e) {
                throw new Exception("正在建立索引, 请稍后再执行查询。");
            }
        }

        //根据关键字和搜索范围建立查询对象
        ArrayList list;
        // scope names the indexed field the keywords are parsed against, such as title, content or
        // userID; each keyword becomes a required clause, so a hit must match all of them.
        QueryParser parser1 = new QueryParser(scope, analyzer);
        BooleanQuery query = new BooleanQuery();
        for (int i = 0; i < keywords.length; i++) {
            query.add(parser1.parse(keywords[i]), BooleanClause.Occur.MUST);
        }
        // The author filter is tokenized by the same analyzer as the indexed userID field, so it
        // can match a nickname or any dot-separated part of a user ID.
        if (userID != null && userID.length() > 0) {
            QueryParser parser2 = new QueryParser("userID", analyzer);
            query.add(parser2.parse(userID), BooleanClause.Occur.MUST);
        }
        if (boardID != null && boardID.length() > 0) {
            // boardID is matched as one exact term, to fit its untokenized indexing.
            TermQuery equalsQuery = new TermQuery(new Term("boardID", boardID));
            query.add(equalsQuery, BooleanClause.Occur.MUST);
        }

        //返回符合当前页号的搜索范围
        Hits hits=searcher.search(query);
        int length = hits.length();        
        // Pages are numbered from 1. Example: with 23 hits and p_size 10, p_index 3 gives index 20
        // and a last_index capped from 30 to 23; p_index 4 fails this test because 23 is not above
        // 30, so both result slots stay null.
        if (length > (p_index - 1) * p_size) {
            //计算页面中记录个数
            int index=(p_index - 1) * p_size;
            int last_index = index + p_size;
            if (last_index > length) {
                last_index = length;
            }
                        
            //根据搜索结果生成主题编号列表
            StringBuilder topicList = new StringBuilder(" (");
            // Groups the hit reply IDs by topic. Example: hits (7,0), (7,15), (9,0) give the list
            // " (7,7,9)" and the map 7→"0,15", 9→"0".
            Map<String, String> replyMap= new HashMap<String, String>();
            String replies = null;
            for (int i=index; i<last_index; i++) {
                Document doc = hits.doc(i);
                String topicID = doc.get("topicID");    
                // A length above 2 means an ID already follows the leading " (", so a comma is
                // needed; repeated topic IDs are appended as they come.
                if (topicList.length() > 2) {
                    topicList.append(",");
                }
                topicList.append(topicID);
                replies=replyMap.get(topicID);
                if(replies!=null&&replies.length()!=0) {
                    replies=replies+","+doc.get("replyID");
                }else{
                    replies=doc.get("replyID");
                }
                replyMap.put(topicID, replies);
            }
            topicList.append(")");
         
            //查询这些主题的信息
            ResultSet rs = null;
            Connection conn = null;
            PreparedStatement pstmt = null;
            try {
                // The statement is the adapter's Topic_Search text followed by the ID list; rows
                // come back newest first by createTime, not in Lucene score order.
                String sql = adapter.Topic_Search
                    + topicList.toString()
                    + " order by createTime DESC";
                // buildSectionBoards returns a comma-wrapped list such as ",3,8,", so the indexOf
                // test on "," + id + "," cannot match board 3 inside 13.
                String boards = buildSectionBoards(user);                      
                conn = dbManager.getConnection();
                pstmt = conn.prepareStatement(sql);
                rs = pstmt.executeQuery();
                TopicDAO.TopicInfo vo=null;
                list = new ArrayList();
                while(rs.next()) {
                    String topicID=rs.getString("topicID");
                    // Each topic row becomes one TopicInfo per reply ID collected for it, and that
                    // reply ID is stored in lastPostUser.
                    String[] replyIDs=replyMap.get(topicID).split(",");                    
                    for(int i=0;i<replyIDs.length;i++){
                        vo = new TopicDAO.TopicInfo();
                        vo.topicID =topicID;
                        vo.sectionID = rs.getString("sectionID");
                        vo.boardID = rs.getString("boardID");
                        vo.visits = rs.getString("visits");
                        vo.replies = rs.getString("replies");
                        // charAt(0) requires non-empty isHidePost and state values.
                        vo.isHidePost = rs.getString("isHidePost").charAt(0);
                        vo.state = rs.getString("state").charAt(0);
                        vo.createTime = AppUtils.formatSQLTimeStr(rs.getTimestamp("createTime"));
                        vo.lastPostUser=replyIDs[i];
                        // 确定用户是否允许访问这个板块
                        if (boards.indexOf("," + vo.boardID + ",")>=0){
                            vo.title = rs.getString("title");
                            vo.userID = rs.getString("userID");
                            vo.nickname = rs.getString("nickname");
                            vo.reward = rs.getInt("reward");
                            vo.attachIcon = rs.getString("attachIcon");
                            vo.isDigest = rs.getString("isDigest").charAt(0);
                            vo.isSolved = rs.getString("isSolved").charAt(0);                                
                        }else{
                            vo.title = "您无权访问此主题";
                            vo.userID = "";
                            vo.nickname ="未知";
                            vo.reward = 0;
                            vo.attachIcon = "";
                            vo.isDigest = 'F';
                            vo.isSolved = 'F';
                        }                                            
                        list.add(vo);
                    } 
                }
                ret[1]=list;                               
            } finally {
                // The result set, statement and connection are released in reverse order of
                // opening, even when reading a row throws.
                dbManager.closeResultSet(rs);
                dbManager.closePStatement(pstmt);
                dbManager.closeConnection(conn);
            }
            //如果只有一页,则不用生成用于翻页的超链接
           int pageCount = (length - 1) / p_size + 1;            
           // pageCount rounds up: 23 hits at 10 per page gives 22/10 + 1 = 3.
           if (pageCount <= 1) {
                // With one page ret[0] stays null. With no hits on this page both elements stay null.
                return ret;
            } 
            //生成用于翻页的超链接
            ret[0]=PageUtils.getPageHTMLStr(length,p_index,p_size,0);                                     
        }
        // Reached with pager HTML in ret[0] when there is more than one page, or with both slots
        // null when p_index lies past the last page.
        return ret;            
    }
    
    /**
     * 根据用户所在组的权限获得可访问的板块编号, 返回逗号分隔的板块编号字符串
     */
    private static String buildSectionBoards(UserDAO.UserInfo userInfo) {
        // The result starts and ends with a comma, as in ",3,8,"; it is just "," when no board
        // qualifies, and then every row in queryTopics is masked.
        StringBuilder ret = new StringBuilder(",");                   
        GroupDAO.GroupVO grp = PageUtils.getGroupVO(userInfo);
        boolean isAdmin = false;
        // Groups A, M and S bypass only the state-I rule; they still need their group character in
        // allowGroups like everyone else.
        if ((grp.groupID == 'A') 
            || (grp.groupID == 'M')
            || (grp.groupID == 'S')) {
            isAdmin = true;
        }
        //根据权限收集板块列表
        ArrayList secList = CacheManager.getInstance().getSections();
        SectionDAO.SectionVO section=null;
        BoardDAO.BoardVO board=null;    
        for (int i = 0; i < secList.size(); i++) {
            section = (SectionDAO.SectionVO) secList.get(i);
            // Null sections and sections with no board list are skipped.
            if (section == null) continue;
            if (section.boardList == null) continue;
            for (int j = 0; j < section.boardList.size(); j++) {
                board = (BoardDAO.BoardVO) section.boardList.get(j);
                //状态为I的板块只有管理员可访问
                if ((board.state == 'I') && (!isAdmin)) continue;
                if (board.allowGroups == null) continue;
                // allowGroups is treated as a string of group characters, and the board is added
                // when the user's groupID appears anywhere in it.
                if (board.allowGroups.indexOf(grp.groupID) >= 0) {
                    ret.append(board.boardID + ',');
                }
           }
        }
        return (ret.toString());
    }
    
    /**
     * 关闭搜索器和索引目录
     */
    public void destroy() {
        // Each field is nulled after closing, so a later queryTopics reloads the searcher instead
        // of using a closed one; errors here are only logged.
        try {
            if (searcher != null) {
                searcher.close();
                searcher = null;
            }
            if (directory != null) {
                directory.close();
                directory = null;
            }
            logger.info("Topic searcher finalized!");
        } catch (Throwable e) {
            logger.info("Topic searcher destroy():" + e.toString());
        }
    }

    /** 用户没有调用destroy强制回收时调用销毁方法
    * @exception throwable 通用异常包裹体
    */
    protected void finalize() throws Throwable {
        try {
              // Delegates to destroy, with super.finalize kept in finally.
              destroy();
        } finally {
              super.finalize();
        }
    }
}

/*
 * Rebuilds a Lucene full-text index of forum topics and replies from the forum database. init
 * reads the application's XML configuration, points an embedded HSQLDB URL at the application
 * directory, and builds the SQL adapter named in the config. It then loads each board's category
 * list into boardCats. indexTopics must run after init: it pages through topic rows and then reply
 * rows, 500 at a time, and writes one Lucene document per row, with category names taken from
 * boardCats. main runs init and then indexTopics from the command line.
 */
package com.alvero.ejforum.data;

import com.alvero.common.util.XMLUtils;
import com.alvero.ejforum.util.AppUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;
import org.w3c.dom.Element;

/**
 * <p>Builds the Lucene full-text index of forum topics and replies.</p>
 */

public class TopicIndexer {
    private Element configElement = null;
    private Element dbElement = null;

    private String appPath = null;
    private String indexName = null;

    private SqlAdapter sqlAdpt = null;

    /**
     * Maps a board id to its category list, or to null when the board has no categories;
     * getAllBoards fills it during init and indexTopics reads it.
     */
    private HashMap<Integer,ArrayList<CatVO>> boardCats = new HashMap<Integer,ArrayList<CatVO>>();

    /**
     * appPath is joined directly to "WEB-INF/...", so it must end with a path separator, for
     * example "/opt/forum/".
     */
    public void init(String appPath, String indexName) throws Exception {
        this.appPath = appPath;
        this.indexName = indexName;

        configElement = XMLUtils.loadXMLFile(this.appPath + "WEB-INF/conf/config.xml");
        this.dbElement = XMLUtils.getSubElement(configElement, "database");

        // The URL is rewritten before any connection is opened, because getConnection reads it
        // back from dbElement.
        String url = dbElement.getAttribute("url");
        int idx = url.indexOf("jdbc:hsqldb:file:/");
        String newUrl;
        if (idx >= 0) {
            // Resolve the embedded HSQLDB path relative to the application directory
            newUrl = "jdbc:hsqldb:file:" + this.appPath + url.substring(18);
            this.dbElement.setAttribute("url", newUrl);
        }

        String sqlAdapter = dbElement.getAttribute("sqlAdapter");
        // The adapter class name from config is resolved inside this package and must have a
        // public no-argument constructor; it supplies the SQL text and the paging wrapper.
        sqlAdpt = (SqlAdapter) Class.forName("com.alvero.ejforum.data."+sqlAdapter).newInstance();
        sqlAdpt.init();

        // Loading the JDBC driver class registers it with DriverManager, and getAllBoards below
        // needs that to connect.
        Class.forName(dbElement.getAttribute("driverClassName"));
        getAllBoards();
    }

    public void indexTopics() throws Exception {
        StandardAnalyzer analyzer = new StandardAnalyzer();

        FSDirectory directory = FSDirectory.getDirectory(appPath + "WEB-INF/data/idx_"+indexName);
        IndexWriter writer = null;
        
        try {
            // Passing true creates a new index, so each run replaces the whole index in
            // WEB-INF/data/idx_<indexName> instead of adding to it.
            writer = new IndexWriter(directory,analyzer,true);
            // A merge factor of 100 lets many segments build up before Lucene merges them, which
            // cuts merge work during this bulk load; optimize at the end merges them.
            writer.setMergeFactor(100);

            final int BUF_SIZE = 500;
            String sql = null;
            ArrayList<HashMap> list = null;
            int pageNum = 1;
            HashMap vo = null;
    
            while (true) {
                StringBuilder sql1 = new StringBuilder(sqlAdpt.Topic_Index);
                // A fixed sort order keeps rows in the same place on every page query, so paging
                // does not skip or repeat rows.
                sql1.append(" order by sectionID,boardID,topicID");
                sql = sqlAdpt.getPageQuerySql(sql1, pageNum, BUF_SIZE, BUF_SIZE);
                list = this.execSelectSql(sql, null);
                // An empty page ends the loop; this covers a row count that is an exact multiple
                // of the page size, for example 1000 topics giving pages of 500, 500 and then 0.
                if (list == null || list.size() <= 0) break;
    
                String userID, sectionID, boardID, title, content, digest, attach, userNickname;
                String scope;
                int catID;
                ArrayList<CatVO> cats;
                CatVO cat;
                for (int i = 0; i < list.size(); i++) {
                    vo = list.get(i);
                    
                    userNickname = (String) vo.get("NICKNAME");
                    // With a nickname the userID field holds "nickname id", and since it is
                    // tokenized, a search on either word finds the topic.
                    if(userNickname == null) {
                    	userID = (String) vo.get("USERID");
                    }
                    else {
                    	userID = userNickname + " " + (String) vo.get("USERID");
                    }
                    sectionID = (String) vo.get("SECTIONID");
                    boardID = (String) vo.get("BOARDID");
                    title = (String) vo.get("TITLE");
                    content = (String) vo.get("CONTENT");
                    digest = (String) vo.get("ISDIGEST");
                    if(digest.equalsIgnoreCase("T")) {
                        digest = "";
                    }
                    
                    // Scope is a list of tokens: for SPECTYPE "v" and REWARD "5" the value becomes
                    // "v V R", so a search can match the type and the reward flag on their own.
                    scope = (String) vo.get("SPECTYPE");
                    if (scope.equalsIgnoreCase("V")) {
                    	scope += " V";
                    }
                    if (Integer.parseInt((String) vo.get("REWARD")) > 0) {
                    	scope += " R";
                    }
                    
                    attach = (String) vo.get("ATTACHICON");
                    if(attach == null) {
                        attach = "";
                    }
                    else if(attach.length() > 0) {
                        attach = AppUtils.replaceStr(attach, "I", "I ");
                        attach = AppUtils.replaceStr(attach, "F", "F ");
                        attach = AppUtils.replaceStr(attach, "A", "T ");
                    }
                    
                    catID = Integer.parseInt((String) vo.get("CATID"));
                    // A matching category name is put in front of the title, and so also into
                    // fullContent: category "Help" with title "Login fails" gives "Help Login
                    // fails". When nothing matches, the title is left as it is.
                    if(catID > 0) {
                        cats = boardCats.get(Integer.parseInt(boardID));
                        if(cats != null) {
                            cat = null;
                            for (int j = 0; j < cats.size(); j++) {
                                cat = cats.get(j);
                                if(cat.catID == catID) {
                                    title = cat.catName + " " + title;
                                    break;
                                }
                            }
                        }
                    }
                    String fullContent = title + " " + content;
                    
                    Document doc = new Document();
                    // Only topicID and replyID are stored, so a search hit can return just these
                    // ids; every other field is indexed but cannot be read back from the index.
                    doc.add(new Field("topicID", (String) vo.get("TOPICID"), Field.Store.YES, Field.Index.NO));
                    // A replyID of "0" marks the document as a topic and sets it apart from the
                    // reply documents added below.
                    doc.add(new Field("replyID", "0", Field.Store.YES, Field.Index.NO));
                    doc.add(new Field("boardID", boardID, Field.Store.NO, Field.Index.UN_TOKENIZED));
                    doc.add(new Field("sectionID", sectionID, Field.Store.NO, Field.Index.UN_TOKENIZED));
                    // Dots become spaces so that dotted text is indexed as separate words.
                    doc.add(new Field("userID", userID.replace('.',' '), Field.Store.NO, Field.Index.TOKENIZED));
                    doc.add(new Field("title", title.replace('.',' '), Field.Store.NO, Field.Index.TOKENIZED));
                    doc.add(new Field("content", fullContent.replace('.',' '), Field.Store.NO, Field.Index.TOKENIZED));
                    doc.add(new Field("scope", scope, Field.Store.NO, Field.Index.TOKENIZED));
                    doc.add(new Field("attach", attach, Field.Store.NO, Field.Index.TOKENIZED));
                    writer.addDocument(doc);
                }
                pageNum++;
                // A short page is the last one: 1200 topics give pages of 500, 500 and 200, and
                // the loop stops after the third without a further query.
                if(list.size() < BUF_SIZE) {
                    break;
                }
                else {
                	System.gc();
                }
            }
    
            // Reply pages are counted again from 1, using the same page size and end rules as the
            // topic loop.
            pageNum = 1;
            while (true) {
                StringBuilder sql1 = new StringBuilder(sqlAdpt.Reply_Index);
                sql1.append(" order by sectionID,boardID,replyID");
                sql = sqlAdpt.getPageQuerySql(sql1, pageNum, BUF_SIZE, BUF_SIZE);
                list = this.execSelectSql(sql, null);
                if (list == null || list.size() <= 0) break;
    
                String userID, sectionID, boardID, title, content, digest, attach;
                String scope;
                for (int i = 0; i < list.size(); i++) {
                    vo = list.get(i);
                    
                    userID = (String) vo.get("USERID");
                    sectionID = (String) vo.get("SECTIONID");
                    boardID = (String) vo.get("BOARDID");
                    title = (String) vo.get("TITLE");
                    content = (String) vo.get("CONTENT");
                    // A reply's content field also holds its title, so content searches match
                    // replies by title.
                    content = title + " " + content;
                    
                    digest = (String) vo.get("ISDIGEST");
                    if(digest.equalsIgnoreCase("T")) {
                    	digest = "";
                    }
                    scope = (String) vo.get("SPECTYPE");
                    if (scope.equalsIgnoreCase("V")) {
                    	scope += " V";
                    }
                    if (Integer.parseInt((String) vo.get("REWARD")) > 0) {
                    	scope += " R";
                    }
                    
                    attach = (String) vo.get("ATTACHICON");
                    if(attach == null) {
                        attach = "";
                    }
                    else { 
                        if(attach.length() > 0) {
                            attach = AppUtils.replaceStr(attach, "I", "I ");
                            attach = AppUtils.replaceStr(attach, "F", "F ");
                            attach = AppUtils.replaceStr(attach, "A", "T ");
                        }
                    }
                    
                    Document doc = new Document();
                    doc.add(new Field("topicID", (String) vo.get("TOPICID"), Field.Store.YES, Field.Index.NO));
                    doc.add(new Field("replyID", (String) vo.get("REPLYID"), Field.Store.YES, Field.Index.NO));
                    doc.add(new Field("boardID", boardID, Field.Store.NO, Field.Index.UN_TOKENIZED));
                    doc.add(new Field("sectionID", sectionID, Field.Store.NO, Field.Index.UN_TOKENIZED));
                    doc.add(new Field("userID", userID.replace('.',' '), Field.Store.NO, Field.Index.TOKENIZED));
                    // Replies get an empty title, so a search on the title field only returns
                    // topics.
                    doc.add(new Field("title", "", Field.Store.NO, Field.Index.TOKENIZED));
                    doc.add(new Field("content", content.replace('.',' '), Field.Store.NO, Field.Index.TOKENIZED));
                    doc.add(new Field("scope", scope, Field.Store.NO, Field.Index.TOKENIZED));
                    doc.add(new Field("attach", attach, Field.Store.NO, Field.Index.TOKENIZED));
                    
                    writer.addDocument(doc);
                }
                pageNum++;
                if(list.size() < BUF_SIZE) {
                	break;
                }
                else {
                	System.gc();
                }
            }

            System.gc();
            // optimize merges all segments into one before the writer is closed.
            writer.optimize();
        }
        finally {
        	// Runs even when indexing fails, so the writer and directory are always closed.
        	if (writer != null) writer.close();
        	  if (directory != null) {
        	    directory.close();
              }
        }
    }

    /**
     * Each row of Section_SelectBoards gives a board id and a "cats" string such as
     * "3_Help,5_News", which becomes CatVO(3,"Help") and CatVO(5,"News").
     */
    public void getAllBoards() throws SQLException {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sqlAdpt.Section_SelectBoards);
            rs = pstmt.executeQuery();

            String catStr = null;
            String[] cats = null;
            String[] catInfo = null;
            ArrayList<CatVO> vos = null;
            CatVO vo = null;
            while (rs.next()) {
            	catStr = rs.getString("cats");
            	vos = null;
            	if(catStr != null) {
                    // Categories are stored as "id_name" entries separated by commas
                    cats = catStr.split(",");
                    if(cats != null && cats.length > 0) {
                    	vos = new ArrayList<CatVO>();
                    	vo = null;
                        for (int i = 0; i < cats.length; i++) {
                        	// Blank entries, such as the one after a trailing comma, are skipped.
                        	if(cats[i].trim().length() == 0) {
                        		continue;
                        	}
                        	
                        	// Each entry needs an underscore and a numeric id before it; without
                        	// either, substring or parseInt throws, and the whole load fails.
                        	int idx = cats[i].indexOf("_");
                        	vo = new CatVO();
                        	vo.catID = Integer.parseInt(cats[i].substring(0, idx));
                        	vo.catName = cats[i].substring(idx + 1);
                        	vos.add(vo);
                        }
                    }
            	}
            	// A board with a null cats column is stored with a null list, which indexTopics
            	// checks for before searching it.
            	boardCats.put(rs.getInt("boardID"), vos);
            }
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
                rs = null;
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                }
                pstmt = null;
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
                conn = null;
            }
        }
    }

    /**
     * Each call opens a new connection from the configured url, username and password; the caller
     * must close it.
     */
    protected Connection getConnection() throws SQLException {
        return DriverManager.getConnection(dbElement.getAttribute("url"),dbElement.getAttribute("username"),dbElement.getAttribute("password"));
    }

    /**
     * Parameters are bound by position starting at 1. The result is an empty list, never null,
     * when the query returns no rows, and the statement, result set and connection are closed
     * before returning.
     */
    protected ArrayList<HashMap> execSelectSql(String sql, ArrayList<Object> params) throws SQLException {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);

            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    pstmt.setObject(i + 1, params.get(i));
                }
            }
            rs = pstmt.executeQuery();

            ArrayList<HashMap> list = new ArrayList<HashMap>();

            // next() is called once here, because fetchRsToList expects the cursor to be on the
            // first row already.
            if (rs.next()) {
                fetchRsToList(rs, list);
            }

            return list;
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
                rs = null;
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                }
                pstmt = null;
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
                conn = null;
            }
        }
    }

    /**
     * Each row becomes a map from upper-cased column name to its value read as a string, so
     * callers use keys such as "TOPICID" whatever case the database reports; a SQL NULL is stored
     * as null.
     */
    protected void fetchRsToList(final ResultSet rs, final ArrayList<HashMap> list) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        HashMap map = null;
        // A do-while is used because the caller has already moved to the first row; a while loop
        // would skip that row.
        do {
            map = new HashMap();
            for (int jj = 0; jj < rsmd.getColumnCount(); jj++) {
                map.put(rsmd.getColumnName(jj + 1).toUpperCase(), rs.getString(jj + 1));
            }
            list.add(map);
        } while (rs.next());
    }

    /**
     * args[0] is the application path and args[1] the index name. "0" is printed only when
     * indexing completes; any failure prints its stack trace to standard output instead, so a
     * calling process can tell the two apart by reading output.
     */
    static public void main(String[] args) {
    	if(args.length < 2) {
    		System.out.print("Invalid parameters");
    		return;
    	}
    	
    	TopicIndexer indexer = new TopicIndexer();
        try {
            indexer.init(args[0],args[1]);
            indexer.indexTopics();
            System.out.print("0");
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }    
    
	/**
	 * One category of a board, parsed from an "id_name" entry in getAllBoards and matched against
	 * a topic's CATID.
	 */
	public static class CatVO {
		public int catID = 0;
        public String catName = null;
    }
}

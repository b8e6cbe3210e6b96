/*
 * Keeps one shared in-memory cache of forum data: sections with their boards, a board-by-id map,
 * user groups, a comma-delimited moderator list, prebuilt HTML list fragments for recent, hot,
 * rank and digest topics, hot categories and hot tags, and per-user post counters. Most getters
 * load lazily, calling the matching load method on the DAOs when the cached field is null. The
 * topic and category getters also rebuild when the requested item count differs from the count
 * last used. loadSpecTopics(type) refreshes the site-wide fragment and every section's fragment,
 * and clears the ones whose flag letter is not enabled. loadSections swaps in a new SectionCache
 * and then rebuilds the moderator list from it.
 */
package com.alvero.ejforum.common;

import com.alvero.common.util.MyLogger;
import com.alvero.ejforum.data.BoardDAO;
import com.alvero.ejforum.data.GroupDAO;
import com.alvero.ejforum.data.SectionDAO;
import com.alvero.ejforum.data.StatDAO;
import com.alvero.ejforum.data.TagDAO;
import com.alvero.ejforum.data.TopicDAO;
import com.alvero.ejforum.util.AppUtils;
import com.alvero.ejforum.util.PageUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheManager {
	private static Logger logger = MyLogger.getLogger(CacheManager.class.getName());
	/**
	 * Created on first use by getInstance, under the class lock.
	 */
	private static CacheManager instance = null;

	/**
	 * Holds the section list and the board map as one object, so loadSections can replace both in
	 * a single write and a reader never pairs new sections with an old map.
	 */
	private volatile SectionCache sectionCache;
	/**
	 * Stays null until loadGroups gets a non-empty list, so getGroups can return null.
	 */
	private volatile ArrayList<GroupDAO.GroupVO> groups;
	/**
	 * Comma-delimited names with a comma at both ends, such as ",m1,m2,", so a whole name can be
	 * found by searching for "," + name + ",".
	 */
	private volatile String moderators;
	
	/**
	 * Site-wide HTML fragments; null means not built yet, disabled by loadSpecTopics, or the last
	 * build found nothing.
	 */
	private volatile String recentTopics;
	private volatile String hotTopics;
	private volatile String rankTopics;
	private volatile String digestTopics;
	private volatile String hotCats;
	/**
	 * Five strings placed around section, board and category names in hot-category links; the
	 * defaults give "Section_Board_Cat" site-wide and "Board_Cat" inside a section.
	 */
	private volatile String[] hotCatSeps;
	/**
	 * Set whenever hot-category fragments are rebuilt through loadSpecTopics(type), and consumed
	 * once by isNewHotCats.
	 */
	private volatile boolean newHotCats;
	private volatile String hotTags;
	/**
	 * Item counts last used to build each fragment; a getter called with another count rebuilds
	 * first. One section count of each kind is shared by all sections.
	 */
	private volatile int recentCountGlobal;
	private volatile int hotCountGlobal;
	private volatile int rankCountGlobal;
	private volatile int digestCountGlobal;
	private volatile int catCountGlobal;
	private volatile int recentCountSection;
	private volatile int hotCountSection;
	private volatile int rankCountSection;
	private volatile int digestCountSection;
	private volatile int catCountSection;
	
	/**
	 * Post counter per user name; the Hashtable's synchronized methods keep each merge atomic.
	 */
	private Hashtable<String, Integer> userPosts;

	private CacheManager() {
		sectionCache = new SectionCache();
		groups = null;
		moderators = null;
		
		recentTopics = null;
		hotTopics = null;
		rankTopics = null;
		digestTopics = null;
		hotCats = null;
		hotCatSeps = new String[] {"", "_", "", "_", ""};
		// Starts true, so the first isNewHotCats call reports true.
		newHotCats = true;
		hotTags = null;
		recentCountGlobal = 10;
		hotCountGlobal = 10;
		rankCountGlobal = 10;
		digestCountGlobal = 10;
		catCountGlobal = 10;
		recentCountSection = 10;
		hotCountSection = 10;
		rankCountSection = 10;
		digestCountSection = 10;
		catCountSection = 10;
		
		userPosts = new Hashtable<String, Integer>();
	}

	/**
	 * Synchronized so that racing first calls still construct only one instance.
	 */
	public static synchronized CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager();
		}
		return instance;
	}

	public ArrayList<GroupDAO.GroupVO> getGroups() {
		if (groups == null) {
			loadGroups();
		}
		return groups;
	}

	public GroupDAO.GroupVO getGroup(char group) {
		GroupDAO.GroupVO vo = null;

		if (groups == null) {
			loadGroups();
		}
		GroupDAO.GroupVO item = null;
		for (int i = 0; groups != null && i < groups.size(); i++) {
			item = groups.get(i);
			if (item.groupID == group) {
				vo = item;
				break;
			}
		}
		return vo;
	}

	/**
	 * Returns the first group whose type is not 'S' and whose range holds the credits, with the
	 * lower bound inclusive and the upper bound exclusive. For example, 100 credits does not match
	 * a 50..100 group but does match 100..200. Returns null when no group matches.
	 */
	public GroupDAO.GroupVO getGroup(int credits) {
		GroupDAO.GroupVO vo = null;

		if (groups == null) {
			loadGroups();
		}
		GroupDAO.GroupVO item = null;
		for (int i = 0; groups != null && i < groups.size(); i++) {
			item = groups.get(i);
			if (item.groupType != 'S' && (credits >= item.minCredits)
					&& (credits < item.maxCredits)) {
				vo = item;
				break;
			}
		}
		return vo;
	}
	
	public String getModerators() {
		if(moderators == null) loadModerators();
		
		return moderators;
	}

	/**
	 * Uses double-checked locking: the first test avoids the lock on the common path, and the test
	 * inside the lock makes sure only one thread rebuilds. Asking for 10 and then 20 rebuilds
	 * once. Because the section count is shared, sections asked for different counts in turn
	 * rebuild each time.
	 */
	public String getRecentTopics(SectionDAO.SectionVO section, int count) {
		if(section!=null) {
			if(section.recent_topics == null || count != recentCountSection) {
				synchronized(this) {
					if(section.recent_topics == null || count != recentCountSection) {
						// Stored before loading, because loadSpecTopics reads this field to size
						// its query.
						recentCountSection = count;
						loadSpecTopics("recent", section);
					}
				}
			}
			// Null can remain when loading failed or the query returned no result, so callers get
			// "" rather than null.
			if(section.recent_topics==null) return "";
			return section.recent_topics;
		} else {
			if(recentTopics == null || count != recentCountGlobal) {
				synchronized(this) {
					if(recentTopics == null || count != recentCountGlobal) {
						recentCountGlobal = count;
						this.loadSpecTopics("recent", null);
					}
				}
			}
			
			if(recentTopics == null) return "";
			return recentTopics;
		}
	}

	/**
	 * Same lazy rebuild as getRecentTopics, for the "hot" list.
	 */
	public String getHotTopics(SectionDAO.SectionVO section, int count) {
		if(section != null) {
			if(section.hot_topics == null || count != hotCountSection) {
				synchronized(this) {
					if(section.hot_topics == null || count != hotCountSection) {
						hotCountSection = count;
						loadSpecTopics("hot", section);
					}
				}
			}
			if(section.hot_topics==null) return "";
			return section.hot_topics;
		} else {
			if(hotTopics==null || count != hotCountGlobal) {
				synchronized(this) {
					if(hotTopics==null || count != hotCountGlobal) {
						hotCountGlobal = count;
						this.loadSpecTopics("hot", null);
					}
				}
			}
			
			if(hotTopics==null) return "";
			return hotTopics;
		}
	}

	/**
	 * Same lazy rebuild as getRecentTopics, for the "rank" list.
	 */
	public String getRankTopics(SectionDAO.SectionVO section, int count) {
		if(section != null) {
			if(section.rank_topics == null || count != rankCountSection) {
				synchronized(this) {
					if(section.rank_topics == null || count != rankCountSection) {
						rankCountSection = count;
						loadSpecTopics("rank", section);
					}
				}
			}
			if(section.rank_topics==null) return "";
			return section.rank_topics;
		}
		else {
			if(rankTopics==null || count != rankCountGlobal) {
				synchronized(this) {
					if(rankTopics==null || count != rankCountGlobal) {
						rankCountGlobal = count;
						this.loadSpecTopics("rank", null);
					}
				}
			}
			
			if(rankTopics==null) return "";
			return rankTopics;
		}
	}

	/**
	 * Same lazy rebuild as getRecentTopics, for the "digest" list.
	 */
	public String getDigestTopics(SectionDAO.SectionVO section, int count) {
		if(section != null) {
			if(section.digest_topics == null || count != digestCountSection) {
				synchronized(this) {
					if(section.digest_topics == null || count != digestCountSection) {
						digestCountSection = count;
						loadSpecTopics("digest", section);
					}
				}
			}
			if(section.digest_topics==null) return "";
			return section.digest_topics;
		}
		else {
			if(digestTopics==null || count != digestCountGlobal) {
				synchronized(this) {
					if(digestTopics==null || count != digestCountGlobal) {
						digestCountGlobal = count;
						this.loadSpecTopics("digest", null);
					}
				}
			}
			
			if(digestTopics==null) return "";
			return digestTopics;
		}
	}

	/**
	 * Same pattern as getRecentTopics, using type "cat". The builder writes only when rows come
	 * back, so an empty result keeps null and yields "".
	 */
	public String getHotCats(SectionDAO.SectionVO section, int count) {
		if(section != null) {
			if(section.hot_cats == null || count != catCountSection) {
				synchronized(this) {
					if(section.hot_cats == null || count != catCountSection) {
						catCountSection = count;
						loadSpecTopics("cat", section);
					}
				}
			}
			if(section.hot_cats==null) return "";
			return section.hot_cats;
		}
		else {
			if(hotCats==null || count != catCountGlobal) {
				synchronized(this) {
					if(hotCats==null || count != catCountGlobal) {
						catCountGlobal = count;
						this.loadSpecTopics("cat", null);
					}
				}
			}
			
			if(hotCats==null) return "";
			return hotCats;
		}
	}

	/**
	 * Ignores null or arrays with fewer than five entries, since the builder reads indexes 0 to 4.
	 * The array is kept by reference and takes effect only at the next rebuild.
	 */
	public void setHotCatSeps(String[] seps) {
		if(seps!=null && seps.length>=5) {
			this.hotCatSeps = seps;
		}
	}

	/**
	 * Tests and clears the flag under the lock, so only one caller sees true after each rebuild.
	 */
	public synchronized boolean isNewHotCats() {
		boolean ret = newHotCats;
		if(ret) {
			newHotCats = false;
		}
		return ret;
	}

	/**
	 * Double-checked like the topic getters, but without a count: tags are built once and kept
	 * until loadHotTags runs again.
	 */
	public String getHotTags() {
		if(hotTags == null) {
			synchronized(this) {
				if(hotTags == null) {
					loadHotTags(true);
				}
			}
		}
		
		if(hotTags==null) return "";
		return hotTags;
	}
	
	/**
	 * Collects every moderator name from each section and each of its boards, without duplicates.
	 * For example, section "a,b" and board "b,c" give ",a,b,c,". Names are kept exactly as split,
	 * with no trimming.
	 */
	public void loadModerators() {
		StringBuilder sb = new StringBuilder(",");
		
		if (sectionCache.sections == null) {
			loadSections();
		}
		
		SectionDAO.SectionVO section = null;
		BoardDAO.BoardVO board = null;
		for(int i=0;i<sectionCache.sections.size();i++) {
			section = sectionCache.sections.get(i);
			if(section.moderator != null) {
				String[] ms = section.moderator.split(",");
				for (int k = 0; k < ms.length; k++) {
					// Searching for ",name," rather than the bare name stops a name that is only
					// part of another, such as "b" inside "ab", from being mistaken for a
					// duplicate.
					if(sb.indexOf("," + ms[k] + ",")<0) {
						sb.append(ms[k]).append(',');
					}
				}
			}
			
			for(int k=0;k<section.boardList.size();k++) {
				board = section.boardList.get(k);
				if(board.moderator != null) {
					String[] ms = board.moderator.split(",");
					for (int j = 0; j < ms.length; j++) {
						if(sb.indexOf("," + ms[j] + ",")<0) {
							sb.append(ms[j]).append(',');
						}
					}
				}
			}
		}
		
		// The finished string is published in one write, so readers never see a partial list.
		moderators = sb.toString();
	}

	/**
	 * Returns the cached list itself, so changes made by a caller change the cache.
	 */
	public ArrayList<SectionDAO.SectionVO> getSections() {
		if (sectionCache.sections == null) {
			loadSections();
		}
		return sectionCache.sections;
	}

	/**
	 * Linear search by id; returns null when no section matches.
	 */
	public SectionDAO.SectionVO getSection(int id) {
		SectionDAO.SectionVO section = null;
		if (sectionCache.sections == null) {
			loadSections();
		}
		
		SectionDAO.SectionVO item = null;
		for (int i = 0; i < sectionCache.sections.size(); i++) {
			item = sectionCache.sections.get(i);
			if (item.sectionID == id) {
				section = item;
				break;
			}
		}
		return section;
	}

	/**
	 * Removes the first section with this id from the list and drops each of its boards from the
	 * id map, so getBoard stops finding them.
	 */
	public void deleteSection(int id) {
		if (sectionCache.sections == null) {
			loadSections();
		}
		
		SectionDAO.SectionVO section = null;
		for (int i = 0; i < sectionCache.sections.size(); i++) {
			section = sectionCache.sections.get(i);
			if (section.sectionID == id) {
				sectionCache.sections.remove(i);
				if (section.boardList != null) {
					for (int j = 0; j < section.boardList.size(); j++) {
						sectionCache.boardsById
								.remove(section.boardList.get(j).boardID);
					}
				}
				break;
			}
		}
	}

	/**
	 * Map lookup with the id autoboxed; returns null for an unknown board.
	 */
	public BoardDAO.BoardVO getBoard(int id) {
		if (sectionCache.boardsById == null) {
			loadSections();
		}
		return sectionCache.boardsById.get(id);
	}

	/**
	 * Does nothing when sections were never loaded; otherwise sets the today-post counter of every
	 * cached board to zero in place.
	 */
	public void resetBoardTodayPosts() {
		SectionDAO.SectionVO section = null;
		BoardDAO.BoardVO board = null;
		if (sectionCache.sections == null) {
			return;
		}
		for (int i = 0; i < sectionCache.sections.size(); i++) {
			section = sectionCache.sections.get(i);
			if (section == null || section.boardList == null) {
				continue;
			}
			for (int k = 0; k < section.boardList.size(); k++) {
				board = section.boardList.get(k);
				board.todayPosts = 0;
			}
		}
	}

	/**
	 * Sets listTopics to zero on each board, on its uncategorized entry and on each of its
	 * categories.
	 */
	public void resetBoardListTopics() {
		SectionDAO.SectionVO section = null;
		BoardDAO.BoardVO board = null;
		if (sectionCache.sections == null) {
			return;
		}
		for (int i = 0; i < sectionCache.sections.size(); i++) {
			section = sectionCache.sections.get(i);
			if (section == null || section.boardList == null) {
				continue;
			}
			for (int k = 0; k < section.boardList.size(); k++) {
				board = section.boardList.get(k);

				board.listTopics = 0;
				board.unCat.listTopics = 0;
				
				if (board.catList != null) {
					for (int j = 0; j < board.catList.size(); j++) {
						board.catList.get(j).listTopics = 0;
					}
				}
			}
		}
	}

	/**
	 * Sets the cached topicList of each board, of its uncategorized entry and of each category to
	 * null.
	 */
	public void resetBoardTopicList() {
		SectionDAO.SectionVO section = null;
		BoardDAO.BoardVO board = null;
		if (sectionCache.sections == null) {
			return;
		}
		for (int i = 0; i < sectionCache.sections.size(); i++) {
			section = sectionCache.sections.get(i);
			if (section == null || section.boardList == null) {
				continue;
			}
			for (int k = 0; k < section.boardList.size(); k++) {
				board = section.boardList.get(k);
				board.topicList = null;
				board.unCat.topicList = null;
				
				if (board.catList != null) {
					for (int j = 0; j < board.catList.size(); j++) {
						board.catList.get(j).topicList = null;
					}
				}
			}
		}
	}
	
	/**
	 * Removes the board from its section's list and from the id map, so the two stay consistent.
	 */
	public void deleteBoard(int sectionID, int boardID) {
		BoardDAO.BoardVO board = null;
		SectionDAO.SectionVO section = getSection(sectionID);
		for (int i = 0; i < section.boardList.size(); i++) {
			board = section.boardList.get(i);
			if (board.boardID == boardID) {
				section.boardList.remove(i);
				sectionCache.boardsById.remove(boardID);
				break;
			}
		}
	}
	
	/**
	 * Maps the type to a flag letter: "recent" gives 'N', and any other type gives its first
	 * letter in upper case, so hot gives 'H', rank 'R', digest 'D' and cat 'C'. If the forum's
	 * setting holds the letter, the site-wide fragment is rebuilt; otherwise it is cleared. Each
	 * section is then handled the same way through its own showHotlinks. For example, "NH"
	 * rebuilds recent and hot and clears rank. Returns true even when a rebuild fails.
	 */
	public boolean loadSpecTopics(String type) {
		char mark = 'N'; //recent
		if(!type.equals("recent")) {
			mark = type.toUpperCase().charAt(0);
		}
		if(ForumSetting.getInstance().getShowHotlinks().indexOf(mark) >= 0) {
			this.loadSpecTopics(type, null);
			if(type.equals("cat")) {
				// Flags the rebuild so the next isNewHotCats call reports it.
				this.newHotCats = true;
			}
		} else {
			if(type.equals("recent")) {
				this.recentTopics = null;
			} else if(type.equals("hot")) {
				this.hotTopics = null;
			} else if(type.equals("rank")) {
				this.rankTopics = null;
			} else if(type.equals("digest")) {
				this.digestTopics = null;
			} else if(type.equals("cat")) {
				this.hotCats = null;
			}
		}
		
		// May load sections first, so every section can be refreshed.
		ArrayList<SectionDAO.SectionVO> sections = this.getSections();
		
		SectionDAO.SectionVO section = null;
		for(int i=0; i<sections.size(); i++) {
			section = sections.get(i);
			mark = 'N'; //recent
			if(!type.equals("recent")) {
				mark = type.toUpperCase().charAt(0);
			}
			if(section.showHotlinks != null && section.showHotlinks.indexOf(mark) >= 0) {				
				loadSpecTopics(type, section);
				if(type.equals("cat")) {
					this.newHotCats = true;
				}
			} else {				
				if(type.equals("recent")) {
					section.recent_topics = null;
				} else if(type.equals("hot")) {
					section.hot_topics = null;
				} else if(type.equals("rank")) {
					section.rank_topics = null;
				} else if(type.equals("digest")) {
					section.digest_topics = null;
				} else if(type.equals("cat")) {
					section.hot_cats = null;
				}
			}
		}

		logger.log(Level.INFO, "Succeeded to load " + type + " links to cache!");
		return true;
	}
	
	/**
	 * Builds one fragment. A null section means the site-wide list, which uses the Global count
	 * and passes section id 0 to the DAO. On any exception it logs, notifies the admin and returns
	 * false, keeping the previous fragment.
	 */
	public boolean loadSpecTopics(String type, SectionDAO.SectionVO section) {
		try {
			if(type.equals("cat")) {
				HashMap<String, String> item = null;
				ArrayList<HashMap<String, String>> cats = null;
				if(section == null) {
					cats = StatDAO.getInstance().getHotCatsInfo(catCountGlobal, 0);
				} else {
					cats =  StatDAO.getInstance().getHotCatsInfo(catCountSection, section.sectionID);
				}
				if(cats!=null && cats.size()>0) {
					SectionDAO.SectionVO secitem = null;
					BoardDAO.BoardVO boardvo = null;
					BoardDAO.CatVO catvo = null;
					int boardid = 0;
					int catid = 0;
					
					StringBuilder sb = new StringBuilder();
					sb.append("<UL class='items'>");
					for (int m = 0; m < cats.size(); m++) {
						item = cats.get(m);
						// parseInt throws on a missing or non-numeric value; the catch below then
						// fails the whole rebuild and keeps the old fragment.
						boardid = Integer.parseInt(item.get("BOARDID"));
						catid = Integer.parseInt(item.get("CATID"));
						boardvo = getBoard(boardid);
						// Skips categories whose board is not in the cache.
						if(boardvo==null) continue;
						
						secitem = getSection(boardvo.sectionID);
						// Categories the board no longer has are skipped.
						catvo = boardvo.getCatVO(catid);
						if (catvo != null) { 
                            sb
                                    .append("<LI class=\"item\">\n");
                            sb
                                    .append("<A href=\"./forum-");
                            sb.append(boardid).append(".html")
                                    .append("?cid=").append(catid)
                                    .append("\" target=_blank>");
							// The section name is written only in the site-wide list, since a
							// section's own list is already inside that section.
							if(section==null) {
							    sb.append(hotCatSeps[0])
    							  .append(secitem.sectionName)
    							  .append(hotCatSeps[1]);
							}
                            sb.append(boardvo.plainName)
                                    .append(hotCatSeps[2])
                                    .append(hotCatSeps[3])
                                    .append(catvo.catName)
                                    .append(hotCatSeps[4])
                                    .append("</A></LI>\n");
						}
					}
					sb.append("</UL>");
					
					// Reached only when the query returned rows, so an empty result keeps the
					// previous fragment.
					if(section==null) {
						this.hotCats = sb.toString();
					} else {
						section.hot_cats = sb.toString();
					}
				}
			} else {
				int count = 10;
				if(type.equals("recent")) {
					// Picks the site-wide or the section count for this type; the getters set the
					// field before they call this.
					count = (section==null)? this.recentCountGlobal : this.recentCountSection;
				} else if(type.equals("hot")) {
					count = (section==null)? this.hotCountGlobal : this.hotCountSection;
				} else if(type.equals("rank")) {
					count = (section==null)? this.rankCountGlobal : this.rankCountSection;
				} else if(type.equals("digest")) {
					count = (section==null)? this.digestCountGlobal : this.digestCountSection;
				}
				
				Object[] objs = null;
				
				if(section!=null) {
					objs = TopicDAO.getInstance().getSpecTopics(section.sectionID, type, null, 1, count, true);
				} else {
					objs = TopicDAO.getInstance().getSpecTopics(0, type, null, 1, count, true);
				}
				
				// Index 1 holds the topic list. A null result keeps the old fragment and still
				// reports success, while an empty list produces an empty <UL>.
				if(objs==null || objs[1]==null) return true;
				
				@SuppressWarnings("unchecked")
				ArrayList<TopicDAO.TopicInfo> topics = (ArrayList<TopicDAO.TopicInfo>)objs[1];
				
				TopicDAO.TopicInfo tp = null;
				StringBuilder sb = new StringBuilder();
				sb.append("<UL class='items'>");
				for (int i = 0; i < topics.size(); i++) {
					tp = topics.get(i);
                    sb
                            .append("<LI class=\"item\">\n");
                    sb
                            .append("<A href=\"./topic-");
                    // The title is HTML-escaped because it is placed inside the link text.
                    sb.append(tp.topicID).append(".html").append("\" target=_blank>").append(escapeHtml(tp.title))
                            .append("</A></LI>\n");
				}
				sb.append("</UL>");
				
				if(section!=null) {
					if(type.equals("recent")) {
						section.recent_topics = sb.toString();
					} else if(type.equals("hot")) {
						section.hot_topics = sb.toString();
					} else if(type.equals("rank")) {
						section.rank_topics = sb.toString();
					} else if(type.equals("digest")) {
						section.digest_topics = sb.toString();
					}
				} else {
					if(type.equals("recent")) {
						recentTopics = sb.toString();
					} else if(type.equals("hot")) {
						hotTopics = sb.toString();
					} else if(type.equals("rank")) {
						rankTopics = sb.toString();
					} else if(type.equals("digest")) {
						digestTopics = sb.toString();
					}
				}
		
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			AppUtils.sendMsg2Admin("Failed to load " + type + " topics to cache!");
			return false;
		}
		return true;
	}
	
	/**
	 * Builds one search link per hot tag. The tag name is URL-encoded with PageUtils.charset for
	 * the query and HTML-escaped for the text, followed by its record count. isLog is passed to
	 * the DAO and also controls the success log. A null or empty result keeps the previous
	 * hotTags. An unsupported charset makes URLEncoder throw, which is caught and returns false.
	 */
	public boolean loadHotTags(boolean isLog) {	
		try {		
			ArrayList<TagDAO.TagInfo> tags = TagDAO.getInstance().getHotTags(isLog);

			TagDAO.TagInfo item = null;
			if(tags!=null && tags.size()>0) {
				StringBuilder sb = new StringBuilder();
				
				for(int i=0; i<tags.size(); i++) {
					item = tags.get(i);
					
					sb.append("<A href=\"./search_result.jsp?searchfield=content&keys=");
					sb.append(URLEncoder.encode(item.tagname, PageUtils.charset)).append("\" target=_blank>");
					sb.append(escapeHtml(item.tagname)).append("&nbsp;<EM>(");
					sb.append(item.recordCount).append(")</EM></A>&nbsp;&nbsp;\n");
				}
				
				hotTags = sb.toString();
			}
			
			if(isLog) {
				logger.log(Level.INFO, "Succeeded to load hot tags to cache!");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			AppUtils.sendMsg2Admin("Failed to load hot tags to cache!");
			return false;
		}
		return true;
	}

	/**
	 * Indexes every board of every section by id, then installs both in one new SectionCache. An
	 * empty or null result leaves the old cache but still logs success and returns true.
	 */
	public boolean loadSections() {
		try {
			ArrayList<SectionDAO.SectionVO> tmpSections = SectionDAO.getInstance()
					.getAllSections();
			if (tmpSections != null && tmpSections.size() > 0) {
				HashMap<Integer, BoardDAO.BoardVO> boardsById = new HashMap<Integer, BoardDAO.BoardVO>();

				BoardDAO.BoardVO board = null;
				SectionDAO.SectionVO section = null;
				for (int i = 0; i < tmpSections.size(); i++) {
					section = tmpSections.get(i);
					for (int j = 0; j < section.boardList.size(); j++) {
						board = section.boardList.get(j);
						boardsById.put(board.boardID, board);
					}
				}
				
				// A fresh object is filled before being published, so readers see either the old
				// pair or the new pair.
				SectionCache cache = new SectionCache();
				cache.boardsById = boardsById;
				cache.sections = tmpSections;
				
				sectionCache = cache;

				// Moderators come from section and board data, so they are rebuilt after each
				// swap.
				this.loadModerators();
			}

			logger.log(Level.INFO, "Succeeded to load sections to cache!");
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			AppUtils.sendMsg2Admin("Failed to load sections to cache!");
			return false;
		}
		return true;
	}

	/**
	 * Replaces the groups only when the DAO returns a non-empty list; otherwise the old list
	 * stays.
	 */
	public boolean loadGroups() {
		try {
			ArrayList<GroupDAO.GroupVO> tmpGroups = GroupDAO.getInstance()
					.getAllGroups();
			if (tmpGroups != null && tmpGroups.size() > 0) {
				groups = tmpGroups;
			}

			logger.log(Level.INFO, "Succeeded to load groups to cache!");
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			AppUtils.sendMsg2Admin("Failed to load groups to cache!");
			return false;
		}
		return true;
	}
	
	public void increaseUserPosts(String uidname) {
		// Adds 1, or inserts 1 on a user's first post. Hashtable rejects null keys, so a null name
		// throws NullPointerException.
		userPosts.merge(uidname, 1, Integer::sum);
	}
	
	public void clearUserPosts() {
		userPosts.clear();
	}
	
	/**
	 * Returns 0 for a user with no recorded posts.
	 */
	public int getUserPosts(String uidname) {
		Integer count = userPosts.get(uidname);
		if(count==null) return 0;
		return count;
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, so a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;. Null is returned as null. The extra 16 in the capacity leaves room for
	 * entities.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Pairs the section list with its board map so that loadSections replaces both together.
	 */
	private final class SectionCache {
		private volatile ArrayList<SectionDAO.SectionVO> sections;
		private volatile HashMap<Integer, BoardDAO.BoardVO> boardsById;

		SectionCache() {
			boardsById = null;
			sections = null;
		}
	}
	
}

package com.alvero.ejforum.data;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Forum statistics.
 */
public class StatDAO extends EntityDAO {
	private static StatDAO instance = null;

	private StatDAO() {
	}

	public static synchronized StatDAO getInstance() {
		if (instance == null) {
			instance = new StatDAO();
		}
		return instance;
	}

	/**
	 * The categories with the most topics, busiest first, in one section or in all for 0; rows
	 * with BOARDID, CATID and TOPICS.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<HashMap<String, String>> getHotCatsInfo(int count, int sectionID) throws SQLException {
		StringBuilder sql = new StringBuilder(adapter.Stat_GetHotCats);
		ArrayList<Object> params = new ArrayList<Object>();
		if (sectionID > 0) {
			sql.append(" and sectionID = ?");
			params.add(sectionID);
		}
		sql.append(" group by boardID, catID order by topics DESC");
		return (ArrayList) execSelectSql(adapter.getPageQuerySql(sql, 1, count, count), params);
	}

	/**
	 * Counts a visit of a feed: "new", "hot" or a board ID.
	 */
	public void increaseFeedVisits(String feedID) throws SQLException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(feedID);
		if (execUpdateSql(adapter.Stat_IncFeedVisits, params) == 0)
			execUpdateSql(adapter.Stat_InsertFeed, params);
	}
}

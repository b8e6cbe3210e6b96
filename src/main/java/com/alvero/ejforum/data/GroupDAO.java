/*
 * Reads every row of the group table into GroupVO objects through EntityDAO's map-based select,
 * which opens and closes its own connection. Values arrive as strings keyed by upper-cased column
 * names. The ID and type letters are therefore taken as the first character, and the credit bounds
 * are parsed as integers.
 */
package com.alvero.ejforum.data;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data access for user groups.
 */
public class GroupDAO extends EntityDAO {
	private static GroupDAO instance = null;

	private GroupDAO() {
	}

	public static synchronized GroupDAO getInstance() {
		if (instance == null) {
			instance = new GroupDAO();
		}
		return instance;
	}

	public ArrayList<GroupVO> getAllGroups() throws SQLException {
		ArrayList<GroupVO> groups = new ArrayList<GroupVO>();
		ArrayList<HashMap> rows = execSelectSql(adapter.Group_SelectAll, null);
		for (int i = 0; i < rows.size(); i++) {
			HashMap row = rows.get(i);
			GroupVO group = new GroupVO();
			// A null or empty GROUPID or GROUPTYPE, or a non-numeric MINCREDITS or MAXCREDITS,
			// makes this loop throw and no list is returned.
			group.groupID = ((String) row.get("GROUPID")).charAt(0);
			group.groupName = (String) row.get("GROUPNAME");
			group.groupType = ((String) row.get("GROUPTYPE")).charAt(0);
			group.minCredits = Integer.parseInt((String) row.get("MINCREDITS"));
			group.maxCredits = Integer.parseInt((String) row.get("MAXCREDITS"));
			group.rights = (String) row.get("RIGHTS");
			groups.add(group);
		}
		return groups;
	}

	/**
	 * A group; type 'S' marks the system groups, the others are chosen by credits.
	 */
	public static class GroupVO {
		/**
		 * Field defaults only matter for a GroupVO built by hand, since getAllGroups sets every
		 * field.
		 */
		public char groupID = 'G';
		public String groupName = null;
		public char groupType = 'M';
		public int minCredits = 0;
		public int maxCredits = 0;
		// The permission letters of IConstants
		public String rights = "";
	}
}

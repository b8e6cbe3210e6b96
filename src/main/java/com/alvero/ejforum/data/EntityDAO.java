package com.alvero.ejforum.data;

import com.alvero.ejforum.common.AppContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Base of the DAOs: the SQL dialect and the connections named by the database element of
 * config.xml, and the statement helpers.
 */
public class EntityDAO {
	private static SqlAdapter sharedAdapter = null;
	private static DBManager sharedManager = null;

	protected SqlAdapter adapter;
	protected String adapterName;
	protected DBManager dbManager;

	protected EntityDAO() {
		synchronized (EntityDAO.class) {
			if (sharedAdapter == null) {
				try {
					Element dbElement = AppContext.getInstance().getDatabaseConfig();
					// The sqlAdapter attribute is a class name inside this package, as in TopicIndexer.
					SqlAdapter newAdapter = (SqlAdapter) Class.forName("com.alvero.ejforum.data."
							+ dbElement.getAttribute("sqlAdapter")).getDeclaredConstructor().newInstance();
					newAdapter.init();
					sharedManager = new DBManager(dbElement);
					sharedAdapter = newAdapter;
				} catch (Exception e) {
					throw new IllegalStateException("Cannot set up the database of config.xml", e);
				}
			}
			adapter = sharedAdapter;
			dbManager = sharedManager;
			adapterName = adapter.getClass().getName();
		}
	}

	public int execUpdateSql(String sql, ArrayList<Object> params) throws SQLException {
		Connection conn = dbManager.getConnection();
		try {
			return execUpdateSql(sql, params, conn);
		} finally {
			dbManager.closeConnection(conn);
		}
	}

	/**
	 * Returns the number of rows changed.
	 */
	public int execUpdateSql(String sql, ArrayList<Object> params, Connection conn) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {
			setParams(pstmt, params);
			return pstmt.executeUpdate();
		} finally {
			dbManager.closePStatement(pstmt);
		}
	}

	public ArrayList<HashMap> execSelectSql(String sql, ArrayList<Object> params) throws SQLException {
		Connection conn = dbManager.getConnection();
		try {
			return execSelectSql(sql, params, conn);
		} finally {
			dbManager.closeConnection(conn);
		}
	}

	/**
	 * Each row is a map of upper-cased column name to string value, SQL NULL as null.
	 */
	public ArrayList<HashMap> execSelectSql(String sql, ArrayList<Object> params, Connection conn)
			throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sql);
		ResultSet rs = null;
		try {
			setParams(pstmt, params);
			rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			ArrayList<HashMap> list = new ArrayList<HashMap>();
			while (rs.next()) {
				HashMap<String, String> map = new HashMap<String, String>();
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					map.put(rsmd.getColumnLabel(i).toUpperCase(), rs.getString(i));
				}
				list.add(map);
			}
			return list;
		} finally {
			dbManager.closeResultSet(rs);
			dbManager.closePStatement(pstmt);
		}
	}

	/**
	 * The number in the first column of the first row, 0 when there is no row.
	 */
	public int execSelectCountSql(String sql, ArrayList<Object> params, Connection conn) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sql);
		ResultSet rs = null;
		try {
			setParams(pstmt, params);
			rs = pstmt.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		} finally {
			dbManager.closeResultSet(rs);
			dbManager.closePStatement(pstmt);
		}
	}

	private static void setParams(PreparedStatement pstmt, ArrayList<Object> params) throws SQLException {
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				pstmt.setObject(i + 1, params.get(i));
			}
		}
	}
}

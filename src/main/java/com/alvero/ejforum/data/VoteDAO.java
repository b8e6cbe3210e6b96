/*
 * Stores a poll's options as rows per topic, numbered from 1 in line order. addVote inserts the
 * cleaned lines and updateVote rewrites them in place. getVote reads them back with their counts
 * and a total. splitOptions turns the raw text into trimmed, non-blank lines for both writers.
 */
package com.alvero.ejforum.data;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * The polls of vote topics: one option a line of the voteoptions form value.
 */
public class VoteDAO extends EntityDAO {
	private static VoteDAO instance = null;

	private VoteDAO() {
	}

	public static synchronized VoteDAO getInstance() {
		if (instance == null) {
			instance = new VoteDAO();
		}
		return instance;
	}

	public void addVote(HttpServletRequest req, int topicID, String options, Connection conn) throws SQLException {
		String[] lines = splitOptions(options);
		ArrayList<Object> params = new ArrayList<Object>();
		for (int i = 0; i < lines.length; i++) {
			params.clear();
			params.add(topicID);
			params.add(i + 1);
			params.add(lines[i]);
			execUpdateSql(adapter.Vote_Insert, params, conn);
		}
	}

	/**
	 * The options take the new texts in their order and keep their votes; added lines become new
	 * options and options past the last line are removed.
	 */
	public void updateVote(HttpServletRequest req, String topicID, String options, Connection conn)
			throws SQLException {
		String[] lines = splitOptions(options);
		ArrayList<Object> params = new ArrayList<Object>();
		for (int i = 0; i < lines.length; i++) {
			params.clear();
			params.add(lines[i]);
			params.add(topicID);
			params.add(i + 1);
			// An option number with no row yet is inserted instead. For example, a 3-option poll
			// edited to 5 lines updates options 1 to 3 and inserts 4 and 5.
			if (execUpdateSql(adapter.Vote_Update, params, conn) == 0) {
				params.clear();
				params.add(topicID);
				params.add(i + 1);
				params.add(lines[i]);
				execUpdateSql(adapter.Vote_Insert, params, conn);
			}
		}
		// The new line count is passed on, so a poll of 5 options edited to 3 lines sends 3, and
		// text with no usable lines sends 0.
		params.clear();
		params.add(topicID);
		params.add(lines.length);
		execUpdateSql(adapter.Vote_DeleteFrom, params, conn);
	}

	public PollVO getVote(int topicID, HttpServletRequest req, UserDAO.UserInfo user, Connection conn)
			throws SQLException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(topicID);
		ArrayList<HashMap> rows = execSelectSql(adapter.Vote_GetList, params, conn);
		PollVO poll = new PollVO();
		poll.topicID = topicID;
		poll.options = new String[rows.size()];
		poll.votes = new int[rows.size()];
		// Options keep the order of the Vote_GetList rows, and their votes are parsed from
		// strings. For a topic with no rows the arrays are empty and totalVotes stays 0.
		for (int i = 0; i < rows.size(); i++) {
			poll.options[i] = (String) rows.get(i).get("OPTIONTEXT");
			poll.votes[i] = Integer.parseInt((String) rows.get(i).get("VOTES"));
			poll.totalVotes += poll.votes[i];
		}
		return poll;
	}

	private static String[] splitOptions(String options) {
		ArrayList<String> lines = new ArrayList<String>();
		// Carriage returns are removed first, so CRLF text splits like plain newlines. Blank lines
		// are then dropped, so "a\r\n\r\nb" gives two options, numbered 1 and 2.
		String[] parts = options.replace("\r", "").split("\n");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().length() > 0)
				lines.add(parts[i].trim());
		}
		return lines.toArray(new String[lines.size()]);
	}

	public static class PollVO {
		public int topicID = 0;
		public String[] options = null;
		public int[] votes = null;
		public int totalVotes = 0;
	}
}

/*
 * Checks the SQL Server dialect through its SQL text alone: after init each public statement must
 * equal the base adapter's text with NOW() replaced by GETDATE(), and getPageQuerySql must page
 * with nested TOP queries whose order is reversed and restored.
 */
package com.alvero.ejforum.data.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvero.ejforum.data.SqlAdapter;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The SQL text of the SQL Server dialect; no SQL Server runs here.
 */
public class SqlServerAdapterTest {

	@Test
	public void initTurnsNowIntoGetdateInEveryStatement() throws Exception {
		SqlAdapter mariadb = new SqlAdapter();
		SqlServerAdapter adapter = new SqlServerAdapter();
		adapter.init();
		int rewritten = 0;
		// getFields lists every public field, inherited ones included, and each is cast to String,
		// so all statements are compared; more than five must change.
		for (Field field : SqlAdapter.class.getFields()) {
			String before = (String) field.get(mariadb);
			String after = (String) field.get(adapter);
			assertEquals(field.getName(), before.replace("NOW()", "GETDATE()"), after);
			if (!before.equals(after))
				rewritten++;
		}
		assertTrue(rewritten > 5);
		assertTrue(adapter.Bookmark_Insert.endsWith("GETDATE())"));
	}

	@Test
	public void pagesWithTopAndReversedOrder() {
		SqlServerAdapter adapter = new SqlServerAdapter();
		String sql = "select markID from ejf_bookmark where userID=? order by markID DESC";
		// Page 1 needs only TOP pageSize.
		assertEquals("select TOP 10 markID from ejf_bookmark where userID=? order by markID DESC",
				adapter.getPageQuerySql(new StringBuilder(sql), 1, 10, 25));
		// Page 3 of 25 rows by 10: the inner query takes TOP 30, the middle one the last 5 rows
		// (25 - 20) in reversed order, and the outer query restores the order.
		assertEquals("select * from (select TOP 5 * from (select TOP 30 markID from ejf_bookmark where userID=? "
				+ "order by markID DESC) page_a order by markID ASC) page_b order by markID DESC",
				adapter.getPageQuerySql(new StringBuilder(sql), 3, 10, 25));
		assertEquals("select * from (select TOP 10 * from (select TOP 20 a, b from t order by a ASC, b DESC) page_a "
				+ "order by a DESC, b ASC) page_b order by a ASC, b DESC",
				adapter.getPageQuerySql(new StringBuilder("select a, b from t order by a ASC, b DESC"), 2, 10, 25));
		// A column without a direction is reversed to DESC and left bare in the outer order.
		assertEquals("select * from (select TOP 10 * from (select TOP 20 a from t order by b,a) page_a "
				+ "order by b DESC,a DESC) page_b order by b,a",
				adapter.getPageQuerySql(new StringBuilder("select a from t order by b,a"), 2, 10, 25));
	}
}

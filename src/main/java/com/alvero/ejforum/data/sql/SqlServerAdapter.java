package com.alvero.ejforum.data.sql;

import com.alvero.ejforum.data.SqlAdapter;

import java.lang.reflect.Field;

/**
 * A SqlAdapter implementation for Microsoft SQL SERVER databases.
 * 
 */
public class SqlServerAdapter extends SqlAdapter {

    /**
     * Replaces NOW() with GETDATE() in every non-null public field of this adapter, so SQL strings
     * shared through SqlAdapter run on SQL Server. Each value is written back as a String.
     */
    public void init() throws Exception {
        Field[] sqlFields = (this.getClass()).getFields();
        Object objValue = null;
        for (int i = 0; i < sqlFields.length; i++) {
            objValue = sqlFields[i].get(this);
            if (objValue != null) {
                sqlFields[i].set(this, 
                objValue.toString().replace("NOW()", "GETDATE()"));
            }
        }
    }
    
    /**
     * Pages with nested TOP queries. selectSql must contain a lowercase "select" and, past page 1,
     * an "order by", and it is modified in place.
     */
    public String getPageQuerySql(StringBuilder selectSql, int pageNo, int pageSize, int recordCount) {
        if (pageNo == 1) {
            selectSql.insert(selectSql.indexOf("select") + 6, " TOP " + pageSize);
            return selectSql.toString();
        }
        int[] paras = getPageQueryParams(pageNo, pageSize, recordCount);
        String orderBy = selectSql.substring(selectSql.indexOf("order by"));
        // A column with no direction is ascending, so it gets ASC first. ASC is marked as ASC1 so
        // that changing DESC to ASC cannot flip it a second time. The reversed order lets the
        // outer TOP take the page's rows from the end.
        String orderByReverse = orderBy.replaceAll("(?<!\\bASC|\\bDESC|\\s)\\s*(,|$)", " ASC$1").replace("ASC", "ASC1")
                .replace("DESC", "ASC").replace("ASC1", "DESC");
        selectSql.insert(selectSql.indexOf("select") + 6, " TOP " + paras[1]);
        selectSql.insert(0, "select * from (select TOP " + paras[0] + " * from (");
        selectSql.append(") page_a ").append(orderByReverse).append(") page_b ").append(orderBy);
        return selectSql.toString();
    }

    /**
     * Returns {rows on this page, rows up to the end of this page}. For example, page 3, size 10
     * and 25 records gives {5, 30}.
     */
    protected int[] getPageQueryParams(int pageNo, int pageSize, int recordCount) {
        int[] paras = new int[2];
        int pageEnd = pageNo * pageSize;
        if (pageEnd <= recordCount) {
            paras[0] = pageSize;
        } else {
            paras[0] = recordCount % pageSize;
            if (paras[0] == 0)
                paras[0] = pageSize;
        }
        paras[1] = pageEnd;
        return paras;
    }
    
}

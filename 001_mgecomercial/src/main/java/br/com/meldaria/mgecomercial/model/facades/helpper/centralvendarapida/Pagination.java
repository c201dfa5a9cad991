/*
 * Wraps an existing SQL query in place so that it returns one page of rows, with one form for
 * Oracle using ROWNUM and one for SQL Server using ROW_NUMBER. pageOffset is a zero-based page
 * index and pageSize the number of rows per page. Both inject methods read the current values, so
 * the setters must be called before injecting.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import com.meldaria.util.StringUtils;

public class Pagination 
{
	private int pageOffset;
    private int pageSize;
    
    public Pagination(int pageOffset, int pageSize){
    	this.pageOffset = pageOffset;
        this.pageSize = pageSize;
    }
	public void injectPaginationOrcl(StringBuffer query, String field, String alias) 
    {
    	// Example: pageOffset 2 and pageSize 10 give offset 20, initPage 21 and finalPage 31, so
    	// rows 21 to 31 come back, which is pageSize plus one.
    	int offset = pageOffset * pageSize;
        int finalPage = offset + pageSize + 1;
        int initPage = offset + 1;

        // The prefix must go in before the suffix is appended. The placeholders are replaced only
        // after both steps, since both parts contain them.
        query.insert(0, "SELECT ${FIELD_PAGE} FROM (SELECT ${FIELD_PAGE}, ROWNUM AS NUM__ FROM (");

        query.append(") ${ALIAS_PAGE} WHERE ROWNUM <= (").append(finalPage).append(") ");
        query.append(") ${ALIAS_PAGE} WHERE NUM__ >= (").append(initPage).append(") ");

        StringUtils.replaceString("${FIELD_PAGE}", field, query, true);
        StringUtils.replaceString("${ALIAS_PAGE}", alias, query, true);
    }  
    /**
     * The argument order differs from the Oracle method: alias comes before field. With the same
     * page values as above, NUM__ runs from 21 up to but not including 32.
     */
    public void injectPaginationMSSql(StringBuffer query, String alias, String field, String orderBy) 
    {
        int offset = pageOffset * pageSize;

        StringBuffer sqlFirstPart = new StringBuffer("SELECT ${FIELD_PAGE} FROM (SELECT ");
        sqlFirstPart.append(alias);
        sqlFirstPart.append(".*, ROW_NUMBER() OVER ( ORDER BY ");
        if (StringUtils.isEmpty(orderBy)) {
            // ROW_NUMBER requires an ORDER BY, so (SELECT NULL) is used when none is given, which
            // leaves the row order unspecified.
            sqlFirstPart.append(" ( SELECT NULL ) ");
        } else {
            sqlFirstPart.append(orderBy);
        }
        sqlFirstPart.append(") AS NUM__ FROM (");
        query.insert(0, sqlFirstPart);

        query.append(") AS ");
        query.append(alias);
        query.append(" ) AS ").append(alias);
        query.append(" WHERE NUM__ >= ").append(offset + 1);
        query.append(" AND NUM__ < ").append(offset + pageSize + 2).append(" ORDER BY NUM__ ");
        
        StringUtils.replaceString("${FIELD_PAGE}", field, query, true);
    }
	public int getPageOffset() {
		return pageOffset;
	}
	public void setPageOffset(int pageOffset) {
		this.pageOffset = pageOffset;
	}
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}

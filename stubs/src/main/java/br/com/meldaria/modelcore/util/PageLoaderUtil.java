// Stands in for the platform's br.com.meldaria.modelcore.util.PageLoaderUtil: pages of a query's rows.
package br.com.meldaria.modelcore.util;

import org.jdom.Element;

public class PageLoaderUtil {
	private static final int PAGE_SIZE = 50;

	/** The page (from 0) of PAGE_SIZE rows. */
	public static Pagination builPagination(int page) {
		return new Pagination(page, PAGE_SIZE);
	}

	public static class Pagination {
		private final int page;
		private final int pageSize;
		private boolean nextPage;

		public Pagination(int page, int pageSize) {
			this.page = page;
			this.pageSize = pageSize;
		}

		public int getPageSize() {
			return pageSize;
		}

		/** A later page than the first. */
		public boolean isPaging() {
			return page > 0;
		}

		public void setNextPage(boolean nextPage) {
			this.nextPage = nextPage;
		}

		/** The query, already ordered, limited to the page's rows. */
		public void injectPaginationOrcl(StringBuffer query) {
			query.append(" OFFSET ").append(page * pageSize).append(" ROWS FETCH NEXT ").append(pageSize).append(" ROWS ONLY");
		}

		/** The query ordered by alias.column and limited to the page's rows. */
		public void injectPaginationMSSql(StringBuffer query, String alias, String column) {
			query.append(" ORDER BY ").append(alias).append(".").append(column);
			injectPaginationOrcl(query);
		}

		/** The page's answer: {@code <pageLoader page=".." hasNextPage="S|N"/>}. */
		public Element getPaginationElem() {
			Element elem = new Element("pageLoader");
			elem.setAttribute("page", String.valueOf(page));
			elem.setAttribute("hasNextPage", nextPage ? "S" : "N");
			return elem;
		}
	}
}

package br.com.meldaria.mgecomercial.model.pedidooffline.model;

import java.util.List;

/** A page of a listing: its rows, the page's number and size, and how many rows and pages there are in all. */
public class Page<T> {
	private final List<T> content;
	private final int size;
	private final int number;
	private final long totalElements;
	private final long totalPages;

	public Page(List<T> content, int size, int number, long totalElements) {
		this.content = content;
		this.size = size;
		this.number = number;
		this.totalElements = totalElements;
		// Ceiling division: 101 rows in pages of 50 give 3 pages, and 0 rows give 0. A size of 0
		// or less gives 0 instead of dividing by zero.
		this.totalPages = size <= 0 ? 0 : (totalElements + size - 1) / size;
	}
}

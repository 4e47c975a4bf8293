/*
 * Shows a bookmark as a search result row named by its title and described by its URL; selecting
 * the row opens that URL.
 */
package net.dorroria.productx.portfolios;

import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.search.ResultRow;

class PxBookmarkPORow extends ResultRow {

	private BookmarkPO bookmarkPO;

	public PxBookmarkPORow(BookmarkPO bookmarkPO) {
		this.bookmarkPO = bookmarkPO;
		setName(bookmarkPO.getTitle());
		setDescription(bookmarkPO.getUrl());
	}

	@Override
	public void rowSelected() {
		Display.showUrl(bookmarkPO.getUrl(), true);
	}
}

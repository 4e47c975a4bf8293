/*
 * Shows a file record as a search result row with its title, description and, when present, its
 * buffered geometry; selecting it stores the record under the global key SelectedFeature and opens
 * the PortfolioFileDisplay screen.
 */
package net.dorroria.productx.portfolios;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.search.ResultRow;

class PxFilePoRow extends ResultRow {

	private FilePO filePo;

	public PxFilePoRow(FilePO filePo) {
		this.filePo = filePo;
		setName(filePo.getTitle());
		setDescription(filePo.getDescription());
		BufferedGeometry bufferedGeometry = filePo.getBufferedGeometry();
		// Files without a buffered geometry leave the row with no geometry set.
		if (bufferedGeometry != null) {
			setGeometry(bufferedGeometry.getGeometry());
		}
	}

	@Override
	@ScriptCallable
	public void rowSelected() {
		Global.put("SelectedFeature", filePo);
		Display.popupScreen("PortfolioFileDisplay");
	}
}

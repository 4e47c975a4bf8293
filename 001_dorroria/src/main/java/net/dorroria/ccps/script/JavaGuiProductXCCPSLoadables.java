/*
 * Registers the inherited loadables first, then adds PXMediaObservation as a loadable.
 */
package net.dorroria.ccps.script;

import net.dorroria.productx.observations.PXMediaObservation;

public class JavaGuiProductXCCPSLoadables extends ProductXCCPSLoadables {

	@Override
	protected void initLoadables() {
		super.initLoadables();
		
		addLoadable(PXMediaObservation.class);
	}
	
}

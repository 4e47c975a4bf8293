/*
 * Pairs a staged change descriptor with a database provider built from the portfolio and
 * identifier, so both belong to one changeset.
 */
package net.dorroria.productx.portfolios.staging;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.productx.portfolios.Portfolio;

public class LocalStagedChangeset {

	private PXStagedDatabaseProvider dbProvider;

	private StagedChangeDescriptor descriptor;

	LocalStagedChangeset(Portfolio portfolio, String identifier, StagedChangeDescriptor descriptor) {
		// The provider uses the identifier as the name of the staging subdirectory, and "local"
		// marks it as local.
		dbProvider = new PXStagedDatabaseProvider(portfolio, identifier);

		this.descriptor = descriptor;
	}

	public PXStagedDatabaseProvider getStagedDbProvider() {
		return dbProvider;
	}

	@ScriptCallable
	public StagedChangeDescriptor getDescriptor() {
		return descriptor;
	}
}

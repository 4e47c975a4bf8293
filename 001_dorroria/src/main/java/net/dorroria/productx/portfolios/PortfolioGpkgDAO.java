/*
 * Loads a portfolio stored in a GeoPackage (SQLite) file into a Portfolio object, and builds full
 * exports and incremental change files from that file for syncing with a server. The populate path
 * opens one connection and fills the portfolio table by table: files, base data, bookmarks,
 * permissions, contacts and forms. It then relinks location media paths to files found on disk.
 * Change-file generation compares the latest local revision with the revision last synced to the
 * server, in either normal or staged mode. It packs the portfolio changes, together with changed
 * nested GeoPackages, media and report files, into a zip. Revisions of nested GeoPackages are
 * tracked in user.gpkg_server_revisions, keyed by server URL, portfolio id and file UUID.
 */
package net.dorroria.productx.portfolios;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageGeometryReader;
import net.dorroria.ccps.geopackage.GeoPackageImageRetriever;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.TableColumn;
import net.dorroria.ccps.geopackage.revisions.Change;
import net.dorroria.ccps.geopackage.revisions.ChangeFileDAO;
import net.dorroria.ccps.geopackage.revisions.CustomChangeFileOps;
import net.dorroria.ccps.geopackage.revisions.RevisionNode;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.sync.Revision;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.PXServerCommunication;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.StringUtils;
import net.dorroria.ccps.util.ZipUtils;
import net.dorroria.productx.contacts.Contact;
import net.dorroria.productx.portfolios.export.ExportResponse;
import net.dorroria.productx.portfolios.forms.Form;
import net.dorroria.productx.portfolios.forms.FormInstance;

import org.json.JSONObject;

/**
 * DAO for reading the portfolio from a portfolio geopackage file.
 */
public class PortfolioGpkgDAO implements CCPSLoadable
{
	/**
	 * Shared logger; most methods here log database errors and return a fallback value, while
	 * others declare SQLException and let it propagate.
	 */
	protected static final Logger LOG = LoggerFactory.getLogger();
	/**
	 * populateBaseData reads these columns by position: index 0 is the JSON document, and index 7
	 * is a 0/1 flag that is 1 when an icon blob is stored.
	 */
	private static final String SELECT_BASEDATA_SQL = "SELECT pf_json, id, parent_id, title, description, type, source_url, icon is not null FROM pf_portfolio";
	private static final String SELECT_BOOKMARKS_SQL = "SELECT sequence_id, name, url, description FROM bm_bookmarks";
	private static final String SELECT_FORM_INSTANCES_SQL = "SELECT form_instance_id, form_id, form_instance_name, form_instance_description, form_revisor, date_modified, data_json FROM html_form_instance";
	private static final String SELECT_FORMS_SQL = "SELECT form_id, form_name_en, form_name_fr, form_description_en, form_description_fr, form_data_table, form_data_subtables, form_html_file, form_json, enabled, printing_html, date_created, translations FROM html_forms";
	private static final String SELECT_SYSTEM_CONTACTS_SQL = "SELECT id, first_name, last_name, command_role, primary_phone_number, secondary_phone_number, email_address, user_id, address FROM contact";
	/**
	 * The single bound parameter is the portfolio id. getContact reads every contact query by
	 * position, so the system, portfolio and personal queries must keep the same column order.
	 */
	private static final String SELECT_PORTFOLIO_CONTACTS_SQL = "SELECT id, first_name, last_name, command_role, primary_phone_number, secondary_phone_number, email_address, user_id, address FROM contact_portfolio_list cpl LEFT JOIN contact c ON c.id = cpl.contact_id WHERE portfolio_id = ?";
	private static final String SELECT_PERSONAL_CONTACTS_SQL = "SELECT id, first_name, last_name, command_role, primary_phone_number, secondary_phone_number, email_address, user_id, address FROM contact_personal_list cpl LEFT JOIN contact c ON c.id = cpl.contact_id";
	private static final String SELECT_PERMISSIONS_SQL = "SELECT action FROM pf_portfolio_permissions WHERE portfolio_id = ?";
	/**
	 * Column 0 becomes the file key, column 7 is the row id used in the preview URI, and column 8
	 * is a 0/1 flag for a stored preview image. The LEFT JOIN keeps files that have no UUID
	 * mapping, and such files get a null key.
	 */
	private static final String SELECT_FILES_SQL = "SELECT gfu.feature_uuid, filename, type, title, details, file_size, coverage, id, preview_image is not null FROM pf_files LEFT JOIN gpkg_feature_uuids gfu ON id = gfu.feature_id AND gfu.table_name = 'pf_files' AND gfu.column_name = 'id'";

	/**
	 * Same as the five-argument overload, with map layers included.
	 */
	public static void populate(Portfolio portfolio, File portfolioGpkgFile, boolean minimal,
			boolean createProvider) {
		populate(portfolio, portfolioGpkgFile, minimal, createProvider, false);
	}
	
	/**
	 * Does nothing when the file is null or missing. A SQLException from any step skips the steps
	 * after it, but the media path repair below still runs because it sits in its own try block.
	 */
	public static void populate(Portfolio portfolio, File portfolioGpkgFile, boolean minimal,
			boolean createProvider, boolean excludeMapLayers) {
		if (portfolioGpkgFile != null && portfolioGpkgFile.exists()) {
			try (SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioGpkgFile))
			{
				// Staging is set up on this connection before any read, so the staged revision
				// lookup in populateBaseData runs after it.
				StagedChangesHelper.setupChangeStaging(database);
				populateFiles(portfolio, database);
				populateBaseData(portfolio, database, minimal, excludeMapLayers);
				populateBookmarks(portfolio, database);	
				// Permissions and contacts bind the portfolio id into their queries, so they must
				// run after populateBaseData has set that id.
				populatePermissions(portfolio, database, createProvider);
				populateContacts(portfolio, database);
				populateForms(portfolio, database);
			} catch (SQLException e) {
				LOG.error(PortfolioGpkgDAO.class, "Failed to populate portfolio.", e);
			}

			try {
				// Runs after the try-with-resources has closed the database, because this method
				// opens its own connection to the same file. Failures are only logged.
				fixLocationMediaInPfGpkg(portfolioGpkgFile, portfolio.getId());
			} catch (Exception e) {
				LOG.error(PortfolioGpkgDAO.class, "Failed to fix location media.", e);
			}
		}
	}

	/**
	 * Reads only the minimal base data and the permissions, without staging setup, files,
	 * bookmarks, contacts or forms. A null or missing file yields an empty Portfolio, not null.
	 */
	public static Portfolio loadMinimalPortfolio(File portfolioGpkgFile) {
		Portfolio portfolio = new Portfolio();
		if (portfolioGpkgFile != null && portfolioGpkgFile.exists()) {
			try (SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioGpkgFile)) {
				populateBaseData(portfolio, database, true);
				populatePermissions(portfolio, database, false);
			} catch (SQLException e) {
				LOG.error(PortfolioGpkgDAO.class, "Failed to populate portfolio.", e);
			}

		}
		return portfolio;
	}

	private static void populateBaseData(Portfolio portfolio, SQLiteDatabase database, boolean minimal)
			throws SQLException {
		populateBaseData(portfolio, database, minimal, false);
	}
	
	/**
	 * Expects one pf_portfolio row. With several rows each one overwrites the last, so the final
	 * row wins, and with none the portfolio is left unchanged. The column values are applied after
	 * populateFromJSON, so they are the values that remain on the portfolio.
	 */
	private static void populateBaseData(Portfolio portfolio, SQLiteDatabase database, boolean minimal,
			boolean excludeMapLayers)
			throws SQLException {
		SQLiteCursor cursor = null;
		try {
			cursor = database.rawQuery(SELECT_BASEDATA_SQL, null);
			while (cursor.moveToNext()) {
				String json = cursor.getString(0);
				portfolio.populateFromJSON(new JSONObject(json), minimal, excludeMapLayers, true);
				portfolio.setId(cursor.getInt(1));
				// Checked explicitly so that a NULL parent becomes null rather than a number.
				if (cursor.isNull(2)) {
					portfolio.setParentId(null);
				} else {
					portfolio.setParentId(cursor.getInt(2));
				}
				portfolio.setTitle(cursor.getString(3));
				portfolio.setDescription(cursor.getString(4));
				portfolio.setPortfolioType(cursor.getString(5));
				portfolio.setServerUrl(cursor.getString(6));
				boolean hasIcon = cursor.getInt(7) > 0;
				if (!hasIcon) {
					// No stored icon means the icon is served by the server: with server URL S and
					// id 7 this gives S +
					// "/PortfolioIconServlet?portfolioID=7&WIDTH=100&HEIGHT=100".
					portfolio.setIconUrl(portfolio.getServerUrl() + "/PortfolioIconServlet?portfolioID="
							+ portfolio.getId() + "&WIDTH=100&HEIGHT=100");
				} else {
					// A stored icon is addressed as a local blob URI on pf_portfolio.icon for this
					// id, with the same 100x100 size parameters.
					portfolio.setIconUrl(
							GeoPackageImageRetriever.constructURI(database.getPath(), "pf_portfolio", "id", "icon",
									portfolio.getId() + "") + "?WIDTH=100&HEIGHT=100");
				}
				// The first lookup is non-staged and the second staged. A missing normal revision
				// leaves the earlier value in place, while a missing staged revision is explicitly
				// reset to null.
				Revision r = RevisionsDAO.getLatestRevision(database, false, false);
				if (r != null)
					portfolio.setRevision(r.getRevision());
				r = RevisionsDAO.getLatestRevision(database, true, false);
				if (r != null)
					portfolio.setStagedRevision(r.getRevision());
				else
					portfolio.setStagedRevision(null);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Each bookmark's key is its sequence_id as a decimal string, for example 42 becomes "42". An
	 * empty table still sets an empty list.
	 */
	private static void populateBookmarks(Portfolio portfolio, SQLiteDatabase database) throws SQLException {
		SQLiteCursor cursor = null;
		List<BookmarkPO> bookmarks = new ArrayList<BookmarkPO>();
		try {
			cursor = database.rawQuery(SELECT_BOOKMARKS_SQL, null);
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String name = cursor.getString(1);
				String url = cursor.getString(2);
				String desc = cursor.getString(3);
				BookmarkPO bookmark = new BookmarkPO();
				bookmark.setKey(Long.toString(id));
				bookmark.setTitle(name);
				bookmark.setUrl(url);
				bookmark.setDescription(desc);
				bookmarks.add(bookmark);
			}
			portfolio.setBookmarks(bookmarks);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * The three contact lists are filled only when a contact table exists. Otherwise they keep
	 * whatever the portfolio already held.
	 */
	private static void populateContacts(Portfolio portfolio, SQLiteDatabase database) throws SQLException {
		if (GeoPackageManager.hasTable(database, "contact"))
		{
			populateSystemContacts(portfolio, database);
			populatePortfolioContacts(portfolio, database);
			populatePersonalContacts(portfolio, database);
		}
	}
	
    /**
     * Form instances are read only when html_forms exists, even though they come from the separate
     * html_form_instance table.
     */
    private static void populateForms(Portfolio portfolio, SQLiteDatabase database) throws SQLException
    {
		if (GeoPackageManager.hasTable(database, "html_forms"))
		{
			populateHtmlForms(portfolio, database);
			populateFormInstances(portfolio, database);
		}
    }
    
    private static void populateFormInstances(Portfolio portfolio, SQLiteDatabase database) throws SQLException {
		SQLiteCursor cursor = null;
		List<FormInstance> forms = new ArrayList<>();
		try {
			cursor = database.rawQuery(SELECT_FORM_INSTANCES_SQL, null);
			while (cursor.moveToNext()) {
				forms.add(getFormInstance(cursor));
			}
			portfolio.setFormInstances(forms);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    }
    
    /**
     * Reads columns by position in SELECT_FORM_INSTANCES_SQL order; date_modified is read as an
     * int and passed to Date as epoch milliseconds.
     */
    private static FormInstance getFormInstance(SQLiteCursor cursor)
    {
    	FormInstance form = new FormInstance(cursor.getInt(0));
    	form.setFormId(cursor.getInt(1));
    	form.setName(cursor.getString(2));
    	form.setDescription(cursor.getString(3));
    	form.setRevisor(cursor.getInt(4));
    	form.setDateModified(new Date(cursor.getInt(5)));
    	form.setJson(cursor.getString(6));
    	return form;
    }
    
    private static void populateHtmlForms(Portfolio portfolio, SQLiteDatabase database) throws SQLException {
		SQLiteCursor cursor = null;
		// Keyed by form id, so a repeated id keeps only the row read last.
		Map<Integer, Form> forms = new HashMap<>();
		try {
			cursor = database.rawQuery(SELECT_FORMS_SQL, null);
			while (cursor.moveToNext()) {
				Form form = getForm(cursor);
				forms.put(form.getId(), form);
			}
			portfolio.setForms(forms);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    }
    
    /**
     * Column positions follow SELECT_FORMS_SQL. date_created is read as a long and taken as epoch
     * milliseconds.
     */
    private static Form getForm(SQLiteCursor cursor)
    {
    	Form form = new Form(cursor.getInt(0));
    	form.setNameEn(cursor.getString(1));
    	form.setNameFr(cursor.getString(2));
    	form.setDescriptionEn(cursor.getString(3));
    	form.setDescriptionFr(cursor.getString(4));
    	form.setDataTable(cursor.getString(5));
    	form.setDataSubTables(cursor.getString(6));
    	form.setHtmlFile(cursor.getString(7));
    	form.setJson(cursor.getString(8));
    	form.setEnabled(cursor.getString(9));
    	form.setPrintingHtml(cursor.getString(10));
    	form.setDateCreated(new Date(cursor.getLong(11)));
    	form.setTranslations(cursor.getString(12));
    	return form;
    }
	
	private static void populateSystemContacts(Portfolio portfolio, SQLiteDatabase database) throws SQLException {
		SQLiteCursor cursor = null;
		List<Contact> contacts = new ArrayList<>();
		try {
			cursor = database.rawQuery(SELECT_SYSTEM_CONTACTS_SQL, null);
			while (cursor.moveToNext()) {
				contacts.add(getContact(cursor));
			}
			portfolio.setSystemContacts(contacts);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	private static void populatePortfolioContacts(Portfolio portfolio, SQLiteDatabase database) throws SQLException {
		SQLiteCursor cursor = null;
		List<Contact> contacts = new ArrayList<>();
		try {
			cursor = database.rawQuery(SELECT_PORTFOLIO_CONTACTS_SQL, new String[] { portfolio.getId() + "" });
			while (cursor.moveToNext()) {
				contacts.add(getContact(cursor));
			}
			portfolio.setPortfolioContacts(contacts);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	private static void populatePersonalContacts(Portfolio portfolio, SQLiteDatabase database) throws SQLException {
		SQLiteCursor cursor = null;
		List<Contact> contacts = new ArrayList<>();
		try {
			cursor = database.rawQuery((SELECT_PERSONAL_CONTACTS_SQL), null);
			while (cursor.moveToNext()) {
				contacts.add(getContact(cursor));
			}
			portfolio.setPersonalContacts(contacts);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Shared by the system, portfolio and personal loaders; positions 0 to 8 must match the column
	 * order of all three contact queries.
	 */
	private static Contact getContact(SQLiteCursor cursor)
	{
		Contact contact = new Contact(cursor.getInt(0));
		contact.setFirstName(cursor.getString(1));
		contact.setLastName(cursor.getString(2));
		contact.setCommandRole(cursor.getString(3));
		contact.setPrimaryPhoneNumber(cursor.getString(4));
		contact.setSecondaryPhoneNumber(cursor.getString(5));
		contact.setEmailAddress(cursor.getString(6));
		contact.setUserId(cursor.getInt(7));
		contact.setAddress(cursor.getString(8));
		return contact;
	}

	/**
	 * Each action string must exactly match a Portfolio.Permission constant name, otherwise
	 * valueOf throws IllegalArgumentException, which is not caught here. The set removes duplicate
	 * actions. The portfolio id must already be set, because toString is called on it.
	 */
	public static void populatePermissions(Portfolio portfolio, SQLiteDatabase database, boolean createProvider)
			throws SQLException {
		SQLiteCursor cursor = null;
		HashSet<Portfolio.Permission> permissions = new HashSet<Portfolio.Permission>();
		try {
			cursor = database.rawQuery(SELECT_PERMISSIONS_SQL, new String[] { portfolio.getId().toString() });
			while (cursor.moveToNext()) {
				permissions.add(Portfolio.Permission.valueOf(cursor.getString(0)));
			}
			portfolio.setPermissions(permissions, createProvider, database);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Each row becomes a FilePO whose content folder is files/<feature_uuid> next to the
	 * GeoPackage. For example, a package at base/7/portfolio.gpkg and UUID abc give
	 * base/7/files/abc. The folder is recorded without checking that it exists.
	 */
	private static void populateFiles(Portfolio portfolio, SQLiteDatabase database) throws SQLException {
		byte[] bytes = null;
		SQLiteCursor cursor = null;
		try {
			ArrayList<FilePO> files = new ArrayList<FilePO>();
			cursor = database.rawQuery(SELECT_FILES_SQL, null);
			while (cursor.moveToNext()) {
				FilePO filePO = new FilePO();
				filePO.setKey(cursor.getString(0)); // feature_uuid
				filePO.setType(PortfolioObject.PortfolioObjectType.FILE);
				filePO.setName(cursor.getString(1)); // filename
				filePO.setContentType(cursor.getString(2)); // type
				filePO.setTitle(cursor.getString(3)); // title
				filePO.setDetails(cursor.getString(4)); // details
				filePO.setSize(cursor.getLong(5)); // file_size
				bytes = cursor.getBlob(6); // coverage
				// Coverage is optional. A blob that cannot be parsed is logged, and the file is
				// still added without coverage.
				if (bytes != null && bytes.length > 0) {
					try {
						Geometry geom = new GeoPackageGeometryReader(new ByteArrayInputStream(bytes))
								.readGeoPackageGeometry();
						filePO.setCoverage(geom);
					} catch (IOException e) {
						LOG.warn(PortfolioGpkgDAO.class, "Unable to parse Geometry", e);
					}
				}
				// The preview URI addresses pf_files.preview_image by the row id in column 7, not
				// by the feature UUID.
				boolean hasPreview = cursor.getInt(8) > 0;
				if (hasPreview) {
					filePO.setPreviewImageUrl(GeoPackageImageRetriever.constructURI(database.getPath(),
							"pf_files", "id", "preview_image", cursor.getString(7)));
				}
				File gpkgFile = new File(database.getPath());
				File fileDir = new File(gpkgFile.getParentFile(), "files/" + filePO.getKey());
				filePO.setFileDirectory(fileDir);
				files.add(filePO);
			}
			portfolio.setFiles(files);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Resolves the portfolio's GeoPackage path from its id and returns the sanitized title, or
	 * "portfolio-<id>", as the base file name. It returns null when the database cannot be read.
	 */
	@ScriptCallable
	public static String getBaseFileNameForPortfolioId(int portfolioId) {
		File gpkgFile = new File(PXPortfolioManager.getPortfolioBaseDirectory("" + portfolioId),
				PXPortfolioManager.getPortfolioGpkgFilename("" + portfolioId));
		try {
			return getBaseFileNameForPortfolioGpkg(gpkgFile);
		} catch (SQLException e)
		{
			LOG.error(PortfolioGpkgDAO.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Steps: fold nested GeoPackage changes into the change log, turn any unrevisioned changes
	 * into a new revision, and, when a callback is given, refuse to export if the local head
	 * differs from the last synced revision. The result is tmp/<base name>.pf, zipping the
	 * GeoPackage and its files folder. Any exception gives an ExportResponse with both fields
	 * null.
	 */
	@ScriptCallable
	public static ExportResponse createFullPortfolioExport(int portfolioId, FunctionBasedCallback outOfSyncExportResolution) throws SQLException {
		File gpkgFile = new File(PXPortfolioManager.getPortfolioBaseDirectory("" + portfolioId),
				PXPortfolioManager.getPortfolioGpkgFilename("" + portfolioId));
		File filesDir = new File(gpkgFile.getParentFile(), "files");
		try (SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(gpkgFile)) {
			UUID lastSyncedRev = PXPortfolioManager.getLastSyncedRevisionUuid(portfolioId);
			Revision rev = RevisionsDAO.getLatestRevision(database);
			if (PXPortfolioManager.autoSyncGeoPackages()) {
				// createNewRevision is true here, so a changed nested package gets a pf_files
				// UPDATE entry, which the unrevisioned-change check below then turns into a
				// revision.
				checkStatusOfInnerGeoPackages(database, portfolioId, lastSyncedRev, true);
			}
			if (ChangeFileDAO.hasUnrevisionedChanges(database)) {
				// The new revision is parented on the head read before it. A null head makes
				// getRevision throw, and that ends in the empty response from the catch below.
				ChangeFileDAO.createNewRevision(database, UUID.randomUUID(), rev.getRevision());
			}
			// Only whether a callback was passed matters; the callback itself is not invoked here.
			if (null != outOfSyncExportResolution) {
				Revision latestRevision = RevisionsDAO.getLatestRevision(database);
				if (latestRevision != null && !latestRevision.getRevision().equals(lastSyncedRev)) {
					return new ExportResponse(null,
							"The " + I18N.getString("PORTFOLIO_LOWER_CASE")
									+ " loaded is ahead of the server. " +
									"Please sync with the server before exporting or export a change-file to transfer data from this device.");
				}
			}
			// The tmp folder is deleted and recreated on every export, so an earlier .pf file
			// there is removed.
			File tmpDir = new File(gpkgFile.getParentFile(), "tmp");
			if (tmpDir.isDirectory()) {
				FileManager.deleteRecursive(tmpDir);
			}
			tmpDir.mkdirs();
			File exportFile = new File(tmpDir, getBaseFileNameForPortfolioGpkg(gpkgFile) + ".pf");
			ZipUtils.zip(new File[] { gpkgFile, filesDir }, exportFile);
			return new ExportResponse(exportFile, null);
		} catch (Exception e) {
			LOG.error(PortfolioGpkgDAO.class, e.getMessage(), e);
			return new ExportResponse(null, null);
		}
		
	}
	
	/**
	 * First tries canGenerateChangeFile(portfolio), which may create revisions as a side effect.
	 * If that is false and local staging is on, the method sets up staging and reports true when
	 * gpkg_revisions has at least one row.
	 */
	@ScriptCallable
	public static boolean canExportChangeFile(Portfolio portfolio) throws SQLException
	{
		int portfolioId = portfolio.getId();
		boolean canExport = canGenerateChangeFile(portfolio);
		if (!canExport && StagedChangesHelper.isLocalStagingEnabled())
		{
			File portfolioGPKG = PXPortfolioManager.getPortfolioGpkgFile("" + portfolioId);
			try (SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioGPKG))
			{
				SQLiteCursor cursor = null;
				StagedChangesHelper.setupChangeStaging(database);
				try
				{
					cursor = database.rawQuery("select 0 from gpkg_revisions", new String[] {});
					return cursor.moveToNext();
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
				}
			}
		}
		return canExport;
	}
	
	@ScriptCallable
	public static boolean canGenerateChangeFile(Portfolio optPortfolio, boolean createNewRevision) throws SQLException {
		// Example: with local staging on and a user who is not a normal staging user with
		// auto-synced staged media, staged is true and only the staged check decides. Without
		// staging, either check is enough. Both checks always run, and both may create revisions
		// when createNewRevision is true.
		boolean stagedCommitAndPush = optPortfolio.isNormalStagingUser() && optPortfolio.autoSyncStagedMedia();
		boolean staged = StagedChangesHelper.isLocalStagingEnabled() && !stagedCommitAndPush;		
		boolean canGenerateNormal = canGenerateChangeFile(optPortfolio.getId(), createNewRevision, false);
		boolean canGenerateStaged = canGenerateChangeFile(optPortfolio.getId(), createNewRevision, true);
		boolean canChange = staged ? canGenerateStaged : canGenerateNormal || canGenerateStaged;
		// Commit-and-push users get a further check: staged data whose last synced staged revision
		// is not in the database also counts as a change.
		if (!canChange && stagedCommitAndPush)
		{
			canChange = hasNonPushedStagedData(optPortfolio.getId());
		}
		return canChange;
	}
	
	/**
	 * Returns false when local staging is off. Otherwise it enables staging on the connection
	 * first, then reports whether the last synced staged revision UUID is absent from the
	 * database's revisions.
	 */
	private static boolean hasNonPushedStagedData(int portfolioId) throws SQLException
	{
		if (!StagedChangesHelper.isLocalStagingEnabled())
			return false;
		File portfolioGPKG = PXPortfolioManager.getPortfolioGpkgFile("" + portfolioId);
		try (SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioGPKG))
		{
			PXPortfolioManager.enablePortfolioGpkgStagingForSync(database);
			UUID lastSyncedRev = PXPortfolioManager.getLastSyncedRevisionUuid(portfolioId, true);
			return !RevisionsDAO.hasRevision(database, lastSyncedRev);
		}
		
	}
	
	/**
	 * With createNewRevision false this is a dry run: it returns true as soon as a nested package
	 * or the portfolio has pending or unsynced changes, and writes nothing. With true, pending
	 * changes become a new revision, and the result compares the new head with the last synced
	 * revision.
	 */
	@ScriptCallable
	public static boolean canGenerateChangeFile(int portfolioId, boolean createNewRevision, boolean staged)
			throws SQLException {
		if (staged && !StagedChangesHelper.isLocalStagingEnabled())
			return false;
		File portfolioGPKG = PXPortfolioManager.getPortfolioGpkgFile("" + portfolioId);
		try (SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioGPKG)) {
			if (staged)
			{
				PXPortfolioManager.enablePortfolioGpkgStagingForSync(database);
			}
			UUID lastSyncedRev = PXPortfolioManager.getLastSyncedRevisionUuid(portfolioId, staged);
			Revision rev = RevisionsDAO.getLatestRevision(database, staged, true);
			if (PXPortfolioManager.autoSyncGeoPackages()) {
				// checkStatusOfInnerGeoPackages returns true only in dry-run mode. When it creates
				// revisions it returns false, so this early return only happens when
				// createNewRevision is false.
				boolean newRevision = checkStatusOfInnerGeoPackages(database, portfolioId, lastSyncedRev,
						createNewRevision, staged);
				if (newRevision)
				{
					return newRevision;
				}
			}
			if (ChangeFileDAO.hasUnrevisionedChanges(database, staged)) {
				// Dry run: reports the pending changes without turning them into a revision.
				if (!createNewRevision)
				{
					return true;
				}
				// The new revision's parent is the head read before it, or null when the database
				// had no revision yet. The head is then read again so the comparison below uses
				// the new revision.
				ChangeFileDAO.createNewRevision(database, UUID.randomUUID(),
						rev == null ? null : rev.getRevision(), staged);
				rev = RevisionsDAO.getLatestRevision(database, staged, false);
			}
			// Example: last synced A and head B gives true, while equal UUIDs give false. A null
			// on either side gives false, so a portfolio that was never synced reports nothing to
			// send.
			return rev != null && lastSyncedRev != null && !lastSyncedRev.equals(rev.getRevision());
		}
	}	
	
	/**
	 * The normal check needs MODIFY permission, and the staged check is always available. Because
	 * of short-circuiting, the staged check only runs when the normal one is skipped or false, and
	 * both create revisions.
	 */
	@ScriptCallable
	public static boolean canGenerateChangeFile(Portfolio portfolio) throws SQLException
	{
		int portfolioId = portfolio.getId();
		return ((portfolio.hasPermission(Portfolio.Permission.MODIFY) 
				&& canGenerateChangeFile(portfolioId, true, false))
				|| canGenerateChangeFile(portfolioId, true, true));
	}

	/**
	 * There are three routes. With staging and MODIFY, staged local changes are merged into the
	 * main database and a normal change file is built. With staging but no MODIFY, a staged change
	 * file is built from the staged database with no base revision. Without staging, the file is
	 * built from the last synced revision.
	 */
	@ScriptCallable
	public static File createPortfolioChangefile(Portfolio portfolio) throws SQLException {
		int portfolioId = portfolio.getId();
		File portfolioGPKG = PXPortfolioManager.getPortfolioGpkgFile("" + portfolioId);
		if (StagedChangesHelper.isLocalStagingEnabled())
		{
			File stagedGpkg = StagedChangesHelper.getStagedDatabaseFile(portfolioGPKG);
			if (portfolio.hasPermission(Portfolio.Permission.MODIFY))
			{
				try (SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioGPKG))
				{
					PXPortfolioManager.enablePortfolioGpkgStagingForSync(database);
					UUID lastSyncedRev = PXPortfolioManager.getLastSyncedRevisionUuid(portfolioId, true);
					// The nested-package check uses the staged last-synced revision and runs
					// before the merge.
					if (PXPortfolioManager.autoSyncGeoPackages()) {
						checkStatusOfInnerGeoPackages(database, portfolioId, lastSyncedRev, true,
								true);
					}
					if (PXPortfolioManager.hasLocalChanges(portfolio, stagedGpkg))
					{
						PXPortfolioManager.mergeLocalChanges(portfolio, portfolioGPKG, database);
					}
					// After the merge the change file starts from the last non-staged synced
					// revision, and staged is false.
					return createPortfolioChangefile(portfolioId, database, PXPortfolioManager.getLastSyncedRevisionUuid(portfolioId, false), true, false);
				}
			}
			else
			{
				try (SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(stagedGpkg))
				{
					// The null base revision yields a full change file. postGenerate then adds a
					// parent revision only if the revisions in the change file reference a parent
					// they do not contain.
					return createPortfolioChangefile(portfolioId, database, null, true, true);
				}
			}
		}
		else
		{
			try (SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioGPKG))
			{
				UUID lastSyncedRev = PXPortfolioManager.getLastSyncedRevisionUuid(portfolioId);
				return createPortfolioChangefile(portfolioId, database, lastSyncedRev, true, StagedChangesHelper.isStagingEnabled());
			}
		}
	}
	
	/**
	 * The whole PortfolioChangeFiles folder is wiped on each call, so any earlier .pfc built there
	 * is deleted. The layout is PortfolioChangeFiles/<random>/<portfolioId>/ holding
	 * portfolio-<id>.gpkg, files/<uuid>/ and .rpt reports. That folder is zipped to <random>/<base
	 * name>.pfc and then removed. The method returns null when nothing was staged or on error.
	 */
	public static File createPortfolioChangefile(int portfolioId, SQLiteDatabase database, UUID fromRevision, boolean syncGeoPackages, boolean staged) {
		File stageDir = new File(FileManager.getFileDirectory(), "PortfolioChangeFiles");
		if (stageDir.isDirectory()) {
			FileManager.deleteRecursive(stageDir);
		}
		stageDir = new File(stageDir, UUID.randomUUID().toString());
		File pfStageDir = new File(stageDir, portfolioId + "");
		pfStageDir.mkdirs();

		// Call getChangeFile helper, passing a custom-ops function that will add in all
		// nested files as well as the appropriate revision
		File changeFile = GeoPackageManager.getInstance().getChangeFile(fromRevision, database,
				createCustomOps(portfolioId, pfStageDir, fromRevision, syncGeoPackages, staged));
		if (changeFile != null) {
			// The generated change database is moved into the staging folder under a fixed name
			// that includes the portfolio id.
			changeFile.renameTo(new File(pfStageDir, "portfolio-" + portfolioId + ".gpkg"));
		}
		// Report (.rpt) files from the portfolio folder are included only in non-staged change
		// files.
		if (!staged)
		{
			for (File file : new File(PXPortfolioManager.getPortfolioBaseDirectory("" + portfolioId)).listFiles()) {
				if (file.getName().endsWith(".rpt")) {
					FileManager.copyFileToDirectory(file, pfStageDir);
				}
			}
		}
		try {
			File pfcFile = new File(stageDir, getBaseFileNameForPortfolioGpkg(database) + ".pfc");
			File[] files = pfStageDir.listFiles();
			// Example: no change database, no changed files or media, and no reports leave the
			// folder empty, so the result is null. Folders created by addFiles or addMedia count
			// as content.
			if (files == null || files.length == 0)
				return null;
			// Zips the children of the id folder, so the archive root holds the portfolio change
			// database, the files folder and any reports.
			ZipUtils.zip(pfStageDir.listFiles(), pfcFile);
			FileManager.deleteRecursive(pfStageDir);
			return pfcFile;
		} catch (Exception e) {
			LOG.error(PortfolioGpkgDAO.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Hooks run around GeoPackageManager.getChangeFile on the change database. preGenerate copies
	 * the portfolio row and its metadata, and postGenerate adds the base revision, changed nested
	 * files and changed media into pfStageDir.
	 */
	private static CustomChangeFileOps createCustomOps(int portfolioId, File pfStageDir, UUID baseRevision, boolean syncGeoPackages, boolean staged) {
		return new CustomChangeFileOps() {
			// Tables prefixed with existing. are read from the source schema of that name. The
			// portfolio id is an int, so concatenating it into the SQL yields a plain number.
			protected void preGenerate(SQLiteDatabase db, HashMap<String, LinkedList<TableColumn>> tableColumnsCache)
					throws SQLException {
				// Copy the portfolio row and its gpkg_contents / gpkg_geometry_columns entries into the change file
				db.execSQL("create table pf_portfolio as select * from existing.pf_portfolio where id = "
						+ portfolioId);
				db.execSQL(RevisionsDAO.createCopyDataStatement(
						RevisionsDAO.ChangeType.INSERT,
						"gpkg_contents",
						"existing.gpkg_contents",
						"WHERE table_name = 'pf_portfolio'",
						db, tableColumnsCache, false, null));
				db.execSQL(RevisionsDAO.createCopyDataStatement(
						RevisionsDAO.ChangeType.INSERT,
						"gpkg_geometry_columns",
						"existing.gpkg_geometry_columns",
						"WHERE table_name = 'pf_portfolio'",
						db, tableColumnsCache, false, null));
			}

			// Finds the parent UUID that the revisions in the change file reference but do not
			// contain, which is the parent of the earliest revision. Example: B with parent A and
			// C with parent B gives A. With no such row, baseRevision is used, and when both are
			// absent no row is added.
			protected void postGenerate(SQLiteDatabase db, HashMap<String, LinkedList<TableColumn>> tableColumnsCache)
					throws SQLException {
				// Include a revision entry for the parent of the earliest revision (or the base revision)
				SQLiteCursor cursor = null;
				try {
					cursor = db.rawQuery(
							"select parent_revision_uuid from gpkg_revisions where parent_revision_uuid not in ( select revision_uuid from gpkg_revisions)",
							new String[] {});
					String rev = null;
					if (cursor.moveToNext()) {
						rev = cursor.getString(0);
					} else {
						rev = baseRevision != null ? baseRevision.toString() : null;
					}
					// Closed and nulled before the insert, so the finally block does not close it
					// a second time.
					cursor.close();
					cursor = null;
					if (rev != null) {
						db.execSQL("insert into gpkg_revisions (revision_uuid) values (?)", new String[] { rev });
					}

				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				File pfFilesDir = new File(PXPortfolioManager.getPortfolioBaseDirectory("" + portfolioId), "files");

				// Get linked gpkg files, and add them into the change file if needed
				try {
					// A failure while adding nested files is only logged, so changed media are
					// still added.
					addFiles(db, pfFilesDir);
				} catch (Exception e) {
					LOG.error(PortfolioGpkgDAO.class, e.getMessage(), e);
				}

				// Add in any media that has changed
				addMedia(db, pfFilesDir);
			}

			// For each changed px_location_media row, copies the media file and thumbnail from
			// files/<location_uuid> into the staging files/<location_uuid> folder. Only the last
			// path segment of each stored path is used, and the folder is created even when
			// nothing is copied. A row logged more than once is copied again.
			private void addMedia(SQLiteDatabase db, File pfFilesDir) throws SQLException {
				if (!GeoPackageManager.hasTable(db, "px_location_media")) {
					return;
				}
				SQLiteCursor cursor = db.rawQuery(
						"select p.location_uuid, p.file, p.thumbnail from gpkg_change_log c join gpkg_feature_uuids f on (f.feature_uuid = c.feature_uuid) join px_location_media p on (p.id = f.feature_id) where c.table_name = 'px_location_media'",
						new String[] {});
				try {
					while (cursor.moveToNext()) {
						String uuid = cursor.getString(0);
						String file = cursor.getString(1);
						String thumbnail = cursor.getString(2);
						File fileDir = new File(pfStageDir, "files/" + uuid);
						fileDir.mkdirs();
						File d = new File(pfFilesDir, uuid);
						if (file != null) {
							// Stored paths may use either separator, so they are converted to the
							// platform separator before taking the name. Example: "a\b\photo.jpg"
							// becomes "a/b/photo.jpg" on a slash platform, which yields
							// "photo.jpg".
							if (File.separator.equals("\\")) {
								file = file.replace("/", "\\");
							} else if (File.separator.equals("/")) {
								file = file.replace("\\", "/");
							}
							File localFile = new File(d, new File(file).getName());
							if (localFile.exists()) {
								FileManager.copyFile(localFile, new File(fileDir, removeInvalidCharacters(localFile.getName())));
							}
						}
						if (thumbnail != null) {
							if (File.separator.equals("\\")) {
								thumbnail = thumbnail.replace("/", "\\");
							} else if (File.separator.equals("/")) {
								thumbnail = thumbnail.replace("\\", "/");
							}
							File localFileThumb = new File(d, new File(thumbnail).getName());
							if (localFileThumb.exists()) {
								FileManager.copyFile(localFileThumb, new File(fileDir, removeInvalidCharacters(localFileThumb.getName())));
							}
						}

					}

				} finally {
					cursor.close();
				}

			}

			// Stages each changed pf_files entry once, under files/<feature_uuid>. The change log
			// may list a feature several times, and the type of the first row read is the one
			// acted on.
			private void addFiles(SQLiteDatabase db, File pfFilesDir) throws SQLException {
				SQLiteCursor cursor = db.rawQuery("select c.feature_uuid, c.change_type, p.type, p.filename "
						+ "from gpkg_change_log c join gpkg_feature_uuids f on (f.feature_uuid = c.feature_uuid) "
						+ "join pf_files p on (p.id = f.feature_id) where c.table_name = 'pf_files'",
						new String[] {});
				try {
					Set<String> seenUuids = new HashSet<String>();
					while (cursor.moveToNext()) {
						String uuid = cursor.getString(0);
						if (!seenUuids.add(uuid)) {
							continue;
						}
						String changeType = cursor.getString(1);
						String type = cursor.getString(2);
						String filename = cursor.getString(3);

						File fileDir = new File(pfStageDir, "files/" + uuid);
						fileDir.mkdirs();
						File d = new File(pfFilesDir, uuid);
						if (d.isDirectory()) {
							// An updated GeoPackage is sent as its own change file built from the
							// server revision. With syncGeoPackages false, nothing is copied for
							// it. Any other change or file type copies every file in the folder.
							if ("UPDATE".equals(changeType) && "application/vnd.ogc.gpkg".equals(type)) {
								if (syncGeoPackages) {
									File localGpkg = new File(d, filename);
									if (staged)
									{
										// In staged mode the change file is read from the staged
										// companion database of the nested package.
										localGpkg = StagedChangesHelper.getStagedDatabaseFile(localGpkg);
									}
									SQLiteDatabase gpkgDb = GeoPackageManager.getInstance().getSQLiteDatabase(localGpkg);
									try
									{
										// A null portfolio base revision, or no recorded server
										// revision for this file, leaves rev null, and that
										// produces a full change file for the nested package.
										String rev = baseRevision == null ? null
												: getServerRevisionForGpkg(portfolioId, uuid, staged);
										File changeFile = GeoPackageManager.getInstance().getChangeFile(
												rev == null ? null : UUID.fromString(rev), gpkgDb);
										if (changeFile != null) {
											changeFile.renameTo(new File(fileDir, removeInvalidCharacters(filename)));
										}
									}
									finally
									{
										if (gpkgDb != null)
										{
											gpkgDb.close();
										}
									}
								}

							} else {
								// Guarded by the isDirectory check above; subfolders are passed to
								// copyFile as they are.
								for (File f : d.listFiles()) {
									FileManager.copyFile(f, new File(fileDir, removeInvalidCharacters(f.getName())));
								}
							}
						}
					}

				} finally {
					cursor.close();
				}
			}
		};
	}
	
	/**
	 * Keeps letters, digits, dots and hyphens and turns every other character into an underscore.
	 * Example: "Site Plan (v2).gpkg" becomes "Site_Plan__v2_.gpkg".
	 */
	protected static String removeInvalidCharacters(String name)
	{
		return name.replaceAll("[^a-zA-Z0-9.-]", "_");
	}

	public static String getServerRevisionForGpkg(int portfolioId, String uuid)
	{
		return getServerRevisionForGpkg(portfolioId, uuid, false);
	}
	
	/**
	 * Staged mode reads staged_revision_uuid, otherwise revision_uuid. The lookup is keyed by the
	 * current server URL, so each server has its own rows, and callers treat null as "no recorded
	 * revision".
	 */
	public static String getServerRevisionForGpkg(int portfolioId, String uuid, boolean staged)
	{
		String column = (staged ? "staged_" : "") + "revision_uuid"; 
		return SQL.selectString(
				"select " + column +  " from user.gpkg_server_revisions "
						+ "where server_url = ? and portfolio_id = ? and feature_uuid = ?",
				new Object[] { PXServerCommunication.getServerUrl(), portfolioId, uuid });
	}

	/**
	 * Produces {"gpkgRevisions": ..., each entry with fileUuid, baseRevision and knownRevisions}.
	 * It returns null when there are no syncable nested packages. org.json accumulate stores a
	 * single value for the first call and turns the key into an array on the second. A file with
	 * no recorded server revision carries only fileUuid.
	 */
	public static String getGpkgRevisionsString(SQLiteDatabase db, int portfolioId, File pfFilesDir) {
		List<File> files = getAllLocalSyncableGeoPackageFiles(db, pfFilesDir);
		if (files.isEmpty()) {
			return null;
		}
		JSONObject gpkgRevsContainer = new JSONObject();
		for (File file : files) {
			String uuid = file.getParentFile().getName();
			JSONObject gpkgRev = new JSONObject();
			gpkgRev.put("fileUuid", uuid);
			String revision = getServerRevisionForGpkg(portfolioId, uuid);
			if (revision != null) {
				gpkgRev.put("baseRevision", revision);
				try (SQLiteDatabase revisionDb = GeoPackageManager.getInstance().getSQLiteDatabase(file)) {
					List<UUID> knownRevs = RevisionsDAO.getAllRevisionsFromRevision(revisionDb,
							UUID.fromString(revision));
					for (UUID knownRev : knownRevs) {
						gpkgRev.accumulate("knownRevisions", knownRev.toString());
					}
				} catch (SQLException e) {
					LOG.error(PortfolioGpkgDAO.class, e.getMessage(), e);
				}
			}
			gpkgRevsContainer.accumulate("gpkgRevisions", gpkgRev);
		}
		return gpkgRevsContainer.toString();
	}

	/**
	 * Only files that exist on disk at pfFilesDir/<feature_uuid>/<filename> are returned. A query
	 * error is logged and whatever was collected is returned.
	 */
	public static List<File> getAllLocalGeoPackageFiles(SQLiteDatabase db, File pfFilesDir)
	{
		List<File> files = new LinkedList<File>();
		SQLiteCursor cursor = null;
		try {
			cursor = db
					.rawQuery(
							"select f.filename, u.feature_uuid from pf_files f join gpkg_feature_uuids u on (u.table_name = 'pf_files' and feature_id = f.id) where f.type = 'application/vnd.ogc.gpkg'",
							new String[] {});
			while (cursor.moveToNext()) {
				String filename = cursor.getString(0);
				String featureUuid = cursor.getString(1);
				File gpkgFile = new File(pfFilesDir, featureUuid + "/" + filename);
				if (gpkgFile.isFile()) {
					files.add(gpkgFile);
				}
			}
		} catch (SQLException e) {
			LOG.error(PortfolioGpkgDAO.class, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return files;
	}
	
	/**
	 * Performs the same lookup as getAllLocalGeoPackageFiles, then keeps only files that
	 * GeoPackageManager opens and reports as syncable.
	 */
	public static List<File> getAllLocalSyncableGeoPackageFiles(SQLiteDatabase db, File pfFilesDir)
	{
		List<File> files = new LinkedList<File>();
		SQLiteCursor cursor = null;
		try {
			cursor = db
					.rawQuery(
							"select f.filename, u.feature_uuid from pf_files f join gpkg_feature_uuids u on (u.table_name = 'pf_files' and feature_id = f.id) where f.type = 'application/vnd.ogc.gpkg'",
							new String[] {});
			while (cursor.moveToNext()) {
				String filename = cursor.getString(0);
				String featureUuid = cursor.getString(1);
				File gpkgFile = new File(pfFilesDir, featureUuid + "/" + filename);
				if (gpkgFile.isFile()) {
					files.add(gpkgFile);
				}
			}
		} catch (SQLException e) {
			LOG.error(PortfolioGpkgDAO.class, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		List<File> syncableFiles = new ArrayList<File>();
		for (File file : files)
		{
			GeoPackage gpkg = GeoPackageManager.getInstance().getGeoPackage(file.getAbsolutePath(), false);
			if (gpkg != null && gpkg.isSyncableGeoPackage())
			{
				syncableFiles.add(file);
			}
		}
		return syncableFiles;
	}

	/**
	 * The file UUID is the name of the folder that contains the GeoPackage, following the
	 * files/<uuid>/<name> layout.
	 */
	@ScriptCallable
	public static void updateGpkgRevision(int portfolioId, File gpkgFile, boolean updateServerRevision) throws SQLException {
		String fileUuid = gpkgFile.getParentFile().getName();
		updateGpkgRevision(portfolioId, gpkgFile, fileUuid, updateServerRevision);
	}
	
	/**
	 * Records the file's latest normal and staged revisions for the current server. When no
	 * revision_uuid is found a row is inserted. Otherwise the staged value is always replaced, and
	 * the normal value changes only when updateServerRevision is true.
	 */
	@ScriptCallable
	public static void updateGpkgRevision(int portfolioId, File gpkgFile, String fileUUID, boolean updateServerRevision) throws SQLException {
		Revision rev = RevisionsDAO.getLatestRevision(gpkgFile, false, false);
		Revision stagedRev = RevisionsDAO.getLatestRevision(gpkgFile, true, false);
		String revisionUuid = rev == null ? null : rev.getRevision().toString();
		String stagedRevisionUuid = stagedRev == null ? null : stagedRev.getRevision().toString();
		String curRevision = SQL
				.selectString(
						"select revision_uuid from user.gpkg_server_revisions where server_url = ? and portfolio_id = ? and feature_uuid = ?",
						new Object[] { PXServerCommunication.getServerUrl(), portfolioId, fileUUID });
		if (curRevision == null) {
			SQL.execute(
					"insert into user.gpkg_server_revisions (server_url, portfolio_id, feature_uuid, revision_uuid, staged_revision_uuid) values (?, ?, ?, ?, ?)",
					new Object[] { PXServerCommunication.getServerUrl(), portfolioId, fileUUID, revisionUuid, stagedRevisionUuid });
		} else {
			if (!updateServerRevision) {
				revisionUuid = curRevision;
			}
			SQL.execute(
					"update user.gpkg_server_revisions set revision_uuid = ?, staged_revision_uuid = ? where server_url = ? and portfolio_id = ? and feature_uuid = ?",
					new Object[] { revisionUuid, stagedRevisionUuid, PXServerCommunication.getServerUrl(), portfolioId, fileUUID });

		}
	}

	
	/**
	 * Overload that creates revisions and works in normal (non-staged) mode.
	 */
	public static boolean checkStatusOfInnerGeoPackages(SQLiteDatabase pfDatabase, int portfolioId,
			UUID fromRevision) throws SQLException {
		return checkStatusOfInnerGeoPackages(pfDatabase, portfolioId, fromRevision, true);
	}

	/**
	 * Overload that works in normal (non-staged) mode.
	 */
	public static boolean checkStatusOfInnerGeoPackages(SQLiteDatabase pfDatabase, int portfolioId,
			UUID fromRevision, boolean createNewRevision) throws SQLException {
		return checkStatusOfInnerGeoPackages(pfDatabase, portfolioId, fromRevision, createNewRevision, false);
	}
	
	/**
	 * Only revisable packages that have a gpkg_revisions table are checked. In dry-run mode
	 * (createNewRevision false) the method returns true at the first package with unrevisioned
	 * changes or a head different from the server revision. Otherwise it revises each such
	 * package, logs a pf_files UPDATE for it and returns false. An exception for one package is
	 * logged and the loop moves on.
	 */
	public static boolean checkStatusOfInnerGeoPackages(SQLiteDatabase pfDatabase, int portfolioId,
			UUID fromRevision, boolean createNewRevision, boolean staged) throws SQLException {
		List<File> innerGpkgFiles = getAllLocalSyncableGeoPackageFiles(pfDatabase,
				new File(new File(pfDatabase.getPath()).getParentFile(), "files"));
		List<UUID> allRevisions = null;
		for (File gpkgFile : innerGpkgFiles) {
			LOG.verbose(PortfolioGpkgDAO.class, "Checking Status Of Inner Geopackage : " + gpkgFile.getAbsolutePath());
			try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(gpkgFile)) {
				if (GeoPackageManager.getInstance().isRevisable(db) && GeoPackageManager.hasTable(db, "gpkg_revisions")) {
					// Upgrading package revision tables is opt-in and defaults to false.
					if (PropertyManager.booleanValueForKey("UPGRADE_GEOPACKAGES",  false)) {
						RevisionsDAO.init(db);
					}
					StagedChangesHelper.setupChangeStaging(db, staged);
					UUID revisionUUID = null;
					Revision rev = RevisionsDAO.getLatestRevision(db, staged, false);
					String fileUuid = gpkgFile.getParentFile().getName();
					String serverRev = getServerRevisionForGpkg(portfolioId, fileUuid, staged);
					if (serverRev == null && staged)
					{
						// no staged server revision saved, fall back to the normal server revision
						serverRev = getServerRevisionForGpkg(portfolioId, fileUuid, false);
					}
					// A staged package with no staged revision yet gets its first staged revision
					// parented on the server revision.
					if (rev == null && staged && serverRev != null)
					{
						//we can generate a revision, use the last synced revision
						revisionUUID = UUID.fromString(serverRev);
					}
					else
					{
						revisionUUID = rev == null ? null : rev.getRevision();
					}
					if (ChangeFileDAO.hasUnrevisionedChanges(db, staged)) {
						if (!createNewRevision)
						{
							return true;
						}
						ChangeFileDAO.createNewRevision(db, UUID.randomUUID(), revisionUUID, staged);
						rev = RevisionsDAO.getLatestRevision(db, staged);
					}
					// A null server revision counts as different, so a never-synced package with
					// any revision is reported as changed.
					if (rev != null && !rev.getRevision().toString().equals(serverRev)) {
						if(createNewRevision)
						{
							//this stuff only needs to happen if we are going to create a change file.
							if (allRevisions == null) {
								allRevisions = RevisionsDAO.getAllRevisionsFromRevision(pfDatabase, fromRevision, staged);
							}
							if (staged)
							{
								//copy the pf_files feature of the inner gpkg to the staged tables;
								//the inner gpkg is always reported as being a modify.
								SQLiteCursor cursor = null;
								String featureId = null;
								try
								{
									// Maps the nested file's UUID back to its pf_files row id,
									// which the staged copy needs.
									cursor = pfDatabase.rawQuery("select feature_id from gpkg_feature_uuids where feature_uuid = ?", 
											new String[] { fileUuid });
									if (cursor.moveToNext())
									{
										featureId = cursor.getString(0);
									}
								}
								finally
								{
									if (cursor != null)
									{
										cursor.close();
									}
								}
								if (featureId != null)
								{
									StagedChangesHelper.copyFeatureToStagedIfRequired("pf_files", featureId, null, pfDatabase);
								}
							}
							// The target table is the normal or staged change log, as chosen by
							// StagedChangesHelper. This entry is what makes addFiles later pack a
							// nested change file for this package.
							pfDatabase
									.execSQL("insert into "
											+ StagedChangesHelper.getTableName(pfDatabase, "gpkg_change_log", staged)
											+ " (table_name, feature_uuid, change_type) "
											+ "values ('pf_files', ?, 'UPDATE')", new Object[] { fileUuid });
						}
						else
						{
							return true;
						}
					}
				}
			} catch (Exception e) {
				LOG.error(PortfolioGpkgDAO.class,
						"Unable to determine geopackage revision status : " + gpkgFile, e);
			}
		}
		return false;
	}

	private static String getBaseFileNameForPortfolioGpkg(File pfGpkgFile) throws SQLException {
		try (SQLiteDatabase pfDb = GeoPackageManager.getInstance().getSQLiteDatabase(pfGpkgFile)) {
			return getBaseFileNameForPortfolioGpkg(pfDb);
		}
	}

	/**
	 * Example: a blank or whitespace title with id 12 gives "portfolio-12". Otherwise the title is
	 * sanitized for use as a file name. Used for the .pf and .pfc names.
	 */
	private static String getBaseFileNameForPortfolioGpkg(SQLiteDatabase pfDb) throws SQLException {
		Portfolio pf = new Portfolio();
		populateBaseData(pf, pfDb, true);
		String title = pf.getTitle();
		if (title == null || title.trim().equals("")) {
			return "portfolio-" + pf.getId();
		}
		return StringUtils.sanitizeForFilename(title);
	}

	/**
	 * Repairs px_location_media rows whose stored path is not an existing file by looking for
	 * files/<location_uuid>/<basename>. For images it also creates a PNG thumbnail when one is
	 * missing. New paths are collected in maps and written only after the cursor loop ends.
	 * Returns at once when the files folder is absent.
	 */
	public static void fixLocationMediaInPfGpkg(File pfGpkgFile, int portfolioId) throws Exception {
		File filesDir = new File(PXPortfolioManager.getPortfolioBaseDirectory("" + portfolioId), "files");
		if (!filesDir.isDirectory()) {
			return;
		}
		try (SQLiteDatabase pfDb = GeoPackageManager.getInstance().getSQLiteDatabase(pfGpkgFile)) {
			SQLiteCursor cursor = null;
			try {
				cursor = pfDb.rawQuery("select id, location_uuid, file, mime_type from px_location_media",
						new String[] {});
				Map<Integer, String> filePathMap = new HashMap<Integer, String>();
				Map<Integer, String> thumbPathMap = new HashMap<Integer, String>();
				while (cursor.moveToNext()) {
					int id = cursor.getInt(0);
					String uuid = cursor.getString(1);
					String filePath = cursor.getString(2);
					String mimeType = cursor.getString(3);
					// Rows with no path, or with a path that still points at a file, are left
					// alone.
					if (filePath == null || new File(filePath).isFile()) {
						continue;
					}
					String filename = filePath;
					// Example: "C:\media\img.jpg" becomes "C:/media/img.jpg" and then "img.jpg".
					filename = filename.replace("\\", "/");
					if (filename.contains("/")) {
						filename = filename.substring(filename.lastIndexOf("/") + 1);
					}
					File f = new File(filesDir, uuid + "/" + filename);
					if (!f.isFile()) {
						continue;
					}
					filePathMap.put(id, f.getAbsolutePath());
					// Non-image media, or media with no MIME type, only get their file path
					// corrected.
					if (mimeType == null || !mimeType.startsWith("image/")) {
						continue;
					}
					File thumbFile = FileManager.getThumbnailFile(f);
					if (!thumbFile.isFile()) {
						Bitmap bitmap = GraphicsFactory.decodeFile(f.getAbsolutePath());
						if (bitmap != null) {
							// The thumbnail is scaled to fit within 256x256 while keeping the
							// aspect ratio.
							Bitmap thumb = Image.scaleBitmapMaintainAspectRatio(bitmap, 256, 256);
							if (thumb != null) {
								OutputStream out = null;
								try {
									out = new BufferedOutputStream(new FileOutputStream(thumbFile));
									thumb.compress(Bitmap.Format.PNG, 80, out);
								} finally {
									if (out != null) {
										try {
											out.flush();
										} catch (Throwable t) {
										}
										try {
											out.close();
										} catch (Throwable t) {
										}
									}
								}
							}
						}
					}
					// Records a thumbnail path only when the thumbnail now exists, either found
					// already or just written.
					if (thumbFile.isFile()) {
						thumbPathMap.put(id, thumbFile.getAbsolutePath());
					}
				}
				if (!filePathMap.isEmpty()) {
					for (Map.Entry<Integer, String> entry : filePathMap.entrySet()) {
						pfDb.execSQL("update px_location_media set file = ? where id = ?",
								new Object[] { entry.getValue(), entry.getKey() });
					}
				}
				if (!thumbPathMap.isEmpty()) {
					for (Map.Entry<Integer, String> entry : thumbPathMap.entrySet()) {
						pfDb.execSQL("update px_location_media set thumbnail = ? where id = ?",
								new Object[] { entry.getValue(), entry.getKey() });
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (pfDb != null) {
					pfDb.close();
				}
			}
		}
	}
	
	/**
	 * Maps four known tables, matched by exact upper-case name, to fixed labels. Any other table
	 * is named by its gpkg_contents identifier. A missing row or a query error falls back to the
	 * raw table name.
	 */
	@ScriptCallable
	public static String getDisplayType(SQLiteDatabase db, Change change)
	{
		if (change.getTableName().equals("PF_FILES"))
		{
			return "Feature Type 'Files'";
		}
		else if (change.getTableName().equals("PX_LOCATIONS"))
		{
			return "Feature Type 'Markers'";
		}
		else if (change.getTableName().equals("BM_BOOKMARKS"))
		{
			return "Feature Type 'Bookmarks'";
		}
		else if (change.getTableName().equals("PX_LOCATION_MEDIA"))
		{
			return "Feature Type 'Marker Media'";
		}
		else
		{
			SQLiteCursor cursor = null;
			try
			{
				cursor = db.rawQuery("select identifier from gpkg_contents where table_name = ?", new String[] { change.getTableName() });
				if (cursor.moveToNext())
				{
					return "GeoPackage layer '" + cursor.getString(0) + "'";
				}
			}
			catch (SQLException e)
			{
				LOG.error(PortfolioGpkgDAO.class, "Unable to determine title for geopackage content " + change
						.getTableName());
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		return change.getTableName();
	}
	
	/**
	 * Looks up a display title for the changed feature. Known tables use their name or title
	 * column. Other tables use the column whose gpkg_data_columns meaning is 'title', or id when
	 * there is none. Any SQL error or missing row returns the feature UUID.
	 */
	@ScriptCallable
	public static String getTitle(SQLiteDatabase db, Change change)
	{
		SQLiteCursor cursor = null;
		try
		{
			if (change.getTableName().equals("PF_FILES")) 
			{
				cursor = db.rawQuery("select pff.title from pf_files pff left join gpkg_feature_uuids gfu on pff.id = gfu.feature_id where gfu.feature_uuid = ?", new String[] { change.getFeatureUUID() });
				if (cursor.moveToNext())
				{
					return cursor.getString(0);
				}
			}
			else if (change.getTableName().equals("PX_LOCATIONS"))
			{
				cursor = db.rawQuery("select name from px_locations where uuid = ?", new String[] { change.getFeatureUUID() });
				if (cursor.moveToNext())
				{
					return cursor.getString(0);
				}
			}
			else if (change.getTableName().equals("BM_BOOKMARKS"))
			{
				cursor = db.rawQuery("select pfb.name from bm_bookmarks pfb left join gpkg_feature_uuids gfu on pfb.sequence_id = gfu.feature_id where gfu.feature_uuid = ?", new String[] { change.getFeatureUUID() });
				if (cursor.moveToNext())
				{
					return cursor.getString(0);
				}
			}
			else if (change.getTableName().equals("PX_LOCATION_MEDIA"))
			{
				cursor = db.rawQuery("select pflm.title from px_location_media pflm left join gpkg_feature_uuids gfu on pflm.id = gfu.feature_id where gfu.feature_uuid = ?", new String[] { change.getFeatureUUID() });
				if (cursor.moveToNext())
				{
					return cursor.getString(0);
				}
			}
			else
			{
				cursor = db.rawQuery("select column_name from gpkg_data_columns where table_name = ? and meaning = 'title'", new String[] { change.getTableName() });
				String column = "id";
				if (cursor.moveToNext())
				{
					column = cursor.getString(0);
				}
				// Closed before the variable is reused for the second query, because the finally
				// block only closes the last cursor.
				cursor.close();
				// The table and column names are concatenated into the SQL, and only the feature
				// UUID is bound.
				cursor = db.rawQuery("select gpkgt." + column + " from " + change.getTableName() + " gpkgt left join gpkg_feature_uuids gfu on gpkgt.id = gfu.feature_id where gfu.feature_uuid = ?", new String[] { change.getFeatureUUID() });
				if (cursor.moveToNext())
				{
					return cursor.getString(0);
				}
			}
		}
		catch (SQLException e)
		{
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return change.getFeatureUUID();
	}

	
	/**
	 * Records the revisions only when id is non-null, the name ends in .gpkg in any case, and the
	 * package is revisable, and then always overwrites the normal revision. The cached database is
	 * released whenever fileUUID is non-null, whether or not anything was recorded.
	 */
	@ScriptCallable
	public static void addGpkgServerRevision(File file, Integer id, String fileUUID) {
		if (id != null && file.getName().toUpperCase().endsWith(".GPKG") && 
				isRevisableGeoPackage(file)) {
			try {
				updateGpkgRevision(id, file, fileUUID, true);
			} catch (SQLException e) {
				LOG.error(PortfolioDataDownloader.class, e.getMessage(), e);
			}
		}
		if (fileUUID != null)
		{
			GeoPackageManager.getInstance().releaseSQLiteDatabase(file.getAbsolutePath());
		}
	}

	/**
	 * Opens the package only to ask whether it is revisable. An open error is logged and gives
	 * false.
	 */
	public static boolean isRevisableGeoPackage(File gpkg) {
		SQLiteDatabase db = null;
		try {
			db = GeoPackageManager.getInstance().getSQLiteDatabase(gpkg);
			return GeoPackageManager.getInstance().isRevisable(db);
		} catch (SQLException e) {
			LOG.error(PortfolioDataDownloader.class, e.getMessage(), e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return false;
	}
	
	/**
	 * Reads latestRevision from the pf_json of the given portfolio row. Returns null when the row
	 * or the key is missing; a value that is not a valid UUID makes UUID.fromString throw, which
	 * is not caught here.
	 */
	public static UUID getLatestRevision(SQLiteDatabase db, int portfolioId)
	{
		SQLiteCursor cursor = null;
		UUID uuid = null;
		try
		{
			cursor = db.rawQuery("select pf_json from pf_portfolio where id = ?", new String[] { Integer.valueOf(portfolioId).toString()});
			if (cursor.moveToNext())
			{
				String json = cursor.getString(0);
				JSONObject obj = new JSONObject(json);
				if (obj.has("latestRevision"))
				{
					String latestRevison = obj.getString("latestRevision");
					if (latestRevison != null)
					{
						uuid = UUID.fromString(latestRevison);
					}
				}
			}
		}
		catch (SQLException e)
		{
			LOG.error(PortfolioDataDownloader.class, e.getMessage(), e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return uuid;
	}
	
	/**
	 * No root revisions counts as valid. Otherwise every non-null root revision of the change file
	 * must exist in the portfolio database, and the first missing one returns false. An open error
	 * is logged and leaves the result as it was. Nested packages are checked only when asked.
	 */
	public static boolean isValidChangeFile(File portfolioGPKG, File portfolioChangesGPKG, boolean checkInnerGeoPackages)
	{
		List<RevisionNode> changeFileRootNodes = RevisionsDAO.getRootNodes(portfolioChangesGPKG);
		boolean isValidChangeFile = true;
		if (changeFileRootNodes == null || changeFileRootNodes.isEmpty())
		{
			// If the change doesn't have a root, it must not have been revised.  
			isValidChangeFile = true;
		}
		else
		{
			for (RevisionNode changeFileRootNode : changeFileRootNodes)
			{
				if (changeFileRootNode.getUuid() != null)
				{
					try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioGPKG))
					{
						isValidChangeFile = RevisionsDAO.hasRevision(db, changeFileRootNode.getUuid());
						if (!isValidChangeFile) {
							return false;
						}
					}
					catch (SQLException e)
					{
						LOG.error(ChangeFileDAO.class, e.getMessage(), e);
					}
				}
			}
		}
		if (isValidChangeFile && checkInnerGeoPackages)
		{
			isValidChangeFile = hasValidGeoPackages(portfolioGPKG, portfolioChangesGPKG);
		}
		return isValidChangeFile;
	}
	
	/**
	 * Stricter than the file-based check: no roots gives false, and the result is true only when
	 * at least one non-null root exists and every non-null root is found in knownRevisions. A null
	 * set gives false as soon as there is a non-null root.
	 */
	public static boolean isValidChangeFile(Set<String> knownRevisions, File portfolioChangesGPKG)
	{
		List<RevisionNode> changeFileRootNodes = RevisionsDAO.getRootNodes(portfolioChangesGPKG);
		boolean isValidChangeFile = false;
		if (changeFileRootNodes == null || changeFileRootNodes.isEmpty())
		{
			// If the change doesn't have a root, it must not have been revised.  
			isValidChangeFile = false;
		}
		else
		{
			for (RevisionNode changeFileRootNode : changeFileRootNodes)
			{
				if (changeFileRootNode.getUuid() != null)
				{
					if (knownRevisions == null || !knownRevisions.contains(changeFileRootNode.getUuid()))
					{
						return false;
					}
					else
					{
						isValidChangeFile = true;
					}
				}
			}
		}
		return isValidChangeFile;
	}
	
	/**
	 * Pairs nested packages by file name and parent UUID folder and validates each pair's roots
	 * without recursing further. Open errors are logged and the result stays true.
	 */
	private static boolean hasValidGeoPackages(File portfolioGPKG, File portfolioChangesGPKG)
	{
		try (SQLiteDatabase pfDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioGPKG))
		{
			List<File> innerGpkgFiles = getAllLocalGeoPackageFiles(pfDatabase,
					new File(new File(pfDatabase.getPath()).getParentFile(), "files"));
			try (SQLiteDatabase changeFileDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioChangesGPKG))
			{
				List<File> changeFileGeoPackages = getAllLocalGeoPackageFiles(pfDatabase,
						new File(new File(changeFileDatabase.getPath()).getParentFile(), "files"));
				if (changeFileGeoPackages != null)
				{
					for (File changeGpkg : changeFileGeoPackages)
					{
						String name = changeGpkg.getName();
						String uuid = changeGpkg.getParentFile().getName();
						for (File f1 : innerGpkgFiles)
						{
							if (f1.getName().equals(name) && f1.getParentFile().getName().equals(uuid))
							{
								if (!isValidChangeFile(f1, changeGpkg, false))
								{
									return false;
								}								
							}
						}
					}
				}
			}
			catch (SQLException e)
			{
				LOG.error(PortfolioGpkgDAO.class, e.getMessage(), e);
			}
		}
		catch (SQLException e)
		{
			LOG.error(PortfolioGpkgDAO.class, e.getMessage(), e);
		}
		return true;
	}
	
	/**
	 * Returns the first feature UUID mapped to this table and feature id, or null when there is
	 * none or the query fails.
	 */
	public static String getFeatureUUID(SQLiteDatabase pfDatabase, String tableName, String columnName, Integer featureId)
	{
		try
		{
			try (SQLiteCursor cursor = pfDatabase.rawQuery(
							"select feature_uuid from gpkg_feature_uuids where table_name = ? and feature_id = ?",
							new String[] { tableName, featureId + "" }))
			{
				if (cursor.moveToNext())
				{
					return cursor.getString(0);
				}
			}
		} catch (SQLException e)
		{
			LOG.error(PortfolioGpkgDAO.class, e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Only data_json is rewritten, and only when the instance has a feature UUID. The UPDATE entry
	 * in the change log carries an ISO-8601 UTC timestamp, and the script function then refreshes
	 * whether the sync button is shown.
	 */
	@ScriptCallable
    public static void updateForm(String portfolioGPKG, FormInstance form) {
        try (SQLiteDatabase pfDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(new File(portfolioGPKG))) {
            String featureUUID = PortfolioGpkgDAO.getFeatureUUID(pfDatabase, "html_form_instance", "form_instance_id", form.getId());
            if (featureUUID != null) {
            	
				pfDatabase.execSQL("update html_form_instance set data_json = ? "
								+ "where form_instance_id = ?",
						new Object[] { form.getJson(), form.getId() });
            	pfDatabase.execSQL(
						"insert into gpkg_change_log(table_name, feature_uuid, change_type, change_date) "
								+ "values (?, ?, ?, strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))",
						new Object[] { "html_form_instance",
								featureUUID, "UPDATE" });
                Functions.callFunction("CheckShouldShowSyncButton");
            }
            else
            {
            	LOG.error(PortfolioGpkgDAO.class, "Unable to update form instance. No feature UUID found for form : " + form.getId());
            }
        } catch (SQLException e) {
            LOG.error(PortfolioGpkgDAO.class, e.getMessage(), e);
        }
    }
    
    /**
     * Inserts the instance, gives the highest form_instance_id a new random feature UUID, and logs
     * it as an INSERT. The UUID lands on the new row only if that row has the highest id.
     */
    @ScriptCallable
    public static void addForm(String portfolioGPKG, Integer userId, String name, String description, Form form, String dataJson) {
        try (SQLiteDatabase pfDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(new File(portfolioGPKG))) {
            pfDatabase.execSQL(
					"insert into html_form_instance (form_id, form_instance_name, form_instance_description, form_revisor, date_modified, data_json) "
							+ "values (?, ?, ?, ?, strftime('%Y-%m-%dT%H:%M:%fZ', 'now'), ?)",
					new Object[] { form.getId(), name, description, userId, dataJson });
			String featureUuid = UUID.randomUUID().toString();
			pfDatabase.execSQL(
					"insert into gpkg_feature_uuids (table_name, column_name, feature_id, feature_uuid) "
							+ "values (?, ?, (select max(form_instance_id) from html_form_instance), ?)",
					new Object[] { "html_form_instance", "form_instnace_id",
							featureUuid });
			pfDatabase.execSQL(
					"insert into gpkg_change_log(table_name, feature_uuid, change_type, change_date) "
							+ "values (?, ?, ?, strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))",
					new Object[] { "html_form_instance", featureUuid,
							"INSERT" });

            Functions.callFunction("CheckShouldShowSyncButton");
        } catch (SQLException  e) {
            LOG.error(PortfolioGpkgDAO.class, e.getMessage(), e);
        }
    }

}

/*
 * Downloads, side-loads, synchronizes and caches portfolios, each kept as a SQLite GeoPackage
 * named portfolio-<id>.gpkg plus a files folder, inside a per-user, per-server directory. Listing
 * takes portfolios from the server when online and from user.cached_portfolios when offline.
 * Fetching goes through getPortfolio, which, under a non-blocking lock, either downloads a full
 * export or runs performSync; performSync uploads a change-file or requests an export since a
 * revision, then applies the returned change-file through ChangeFileDAO with hooks that move media
 * and inner GeoPackage files. cachePortfolio records metadata and the last synced revision uuid,
 * which later syncs read back as their starting point. Static state is shared by all calls: the
 * master portfolio, an optional progress task manager, the fetch lock and a once-per-session flag
 * for scanning side-loaded exports.
 */
package net.dorroria.productx.portfolios;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.LockableSQLiteDatabase;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.events.EventManager;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.revisions.Change;
import net.dorroria.ccps.geopackage.revisions.ChangeFileDAO;
import net.dorroria.ccps.geopackage.revisions.ChangeHook;
import net.dorroria.ccps.geopackage.revisions.ChangeResponse;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.revisions.SyncStatus;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.sync.Revision;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.http.BasicAuthHttpClientWrapper;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.HttpClientManager;
import net.dorroria.ccps.http.HttpHost;
import net.dorroria.ccps.http.HttpRequest;
import net.dorroria.ccps.http.HttpResponse;
import net.dorroria.ccps.http.TeapotException;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.json.SendResponse;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.obj.image.FileImageRetriever;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.PXServerCommunication;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.ServerMetadata;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.tasks.progress.ProgressTask;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;
import net.dorroria.ccps.util.EncryptionUtil;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.util.PackagedResource;
import net.dorroria.ccps.util.StringUtils;
import net.dorroria.ccps.util.ZipUtils;
import net.dorroria.productx.obj.panel.map.overlay.feature.location.MarkerTypes;
import net.dorroria.productx.obj.panel.map.overlay.feature.location.PXLocationFeatureSource;
import net.dorroria.productx.portfolios.events.PortfolioPermissionsChangedEvent;
import net.dorroria.productx.portfolios.merge.PortfolioMergeException;
import net.dorroria.productx.portfolios.merge.PortfolioMerger;
import net.dorroria.productx.portfolios.staging.StagedChangesReport;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager class for retrieving/syncing portfolios.
 */
public class PXPortfolioManager implements CCPSLoadable{
	
	private static final Logger LOG = LoggerFactory.getLogger();
	
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, i.e. thirty minutes; every download and upload call in this
	 * class passes this value as its timeout.
	 */
	public static final int TIMEOUT = 30 * 60 * 1000;
	/**
	 * The server is asked for icons 100 density-independent units square, converted to pixels here
	 * so the requested size follows the screen density.
	 */
	private static final int ICON_WIDTH	= GraphicsFactory.convertDipsToPixels(100);
	private static final int ICON_HEIGHT = GraphicsFactory.convertDipsToPixels(100);
	
	/** 
	 * Refetch entire portfolios no more frequently than every 5 minutes.
	 */
	private static final long REFETCH_TIME = 5 * 60 * 1000;
	
	/**
	 * getPortfolio uses tryLock rather than lock, so a second concurrent fetch does not wait: it
	 * skips all network work and only reads the local GeoPackage. The fairness flag only affects
	 * threads that block in lock().
	 */
	private static Lock fetchLock = new ReentrantLock(true);
	/**
	 * Name of the scratch directory under the user portfolios directory that importPortfolioExport
	 * wipes and refills; getDownloadedPortfolios skips a folder with this name so it is never
	 * listed as a portfolio.
	 */
	public static final String PF_TMP_DIR_NAME = "tmp";
	
	/**
	 * Set only by openMasterPortfolio and read by the master and overlay getters, which return
	 * null until that method has run once.
	 */
	private static MasterPortfolio masterPortfolio;
	
	/**
	 * Makes sure the master portfolio's files directory exists, downloads the master GeoPackage
	 * only when it is not yet on disk, then builds, caches and selects the master portfolio and
	 * stores it in the static field. Download failures propagate as HttpClientException or
	 * IOException.
	 */
	@ScriptCallable
	public static Portfolio openMasterPortfolio() throws HttpClientException, IOException, InterruptedException {
		File userDir = getUserPortfoliosDirectory();
		File masterPortfolioDir = new File(userDir, MasterPortfolio.MASTER_ID.toString());
		File portfolioFilesDir = new File(masterPortfolioDir, "files");
		// Directories are created only when the master portfolio directory is missing; an existing
		// master directory is taken to already contain its files folder.
		if(!masterPortfolioDir.exists() || !masterPortfolioDir.isDirectory()) {
			portfolioFilesDir.mkdirs();
		}
		// The master GeoPackage sits at a fixed relative path under the files folder; whether that
		// file exists is the only thing that decides if a download happens.
		File masterGpkg = new File(portfolioFilesDir.getPath(), "/57e2d889-b3c1-4e4b-bb9a-ba955782a66a/master-geopackage.gpkg");
		if(!masterGpkg.exists()) {
			// Because the download runs only when the file is absent, deleting it with
			// resetMasterGeoPackage is what forces a fresh copy on the next open.
			FileDownloader.downloadFileFromConnectedHost("/wes/OfflinePortfolio/export?type=master", masterGpkg, TIMEOUT);
		}
		// createMasterPortfolio also writes the cache row and the selected_portfolio_id
		// preference, so opening the master portfolio changes the selected portfolio.
		MasterPortfolio masterPf = createMasterPortfolio();
		((MasterPortfolio) masterPf).setMasterGeoPackageFile(masterGpkg);
		masterPortfolio = masterPf;
		return masterPortfolio;
	}
	
	/**
	 * Builds the master portfolio object with its fixed id, title and description, records it in
	 * user.cached_portfolios and makes it the selected portfolio. A JSONException is only logged
	 * as a warning; the portfolio is returned either way.
	 */
	public static MasterPortfolio createMasterPortfolio() {
		MasterPortfolio masterPortfolio = new MasterPortfolio();
		masterPortfolio.setId(MasterPortfolio.MASTER_ID);
		masterPortfolio.setTitle("Master Portfolio");
		masterPortfolio.setDescription("Master Portfolio.");
		
		try {
			cachePortfolio(masterPortfolio);
			// An UPDATE changes only an existing preference row; if no selected_portfolio_id row
			// exists, nothing is written.
			SQL.execute("UPDATE user.preferences SET value=? WHERE key='selected_portfolio_id'", new Object[] {masterPortfolio.getId()});
		} catch (JSONException e) {
			LOG.warn(PXPortfolioManager.class, "Failed to cache master portfolio");
		}
		
		return masterPortfolio;
	}
	
	@ScriptCallable
	public static void syncMasterGeoPackage(MasterPortfolio portfolio) {
		NetworkStatus status = NetworkStatus.getInstance();
		if (!status.isOnline()) {
			return;
		}
		boolean success = false;
		GeoPackage masterGpkg = GeoPackageManager.getInstance().getGeoPackage(portfolio.getMasterGeoPackageFile().getDownloadContentUrl(), false);
		// Returns early when the GeoPackage manager does not know this file or cannot supply its
		// file.
		if (masterGpkg == null || masterGpkg.getGeoPackageFile() == null) return;
		// The database is closed by try-with-resources when the sync finishes or fails.
		try (SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(masterGpkg.getGeoPackageFile())) {
			String localRevision = ((MasterPortfolio)portfolio).getLocalMasterGeoPackageRevision();
			if(ChangeFileDAO.hasUnrevisionedChanges(database)) {
				Revision rev = RevisionsDAO.getLatestRevision(database);
				// Pending edits are first grouped under a new random revision whose parent is the
				// current latest one, before the change-file is generated.
				ChangeFileDAO.createNewRevision(database, UUID.randomUUID(), rev.getRevision());					
				// Only the first "file:" prefix is removed to turn the returned string into a
				// path, e.g. "file:/data/m.pfc" becomes "/data/m.pfc".
				String changeFile = GeoPackageManager.getInstance().generateChangeFile(masterGpkg).replaceFirst("file:", "");
				success = ((MasterPortfolio)portfolio).syncLocalChangesToRemoteMaster(new File(changeFile), localRevision);
			} else if (!localRevision.equals(((MasterPortfolio)portfolio).getRemoteMasterGeoPackageRevision())) {
				success = ((MasterPortfolio)portfolio).syncRemoteChangesToLocalMaster(null, localRevision);
			}
			else {
				success = true;
			}
		} catch (SQLException e) {
			LOG.debug(PXPortfolioManager.class, "Could not get local master GeoPackage revision", e);
		}
	}
	
	@ScriptCallable
	public static void resetMasterGeoPackage(MasterPortfolio portfolio) {
		File masterGpkg = new File(portfolio.getMasterGeoPackageFile().getDownloadContentUrl());
		if (masterGpkg.exists()) {
			masterGpkg.delete();
		}
	}
	
	@ScriptCallable
	public static Integer getMasterPortfolioId() {
		return MasterPortfolio.MASTER_ID;
	}
	
	/**
	 * Returns the portfolio stored by openMasterPortfolio, or null if it has not been opened in
	 * this process.
	 */
	public static MasterPortfolio getMasterPortfolio() {
		return masterPortfolio;
	}
	
	/**
	 * Shortcut that asks for both overlays enabled.
	 */
	@ScriptCallable
	public static PortfolioOverlayGroup getGoMobileServices() {
		return getGoMobileServices(true, true);
	}
	
	@ScriptCallable
	public static PortfolioOverlayGroup getGoMobileServices(boolean enableDevices, boolean enableDeviceTracks) {
		if(masterPortfolio == null) 
			return null;
		if(masterPortfolio.getGoMobileServices() == null) {
			String path = "/wes/DBWMS/GOMOBILE?request=GetCapabilities&SERVICE=WMS";
			// The capabilities URL is the connected host's base URI followed by the fixed WMS
			// path.
			String url = BasicCredentials.HARDCODED_HOST.toURI() + path;
			WMSRemoteServiceEntity devicesService = new WMSRemoteServiceEntity(url, null);
			List<RemoteServiceEntity> layers = devicesService.createLayers();
			List<Overlay> overlays = new ArrayList<Overlay>();
			for(RemoteServiceEntity l : layers) {
				// The name check ignores case; if several layers match, each one is added as an
				// overlay and the last one becomes the stored devices overlay.
				if(l.getEnabledLayerName().equalsIgnoreCase("devices")) {
					Overlay devicesOverlay = l.createOverlay(enableDevices, l.getTitle(), l.getEnabledLayerName());
					overlays.add(devicesOverlay);
					masterPortfolio.setDevicesOverlay(devicesOverlay);
				}
			}
			PortfolioOverlayGroup goMobileServices = new PortfolioOverlayGroup("GoMobile Service Layers", "GoMobile Services", overlays);
			masterPortfolio.setGoMobileServices(goMobileServices);
		}
		return masterPortfolio.getGoMobileServices();
	}
	
	@ScriptCallable
	public static Overlay getGoMobileDevicesOverlay() {
		// Returns null until a master portfolio has been opened; otherwise whatever devices
		// overlay was stored when the overlay group was built.
		if(masterPortfolio != null) {
			return masterPortfolio.getDevicesOverlay();
		}
		return null;
	}
	
	@ScriptCallable
	public static Overlay getGoMobileDeviceTracksOverlay() {
		// Returns null until a master portfolio has been opened.
		if(masterPortfolio != null) {
			return masterPortfolio.getDeviceTracksOverlay();
		}
		return null;
	}

	/**
	 * Get all available portfolios from the server and convert into Portfolio objects.
	 */
	@ScriptCallable
	public static List<PortfolioEntity> getAvailablePortfolios() {
		// The ONLY_OPEN_PORTFOLIO_LEAF_NODES property chooses between a flat list of un-nested
		// portfolios and the tree of root portfolios and groups.
		return getAvailablePortfolios(PropertyManager.booleanValueForKey("ONLY_OPEN_PORTFOLIO_LEAF_NODES").booleanValue());
	}
	
	@ScriptCallable
	public static List<Portfolio> getDownloadedPortfolios() {
		List<Portfolio> downloaded = new ArrayList<Portfolio>();
		File pfDirectory = getUserPortfoliosDirectory();
		if(pfDirectory.isDirectory()) {
			for(File pfRoot : pfDirectory.listFiles()) {
				if(pfRoot.isDirectory() && !pfRoot.getName().equals(PF_TMP_DIR_NAME)) {
					// The folder name is used as the portfolio id, e.g. folder "42" maps to
					// 42/portfolio-42.gpkg.
					File pfGPKG = getPortfolioGpkgFile(pfRoot.getName());
					if(pfGPKG.isFile()) {
						Portfolio pf = new Portfolio();
						pf.populateFromGPKG(pfGPKG, true, false, true);
						pf.setFileSize(StringUtils.generateFileSizeString(FileUtils.sizeOfDirectory(pfRoot)));
						downloaded.add(pf);
					}
				}
			}
		}
		return downloaded;
	}
	
	@ScriptCallable
	public static List<Portfolio> newPortfolioArray() {
		return new ArrayList<>();
	}
	
	/**
	 * First imports any side-loaded exports (failures are only logged), then reads portfolios and
	 * groups from the server when online, or from the cache when offline, and links them into a
	 * tree. With topLevelOnly the result holds the portfolios not nested under another listed
	 * portfolio; otherwise it holds root portfolios followed by root groups.
	 */
	public static List<PortfolioEntity> getAvailablePortfolios(boolean topLevelOnly) {
		try {
			checkForPortfolioExports();
		} catch (Exception e) {
			LOG.error(PXPortfolioManager.class, e.getMessage(), e);
		}
		List<PortfolioEntity> result = new ArrayList<>();
		// Insertion-ordered maps keep the server's order and de-duplicate by id; a repeated id
		// replaces the earlier value but keeps its first position.
		Map<Integer, Portfolio> availablePortfolios = new LinkedHashMap<>();
		Map<Integer, PortfolioGroup> availableGroups = new LinkedHashMap<>();

		List<Portfolio> rootPortfolios = new ArrayList<>();
		List<PortfolioGroup> rootGroups = new ArrayList<>();

		try {
			if(NetworkStatus.getInstance().isOnline()) {
				final Object jsonObject = JsonHelper.getJsonAsJavaObject(BasicCredentials.HARDCODED_HOST, "/wes/px/pf"
						+ "?getAllDescendants=true&iconWidth=" + ICON_WIDTH + "&iconHeight=" + ICON_HEIGHT);
				JSONObject portfoliosJsonObject = null;

				// The server may answer with a bare array or with an object holding "portfolios"
				// and an optional "groups" array; a bare array is wrapped so both shapes go
				// through the same parsing.
				if (jsonObject instanceof JSONArray) {
					portfoliosJsonObject = new JSONObject().put("portfolios", jsonObject);
				} else {
					portfoliosJsonObject = (JSONObject) jsonObject;
				}
				if(portfoliosJsonObject != null) {
					JSONArray portfoliosJsonArray = portfoliosJsonObject.getJSONArray("portfolios");
					for(int i = 0; i < portfoliosJsonArray.length(); i++) {
						JSONObject portfolioJsonObject = portfoliosJsonArray.getJSONObject(i);

						Portfolio portfolio = new Portfolio();
						portfolio.populateFromJSON(portfolioJsonObject, true, true, false);
						availablePortfolios.put(portfolio.getId(), portfolio);
					}

					final JSONArray groupJsonArray = portfoliosJsonObject.optJSONArray("groups");
					if(groupJsonArray != null) {
						for (int i = 0; i < groupJsonArray.length(); i++) {
							final JSONObject groupJsonObject = groupJsonArray.getJSONObject(i);

							PortfolioGroup portfolioGroup = new PortfolioGroup();
							portfolioGroup.populateFromJSON(groupJsonObject);
							availableGroups.put(portfolioGroup.getId(), portfolioGroup);
						}
					}

				}
			} else {
				// Offline, only rows cached for the current server URL are used and no groups are
				// loaded; each portfolio gets only id, title, description, type, icon and
				// thumbnail.
				List<HashMap<String, Object>> rows = SQL.selectObjects(
						"SELECT id, title, description, type, icon, thumbnail FROM user.cached_portfolios WHERE server_url=?",
						new Object[] { PXServerCommunication.getServerUrl() });
				if(rows != null) {
					for(HashMap<String, Object> row : rows) {
						Portfolio portfolio = new Portfolio();
						// Cached ids are stored as text and parsed here; a non-numeric id throws,
						// and the outer catch then shows an alert while the portfolios read so far
						// are still linked and returned.
						portfolio.setId(Integer.parseInt((String)row.get("id")));
						portfolio.setTitle((String)row.get("title"));
						portfolio.setDescription((String)row.get("description"));
						portfolio.setPortfolioType((String)row.get("type"));
						portfolio.setIconUrl((String)row.get("icon"));
						portfolio.setThumbUrl((String)row.get("thumbnail"));
	
						availablePortfolios.put(portfolio.getId(), portfolio);
					}
				}
			}
		} catch (Exception e) {
			// The alert is shown, but the tree is still built from whatever was parsed before the
			// failure.
			LOG.errorShowAlert(PXPortfolioManager.class, "Error in getAvailablePortfolios", e);
		}

		// Starts with every id; each portfolio whose parent is also listed is removed. With ids 1
		// (no parent), 2 (parent 1) and 3 (parent 9, not listed), the set ends as {1, 3}.
		Set<Integer> leafIds = new HashSet<>(availablePortfolios.keySet());
		for(Portfolio p : availablePortfolios.values()) {
			Integer parentId = p.getParentId();
			// A portfolio becomes a root only when it has no group and either no parent or a
			// parent missing from the list. A portfolio with a group id is never a root, so if
			// that group is not listed it appears nowhere in the tree result.
			if(parentId != null) {
				Portfolio parentPortfolio = availablePortfolios.get(parentId);
				if(parentPortfolio != null) {
					parentPortfolio.addInnerPortfolio(p);
					leafIds.remove(p.getId());
				} else {
					if(p.getGroupId() == null)
						rootPortfolios.add(p);
				}
			} else {
				if(p.getGroupId() == null)
					rootPortfolios.add(p);
			}

			final Integer groupId = p.getGroupId();
			if(groupId != null) {
				final PortfolioGroup groupPortfolio = availableGroups.get(groupId);
				if(groupPortfolio != null) {
					groupPortfolio.addInnerPortfolio(p);
				}
			}
		}

		// Groups nest in the same way: a group whose parent group is absent, or that has none,
		// becomes a root group.
		for(PortfolioGroup g : availableGroups.values()) {
			final Integer parentId = g.getParentId();
			if(parentId != null) {
				final PortfolioGroup parentGroup = availableGroups.get(parentId);
				if(parentGroup != null) {
					parentGroup.addInnerGroup(g);
				} else {
					rootGroups.add(g);
				}
			} else {
				rootGroups.add(g);
			}
		}

		if(topLevelOnly) {
			// retainAll on the key-set view removes the matching entries from the map itself, so
			// values() then holds only the kept portfolios.
			availablePortfolios.keySet().retainAll(leafIds);
			result.addAll(availablePortfolios.values());
		} else {
			result.addAll(rootPortfolios);
			result.addAll(rootGroups);
		}

		return result;
	}
	
	/**
	 * Makes the side-load scan run once per session; it runs again only after the setter resets
	 * the flag or when a caller passes reCheck as true.
	 */
	private static boolean hasCheckedForPortfolioExports = false;
	/**
	 * Optional; while it is null no progress tasks are started, finished or failed anywhere in
	 * this class.
	 */
	private static ProgressTaskManager progressTaskManager;

	@ScriptCallable
	public static void setHasCheckedForPortfolioExports(boolean hasCheckedForPortfolio) {
		PXPortfolioManager.hasCheckedForPortfolioExports = hasCheckedForPortfolio;
	}
	
	/**
	 * The default scan does not force a recheck, filters on no portfolio and resolves overwrites
	 * with the script function "BasicOverwriteResolution".
	 */
	private static void checkForPortfolioExports() throws Exception {
		checkForPortfolioExports(false, FunctionBasedCallback.createCallback("BasicOverwriteResolution"));
	}
	
	@ScriptCallable
	public static void checkForPortfolioExports(boolean reCheck, FunctionBasedCallback overwriteResolution) throws Exception {
		checkForPortfolioExports(reCheck, overwriteResolution, null);
	}
	
	@ScriptCallable
	public static void checkForPortfolioExports(boolean reCheck, FunctionBasedCallback overwriteResolution, Integer portfolioId) throws Exception {
		boolean shouldDisconnectGeoPackages = true;
		try {
			if (!reCheck && PXPortfolioManager.hasCheckedForPortfolioExports) {
				//this method should check for exports with every login, but GeoPackages should only be disconnected at startup
				shouldDisconnectGeoPackages = false;
				return;
			}
			
			// The flag is set before any work, so a failure part-way through does not cause
			// another automatic scan in this session.
			PXPortfolioManager.hasCheckedForPortfolioExports = true;
			
			List<PackagedResource> packagedResources = EnvironmentFactory.getAllPackagedResources("pf");
			if (packagedResources != null && !packagedResources.isEmpty()) {
				File portfoliosDir = getUserPortfoliosDirectory();
				// The asset folder is wiped and recreated so copies left over from an earlier run
				// are never imported.
				File tmpDir = new File(portfoliosDir, "tmpAssets");
				if (tmpDir.exists()) {
					FileManager.deleteRecursive(tmpDir);
				}
				tmpDir.mkdirs();
				
				for (PackagedResource res : packagedResources) {
					// Only packaged names ending in .pf are copied; packaged .pfc files are not
					// imported here.
					if (!res.getName().endsWith(".pf")) continue;
					
					File assetFile = new File(tmpDir, res.getName());
					InputStream in = null;
					OutputStream out = null;
					
					try {
						in = new BufferedInputStream(res.openStream());
						out = new BufferedOutputStream(new FileOutputStream(assetFile));
						
						FileManager.copyFile(in, out);
					}
					finally {
						// Streams are closed in finally with errors swallowed; the output is
						// flushed before closing so buffered bytes reach the file that is imported
						// next.
						if (in != null) {
							try { in.close(); } catch (Throwable t) {}
						}
						if (out != null) {
							try { out.flush(); } catch (Throwable t) {}
							try { out.close(); } catch (Throwable t) {}
						}
					}
					
					// Each copied asset is deleted right after its import; the whole folder is
					// removed once the loop ends.
					if (assetFile.isFile()) {
						importPortfolioExport(assetFile, null, overwriteResolution, reCheck, portfolioId);
						assetFile.delete();
					}
				}
				
				FileManager.deleteRecursive(tmpDir);
			}
			
			List<File> dirs = new LinkedList<File>();
			
			// AUTO_LOAD_DATA_FROM_EXTERNAL_STORAGE selects all external storage directories;
			// otherwise only the primary one is scanned.
			if (PropertyManager.booleanValueForKey("AUTO_LOAD_DATA_FROM_EXTERNAL_STORAGE", false)) {
				dirs.addAll(EnvironmentFactory.getAllExternalStorageDirectories());
			}
			else {
				dirs.add(EnvironmentFactory.getExternalStorageDirectory());
			}
			
			final boolean enableChangeFileLoading = PropertyManager.booleanValueForKey("ENABLE_CHANGE_FILE_SIDE_LOADING", true);
			
			for (File dir : dirs) {
				File[] pfExports = dir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// ".+\.pfc?" matches names with at least one character before ".pf" or
						// ".pfc", e.g. "a.pf" and "a.pfc", but not ".pf" or "a.pfcx". With
						// side-loading off, only ".pf" names are accepted.
						return enableChangeFileLoading ? name.matches(".+\\.pfc?") : name.matches(".+\\.pf");
					}
				});
				
				if(pfExports != null && pfExports.length > 0) {
					List<File> pfExportFiles = new ArrayList<File>();
					pfExportFiles.addAll(Arrays.asList(pfExports));
					
					//import .pf files first so change files can be applied after
					Collections.sort(pfExportFiles, new Comparator<File>() { 
						@Override
						public int compare(File f1, File f2)
						{
							// Equal kinds compare as 0, and Collections.sort is stable, so each
							// kind keeps its listFiles order; [b.pfc, a.pf, c.pf] sorts to [a.pf,
							// c.pf, b.pfc].
							boolean isChangefile1 = f1.getName().endsWith(".pfc");
							boolean isChangefile2 = f2.getName().endsWith(".pfc");
						    if(isChangefile1 == isChangefile2) {
						    	return 0;
						    }
						    return isChangefile1 ? 1 : -1;
						} 
					});
				
					for(File pfExport : pfExportFiles) {
						importPortfolioExport(pfExport, null, overwriteResolution, reCheck, portfolioId);
					}
				} else if (portfolioId != null) {
					// Shown for each scanned directory that holds no exports, but only when a
					// particular portfolio was requested.
					Display.showCustomAlert(I18N.getString("no_change_files"), I18N.getString("no_change_files_for_portfolio"), I18N.getString("ok"));
				}
			}
		}
		finally {
			if (shouldDisconnectGeoPackages) {
				// Runs on every completed or failed scan, but not on the early return for an
				// already-done scan.
				GeoPackageManager.getInstance().disconnect();
			}
		}
	}
	
	@ScriptCallable
	public static void importPortfolioExport(File pfExport, FunctionBasedCallback conflictResolution) throws Exception {
		importPortfolioExport(pfExport, conflictResolution, false);
	}
	
	@ScriptCallable
	public static void importPortfolioExport(File pfExport, FunctionBasedCallback conflictResolution, boolean reCheck) throws Exception {
		importPortfolioExport(pfExport, conflictResolution, null, reCheck);
	}
	
	@ScriptCallable
	public static void importPortfolioExport(File pfExport, FunctionBasedCallback conflictResolution, FunctionBasedCallback overwriteResolution, boolean reCheck) throws Exception {
		importPortfolioExport(pfExport, conflictResolution, overwriteResolution, reCheck, null);
	}
	
	@ScriptCallable
	public static void importPortfolioExport(String pfExport, FunctionBasedCallback conflictResolution, FunctionBasedCallback overwriteResolution, boolean reCheck) throws Exception {
		importPortfolioExport(new File(pfExport), conflictResolution, overwriteResolution, reCheck, null);
	}
	
	@ScriptCallable
	public static void importPortfolioExport(File pfExport, FunctionBasedCallback conflictResolution, FunctionBasedCallback overwriteResolution, boolean reCheck, Integer portfolioId) throws Exception {
		// The test is a plain suffix "pfc", so "x.pfc" counts as a change-file.
		boolean isChangefile = pfExport.getName().endsWith("pfc");
		
		File portfoliosDir = getUserPortfoliosDirectory();
		File tmpDir = new File(portfoliosDir, PF_TMP_DIR_NAME);
		if (tmpDir.exists()) {
			FileManager.deleteRecursive(tmpDir);
		}
		
		// A random subfolder under the freshly wiped scratch folder keeps each import's extraction
		// separate.
		tmpDir = new File(tmpDir, UUID.randomUUID().toString());
		boolean serverMatches = false;
		Portfolio portfolio = null;
		
		tmpDir.mkdirs();
		// The pattern accepts only names made of characters other than slash or backslash ending
		// in ".gpkg", e.g. "portfolio-7.gpkg" but not "files/u1/a.gpkg", so only a top-level
		// GeoPackage is extracted.
		ZipUtils.unzip(pfExport, tmpDir, "[^/\\\\]+\\.gpkg");
		
		File tmpGpkgFile = null;
		// The first .gpkg in listing order is taken as the portfolio GeoPackage.
		for (File f : tmpDir.listFiles()) {
			if (f.getName().endsWith(".gpkg")) {
				tmpGpkgFile = f;
				break;
			}
		}
		
		if(tmpGpkgFile != null && tmpGpkgFile.exists()) {
			portfolio = PortfolioGpkgDAO.loadMinimalPortfolio(tmpGpkgFile);
			serverMatches = serversMatch(portfolio.getServerUrl(), PXServerCommunication.getServerUrl());
		}
		
		try {
			// safety check
			if (!serverMatches) return;
			if (portfolio == null) return;
			if (portfolioId != null && !portfolio.getId().equals(portfolioId)) return;
			
			File pfDir = new File(portfoliosDir, "" + portfolio.getId());
			String gpkgFilename = getPortfolioGpkgFilename("" + portfolio.getId());
			File pfGpkgFile = new File(pfDir, gpkgFilename);
			if(!pfGpkgFile.exists()) {
				// A change-file for a portfolio with no local GeoPackage is ignored.
				if(!isChangefile) {
					// After a full unzip, the portfolio is reloaded from its final location, its
					// media paths are fixed, it is cached, and the server revision of every inner
					// GeoPackage is recorded (a null feature set means all of them).
					ZipUtils.unzip(pfExport, pfDir);
					if(pfGpkgFile.exists()) {
						portfolio = PortfolioGpkgDAO.loadMinimalPortfolio(pfGpkgFile);
						PortfolioGpkgDAO.fixLocationMediaInPfGpkg(pfGpkgFile, portfolio.getId());
						cachePortfolio(portfolio);
						updateAllLocalGpkgRevisions(pfGpkgFile, portfolio.getId().intValue(), null);
					}
				}
			} else {
				if(!isChangefile) {
					if(RevisionsDAO.isNewer(pfGpkgFile, tmpGpkgFile)) {
						//prompt to overwrite local .pf data with updated .pf file
						boolean overwrite = true;
						// Overwriting is the default; a callback changes it only when it returns a
						// Boolean.
						if(overwriteResolution != null) {
							overwriteResolution.setArgs(portfolio.getTitle());
							Object result = overwriteResolution.finished();
							if(result != null && result instanceof Boolean) {
								overwrite = ((Boolean)result).booleanValue();
							}
						}
						if(overwrite) {
							File stageDir = new File(pfDir, "stage");
							if(stageDir.isDirectory()) {
								// Staged copies are dropped while holding the StagedChangesHelper
								// class monitor, so code synchronizing on that class cannot
								// interleave with the unstage-and-delete.
								synchronized (StagedChangesHelper.class) {
									StagedChangesHelper.unstageAllDatabases();
									FileManager.deleteRecursive(stageDir);
								}
							}
							
							Portfolio selectedPortfolio = (Portfolio)Global.get("SelectedPortfolio");
							// When the portfolio being replaced is the selected one, its "pf"
							// attachment and every GeoPackage handle in its folder are released
							// before the folder is deleted and recreated. Otherwise the new export
							// is unzipped over the existing folder.
							if(selectedPortfolio != null && selectedPortfolio.getId() != null && selectedPortfolio.getId().equals(portfolio.getId())) {
								DataModel.getInstance().detachDatabase("pf");
								for(String gpkg : GeoPackageManager.getInstance().listGeoPackages(pfDir.getAbsolutePath())) {
									GeoPackageManager.getInstance().releaseSQLiteDatabase(gpkg);
								}
								FileManager.deleteRecursive(pfDir);
								pfDir.mkdirs();
							}
							ZipUtils.unzip(pfExport, pfDir);
							if(pfGpkgFile.exists()) {
								portfolio = PortfolioGpkgDAO.loadMinimalPortfolio(pfGpkgFile);
								PortfolioGpkgDAO.fixLocationMediaInPfGpkg(pfGpkgFile, portfolio.getId());
								cachePortfolio(portfolio);
								updateAllLocalGpkgRevisions(pfGpkgFile, portfolio.getId().intValue(), null);
								
								// This runs whenever any portfolio is selected, not only this one;
								// the new file is then attached as "pf" and stored as the selected
								// portfolio.
								if (selectedPortfolio != null) {
									DataModel.getInstance().attachDatabase("pf", pfGpkgFile.getAbsolutePath(), null);
									Global.put("SelectedPortfolio", portfolio);
								}
							}
						}
					} else {
						// An export that is not newer only refreshes the cache row, and only when
						// offline and not forced, so the portfolio stays listed offline.
						if(!NetworkStatus.getInstance().isOnline() && !reCheck) {
							cachePortfolio(portfolio);
						}
					}
				} else {
					// A change-file is applied with no progress task, no base revision and no
					// revision updates. A failure shows an alert; success re-runs the media path
					// fix.
					ChangeResponse response = applyPortfolioGpkgChangefile(null, pfExport, pfGpkgFile, null, portfolio.getId(), false, conflictResolution, false, false);
					if(response != null && response.getStatus().isFailed()) {
						Display.showCustomAlert(I18N.getString("import_failed_alert"), response.getStatus().getFailure(), I18N.getString("ok"));
					}
					else if (pfGpkgFile.exists()) {
						PortfolioGpkgDAO.fixLocationMediaInPfGpkg(pfGpkgFile, portfolio.getId());
					}
				}
			}
		}
		finally {
			FileManager.deleteRecursive(tmpDir);
		}
	}

	/**
	 * Return portfolio with supplied id.
	 */
	@ScriptCallable
	public static Portfolio getPortfolio(Integer id, boolean attemptPortfolioSync) {
		if(id != null) {
			try {
				checkForPortfolioExports();
				return getPortfolio(id, null, attemptPortfolioSync);
			} catch (Exception e) {
				LOG.error(PXPortfolioManager.class, e.getMessage(), e);
				return null;
			}
		} else {
			return null;
		}
	}
	
	@ScriptCallable
	public static Portfolio createOfflinePortfolio() {
		Portfolio portfolio = new Portfolio();
		portfolio.setId(-1);
		portfolio.setTitle("Offline Portfolio");
		portfolio.setDescription("Portfolio created for offline use.");
		
		try {
			cachePortfolio(portfolio);
			SQL.execute("UPDATE user.preferences SET value=? WHERE key='selected_portfolio_id'", new Object[] {portfolio.getId()});
		} catch (JSONException e) {
			LOG.warn(PXPortfolioManager.class, "Failed to cache offline portfolio");
		}
		
		return portfolio;
	}
	
	/**
	 * Posts the new portfolio as JSON and returns the id parsed from the server's reply; -1 is
	 * returned when the post is not successful or JSON handling fails.
	 */
	public static Integer createPortfolio(String title, String description, String security, Geometry aoi) {
		Portfolio portfolio = new Portfolio();
		portfolio.setTitle(title);
		portfolio.setDescription(description);
		portfolio.setSecurity(security);
		portfolio.setGeometry(aoi);
		Integer newPortfolioId = -1;
		try {
			SendResponse sendResponse = JsonHelper.postJsonStringForResponse(portfolio.asJSON().toString(), BasicCredentials.HARDCODED_HOST, "/wes/px/pf", null);
			if(sendResponse.isSuccess()) {
				Portfolio createdPortfolio = new Portfolio();
				createdPortfolio.populateFromJSON(new JSONObject(sendResponse.getResponse()));
				newPortfolioId = createdPortfolio.getId();
			}
		} catch (JSONException e) {
			LOG.errorShowAlert(PXPortfolioManager.class, "Failed to create portfolio: ", e);
		}
		
		return newPortfolioId;
	}
	
	/**
	 * Sends the fields with a PUT to the portfolio's own URL and returns the success flag; a
	 * JSONException is alerted and gives false.
	 */
	public static Boolean updatePortfolio(Integer portfolioId, String title, String description, String security, Geometry aoi) {
		Portfolio portfolio = new Portfolio();
		portfolio.setId(portfolioId);
		portfolio.setTitle(title);
		portfolio.setDescription(description);
		portfolio.setSecurity(security);
		portfolio.setGeometry(aoi);
		
		boolean success = false;
		try {
			success = JsonHelper.putJsonString(portfolio.asJSON().toString(), 
					BasicCredentials.HARDCODED_HOST, "/wes/px/pf/" + portfolioId, null);
		} catch (JSONException e) {
			LOG.errorShowAlert(PXPortfolioManager.class, "Failed to create portfolio: ", e);
		}
		
		return success;
	}
	
	/**
	 * Single-attempt fetch with no media callback.
	 */
	private static Portfolio getPortfolio(Integer optId, Portfolio optPortfolio, boolean attemptPortfolioSync) throws HttpClientException {
		return getPortfolio(optId, optPortfolio, false, attemptPortfolioSync, null);
	}
	
	/**
	 * Core fetch. With the lock taken and the device online, a missing folder triggers a full
	 * export and an existing one, if sync is requested, triggers performSync. The local
	 * GeoPackage, if any, is then loaded and optionally cached. A TeapotException resets cached
	 * revisions to each GeoPackage's root revision and retries once. HttpClientException is
	 * rethrown, and other errors return null.
	 */
	private static Portfolio getPortfolio(Integer optId, Portfolio optPortfolio, boolean isRefetchingAfterError, boolean attemptPortfolioSync, FunctionBasedCallback downloadMediaCallback) throws HttpClientException {
		ProgressTask progressTask = new ProgressTask();
		boolean success = false;
		boolean shouldUpdateServerRevision = false;
		// tryLock returns at once. Without the lock this call does no network work and never
		// caches; it only reads whatever GeoPackage is already on disk.
		boolean didAcquireLock = fetchLock.tryLock();
		Set<String> updatedGeopackages = new HashSet<String>();
		UUID latestSyncedServerRevision = null;
		Integer id = null;
		// The id comes from optId when given, otherwise from optPortfolio, so at least one of them
		// must be non-null or a NullPointerException is thrown before the try.
		if (optId != null) {
			id = optId;
		}
		else {
			id = optPortfolio.getId();
		}
		String gpkgFilename = getPortfolioGpkgFilename("" + id);
		File portfolioDir = new File(getUserPortfoliosDirectory(), "" + id);
		File portfolioGPKG = new File(portfolioDir, gpkgFilename);
		LOG.debug(PXPortfolioManager.class, "Loading Portfolio at : " + (portfolioGPKG == null ? "" : portfolioGPKG.getAbsolutePath()));

		try {
			boolean shouldCache = false;
			Set<String> fileUuids = new HashSet<String>();
			Set<String> mediaUuids = new HashSet<String>();

			// Cancels leftover tasks carrying this class's task titles before new ones are
			// started.
			removeAnyStuckTasks();

			NetworkStatus status = NetworkStatus.getInstance(); 
			if (status.isOnline() && didAcquireLock) {
				if (!portfolioDir.exists()) {
					shouldCache = performFullExport(progressTask, id, portfolioDir);
					shouldUpdateServerRevision = true;
					// A null feature set later makes updateAllLocalGpkgRevisions record the server
					// revision of every inner GeoPackage after a full export.
					updatedGeopackages = null;
				} else if (attemptPortfolioSync) {
					SyncStatus syncStatus = performSync(progressTask, id, optId, portfolioDir, optPortfolio, portfolioGPKG);
					shouldCache = syncStatus.isShouldCache();
					progressTask = syncStatus.getProgressTask();
					fileUuids = syncStatus.getFileUuids();
					mediaUuids = syncStatus.getMediaUuids();
					shouldUpdateServerRevision = syncStatus.isUpdatePortfolioRevision();
					updatedGeopackages = syncStatus.getUpdatedGpkgFeatures();
					latestSyncedServerRevision = syncStatus.getLastSyncedPortfolioRevision();
				}
			}

			if(portfolioGPKG.exists()) {
				final Portfolio pf = updatePortfolioGeoPackage(id, optPortfolio, portfolioGPKG, portfolioDir, didAcquireLock, shouldCache, shouldUpdateServerRevision, updatedGeopackages, latestSyncedServerRevision);
				success = true;
				// The callback receives the file and media uuid sets gathered by the sync; after a
				// full export or with no sync they are empty.
				if (downloadMediaCallback != null) {
					downloadMediaCallback.setArgs(fileUuids, mediaUuids);
					downloadMediaCallback.finished();
				}
				return pf;
			} else {
				return null;
			}
		} catch(TeapotException e) {
			LOG.warn(PXPortfolioManager.class, e.getMessage(), e);
			// The retry runs while this call still holds the lock; since the lock is reentrant,
			// the inner tryLock succeeds with a hold count of two, and each level's finally
			// releases one hold.
			if (!isRefetchingAfterError) {
				if(progressTaskManager != null && progressTask.getTitle() != null) {
					if(success) {
						progressTaskManager.taskFinished(progressTask);
					} else {
						progressTaskManager.taskFailed(progressTask);
					}
				}
				// Rewinds the cached revisions to each GeoPackage's first revision, so the retried
				// sync starts from there.
				resetPortfolioRevisions(id.intValue(), portfolioGPKG);
				return getPortfolio(optId, optPortfolio, true, attemptPortfolioSync, downloadMediaCallback);
			} else {
				return null;
			}
		} catch(HttpClientException e) {
			LOG.warn(PXPortfolioManager.class, "Failed to getPortfolio, returning null:", e);
			// Rethrown to the caller once finally has released the lock and reported the task.
			throw e;
		} catch(Exception e) {
			// Other failures are only logged; execution falls through to the final null.
			LOG.warn(PXPortfolioManager.class, "Failed to getPortfolio, returning null:", e);
		} finally {
			if (didAcquireLock) {
				fetchLock.unlock();
				// A task is reported only when a manager exists and a network step gave the task a
				// title; it counts as finished only when the fetch succeeded and the task was not
				// marked failed.
				if(progressTaskManager != null && progressTask.getTitle() != null) {
					if(success && !progressTask.isFailed()) {
						progressTaskManager.taskFinished(progressTask);
					} else {
						progressTaskManager.taskFailed(progressTask);
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * Under the database write lock when one is available, stops staging, merges the staged
	 * portfolio GeoPackage into its baseline, then merges each inner GeoPackage's staged copy that
	 * has change-log rows, and deletes the merged staged files. Staging is then set up again. A
	 * merge exception is logged and staging is still rebuilt.
	 */
	public static void mergeLocalChanges(Portfolio optPortfolio, File portfolioGPKG, SQLiteDatabase database) throws SQLException {
		
		try {
			if (database instanceof LockableSQLiteDatabase)
				((LockableSQLiteDatabase)database).acquireWriteLock();
			
			try {
				//merge any staged changes to the baseline gpkg files
				StagedChangesHelper.unstageAllDatabases(database);	//don't need to keep staging when merging
				File stagedFile = StagedChangesHelper.getStagedDatabaseFile(portfolioGPKG);
				PortfolioMerger.mergeGeoPackages(stagedFile, portfolioGPKG, false);
				//find all master geopackage files in the portfolio
				Map<File, File> filesToMerge = new HashMap<File, File>();
				for(FilePO file : optPortfolio.getFiles()) {
					// Files with this content type are inner GeoPackages; each is mapped from its
					// staged copy to its baseline file.
					if("application/vnd.ogc.gpkg".equals(file.getContentType())) {
						filesToMerge.put(StagedChangesHelper.getStagedDatabaseFile(file.getLocalFile()), file.getLocalFile());
					}
				}
				//Merge only staged geopackages to merge and cleanup all staged geopackage files
				Set<File> filesToDelete = new HashSet<File>();
				// The portfolio's staged file is always deleted, while inner staged files are
				// deleted only when they were merged.
				filesToDelete.add(stagedFile);
				for(Map.Entry<File, File> entry : filesToMerge.entrySet()) {
					if(hasLocalChanges(optPortfolio, entry.getKey())) {
						PortfolioMerger.mergeGeoPackages(entry.getKey(), entry.getValue(), false);
						filesToDelete.add(entry.getKey());
					}
				}
		
				StagedChangesHelper.unstageAllDatabases(database);
				for(File fileToDelete : filesToDelete) {
					FileManager.deleteFile(fileToDelete);
				}
			}
			catch (PortfolioMergeException e) {
				LOG.error(PXPortfolioManager.class, e.getMessage(), e);
			}
			optPortfolio.createStagedProvider();

			// recreate staged databases, apply staged changes
			StagedChangesHelper.setupChangeStaging(database, true);
			enablePortfolioGpkgStagingForSync(database);
			// Clears the column cache because rebuilding staging can change table schemas.
			GeoPackageManager.clearHasTableColumnCache();
			
		} finally {
			// Released in finally so the write lock taken above is always given back, even when
			// setup throws.
			if (database instanceof LockableSQLiteDatabase)
				((LockableSQLiteDatabase)database).releaseWriteLock();
		}
	}
	
	/**
	 * Cancels every task, from any caller, whose title equals one of the three localized titles
	 * used here; it runs only while the manager reports download or upload tasks.
	 */
	private static void removeAnyStuckTasks() {
		if(progressTaskManager != null && (progressTaskManager.hasDownloadTasks() || progressTaskManager.hasUploadTasks())) {
			for(ProgressTask task : progressTaskManager.getProgressTasks())	{
				if(task.getTitle() != null 
						&& (task.getTitle().equals(getDownloadTaskName()) 
								|| task.getTitle().equals(getDownloadChangesTaskNameSync()) 
								|| task.getTitle().equals(getUploadChangesTaskNameSync()))) {
					progressTaskManager.taskCancelled(task);
				}
			}
		}
	}

	@ScriptCallable
	public static boolean isRemoteRevisionDifferent(int portfolioId) {
		NetworkStatus status = NetworkStatus.getInstance(); 
		if (!status.isOnline()) {
			return false;
		}
		String url = "/wes/OfflinePortfolio/revision?portfolioId=" + portfolioId;
		HttpResponse response;
		try {
			HttpRequest request = HttpClientFactory.createHttpGet(url);
			HttpHost host = BasicCredentials.HARDCODED_HOST;
			BasicAuthHttpClientWrapper basicAuthHttpClientWrapper = HttpClientManager.getBasicAuthHttpClient(host);
			response = basicAuthHttpClientWrapper.getHttpClient().execute(host, request);
			// A status passes when its decimal text starts with "2" (e.g. 204) or when it is 418;
			// anything else throws and ends in the catch.
			if ((response == null || !Integer.toString(response.getStatusCode()).startsWith("2")) && response.getStatusCode() != 418) {
				throw new HttpClientException("Download failed, HTTP response code " + response.getStatusCode() + " - " + response.getReasonPhrase() + " URL: " + url, response.getStatusCode());
			}
			String remoteRev = response.getContentAsString();
			UUID remRev = UUID.fromString(remoteRev);
			UUID lastSyncedRev = getLastSyncedRevisionUuid(portfolioId);
			if (lastSyncedRev == null) return false;
			if(!lastSyncedRev.equals(remRev)) {
				return true;
			}
		}
		catch (Exception e) {
			LOG.error(PXPortfolioManager.class, "Could not fetch remote revision", e);
		}

		return false;
	}

	/**
	 * Loads the portfolio from its GeoPackage. With an existing object this is a minimal load
	 * unless five minutes have passed since the last full refresh, while a new object always gets
	 * a full load. When the lock was held and caching was requested, the icon and thumbnail are
	 * saved locally, the cache row is written and inner GeoPackage revisions are recorded.
	 */
	private static Portfolio updatePortfolioGeoPackage(Integer id, Portfolio optPortfolio, File portfolioGPKG, File portfolioDir, boolean didAcquireLock, boolean shouldCache, boolean shouldUpdateServerRevision, Set<String> updatedGPKGFeatures, UUID latestSyncedPortfolioOverride) throws SQLException {
		boolean minimal = true;
		Portfolio portfolio;
		if (optPortfolio != null) {
			portfolio = optPortfolio;
		} else {
			portfolio = new Portfolio();
			minimal = false;
		}
		if(minimal) {
			long curTime = System.currentTimeMillis();
			// REFETCH_TIME is 300,000 ms: after a full refresh at t = 0, a call at t = 200,000
			// stays minimal, while a call at t = 400,000 loads fully and resets the timestamp.
			if(curTime - portfolio.getTimeOfFullRefresh() > REFETCH_TIME) {
				minimal = false;
				portfolio.setTimeOfFullRefresh(curTime);
			}
		}
		portfolio.populateFromGPKG(portfolioGPKG, minimal);
		if(didAcquireLock && shouldCache) {
			String iconURI = cacheImage(portfolioDir, portfolio.getIconUrl(), "icon.png");
			String thumbURI = cacheImage(portfolioDir, portfolio.getThumbUrl(), "thumb.png");
			// Remote URLs are replaced by local file URIs only when the image was actually
			// written.
			if(iconURI != null) {
				portfolio.setIconUrl(iconURI);
			}
			if(thumbURI != null) {
				portfolio.setThumbUrl(thumbURI);
			}
			cachePortfolio(portfolio, shouldUpdateServerRevision, latestSyncedPortfolioOverride);
			updateAllLocalGpkgRevisions(portfolioGPKG, id.intValue(), updatedGPKGFeatures);
		}
		return portfolio;
	}

	/**
	 * Decides the staging mode, then either uploads local changes with a change-file and receives
	 * the server's reply, or downloads an export since a revision, and applies the returned
	 * change-file. If there is no local revision, only metadata is refetched when due. The
	 * returned status carries the updated progress task, caching and revision flags, and the file
	 * and media uuids found in the change-file.
	 */
	private static SyncStatus performSync(ProgressTask progressTask, Integer id, Integer optId, File portfolioDir,
			Portfolio optPortfolio, File portfolioGPKG) throws Exception {
		boolean shouldCache = false;
		boolean updateSyncedServerRevision = true;
		ChangeResponse response = null;
		Set<String> updatedGpkgFeatures = null;
		UUID lastSyncedPortfolioRevision = null;
		// stagedCommitAndPush: a normal staging user with auto-sync of staged media; staged: local
		// staging on without that mode; forceStage: a normal staging user without auto-sync, which
		// adds stage=true to the upload.
		boolean stagedCommitAndPush = optPortfolio.isNormalStagingUser() && optPortfolio.autoSyncStagedMedia();
		boolean staged = StagedChangesHelper.isLocalStagingEnabled() && !stagedCommitAndPush;
		boolean forceStage = optPortfolio.isNormalStagingUser() && !optPortfolio.autoSyncStagedMedia();
		// A fetch by id always refetches; otherwise it refetches only after five minutes, e.g. a
		// last update 301,000 ms ago qualifies.
		boolean refetch = optId != null || ((System.currentTimeMillis() - optPortfolio.getTimeOfLastUpdate()) > REFETCH_TIME);
		if(refetch && optId == null) {
			optPortfolio.setTimeOfLastUpdate(System.currentTimeMillis());
		}
		String refetchString = refetch ? "&refetch=true" : "&refetch=false";

		// The change zip is a sibling of the portfolio folder, e.g. ".../42" becomes ".../42.pfc";
		// any leftover from an earlier run is deleted first.
		File portfolioChangeZipFile = new File(portfolioDir.getAbsolutePath() + ".pfc");
		if(portfolioChangeZipFile.isFile()) {
			portfolioChangeZipFile.delete();
		}

		try (SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioGPKG)) {
			//check for pending local changes to sync to Pro
			enablePortfolioGpkgStagingForSync(database);
			if(stagedCommitAndPush && optPortfolio != null) {
				UUID lastSyncedRev = getLastSyncedRevisionUuid(id, stagedCommitAndPush);
				if(autoSyncGeoPackages()) {
					PortfolioGpkgDAO.checkStatusOfInnerGeoPackages(database, id, lastSyncedRev, true, stagedCommitAndPush);
				}
				File stagedFile = StagedChangesHelper.getStagedDatabaseFile(portfolioGPKG);
				if(hasLocalChanges(optPortfolio, stagedFile)) {
					// In commit-and-push mode, staged local edits are merged into the baseline
					// before revisions are compared, so they are part of the upload.
					mergeLocalChanges(optPortfolio, portfolioGPKG, database);
				}
			}
			UUID lastSyncedRev = getLastSyncedRevisionUuid(id, staged);
			if(autoSyncGeoPackages()) {
				PortfolioGpkgDAO.checkStatusOfInnerGeoPackages(database, id, lastSyncedRev, true, staged);
			}
			// getLatestRevision may create a new revision for pending edits, which then differs
			// from lastSyncedRev and triggers an upload.
			UUID rev = getLatestRevision(database, staged, id);
	
			if(rev != null) {
				//sync local portfolio changes to server
				boolean needsSync = lastSyncedRev != null && rev != null && !lastSyncedRev.equals(rev);			
				if(needsSync) {
					progressTask = performSync(optPortfolio, progressTask, id, lastSyncedRev, portfolioDir, portfolioChangeZipFile, refetchString, database, staged, forceStage, stagedCommitAndPush);
					shouldCache = true;
					if(staged) {
						updateSyncedServerRevision = false;
						updatedGpkgFeatures = new HashSet<String>();
					} else {
						//delete all report files if needed
						for(File file : portfolioDir.listFiles()) {
							if(file.getName().endsWith(".rpt")) {
								FileManager.deleteFile(file);
							}
						}
					}
				} else {
					//perform export from last synced revision
					UUID revision = null;
					if(staged) {
						//don't overwrite staged data with latest revision of published data
						//just request missing published data since last known server revision
						revision = getLastSyncedRevisionUuid(optPortfolio.getId(), false);
						updateSyncedServerRevision = false;
						updatedGpkgFeatures = new HashSet<String>();
					} else {
						revision = rev;
					}
					performExport(progressTask, id, revision, portfolioDir, portfolioChangeZipFile, refetchString, database);
				}
					
				// Whether it is the upload's reply or the export, the server's answer lands in the
				// same change zip.
				if(portfolioChangeZipFile.isFile()) {
					if(portfolioChangeZipFile.length() == 0 && !staged) {
						//empty change-file: record the latest local revision as synced
						lastSyncedPortfolioRevision = rev;
						updateSyncedServerRevision = lastSyncedPortfolioRevision != null;
					}
					else {
						//apply refetched portfolio metadata, markers and permissions
						applyRefetch(portfolioChangeZipFile, portfolioGPKG, id, database, refetch, optPortfolio);
						//apply change-file to local database
						response = applyPortfolioGpkgChangefile(progressTask, portfolioChangeZipFile, portfolioGPKG, new Revision(lastSyncedRev, null), id.intValue(), true, null, false, staged);
						// Caching is added when the change-file applied without a failure status.
						shouldCache |= response != null && !response.getStatus().isFailed();
						if(response != null) {
							// The new synced revision is the portfolio GeoPackage's latest
							// revision after the change-file is applied.
							lastSyncedPortfolioRevision = PortfolioGpkgDAO.getLatestRevision(database, id);
							updateSyncedServerRevision = lastSyncedPortfolioRevision != null;
						}
					}
					portfolioChangeZipFile.delete();
				}
			} else if (refetch) {
				// With no local revision at all, only metadata, markers and permissions are
				// refetched, and the synced revision is left unchanged.
				shouldCache = performRefetch(progressTask, id, refetchString, portfolioChangeZipFile, portfolioGPKG, database, shouldCache, optPortfolio);
				updateSyncedServerRevision = false;
			}
		}

		// Marker types are reloaded because the change-file or refetch may have rewritten
		// px_marker_types.
		MarkerTypes.getInstance().loadAllMarkerTypes();
		SyncStatus status = new SyncStatus(progressTask, shouldCache);
		if(response != null && response.getStatus() != null) {
			status.setFileUuids(response.getStatus().getFileUuids());
			status.setNewMarkerMedia(response.getStatus().isNewMarkerMedia());
			status.setMediaUuids(response.getStatus().getMediaUuids());
		}
		status.setUpdatePortfolioRevision(updateSyncedServerRevision);
		status.setUpdatedGpkgFeatures(updatedGpkgFeatures);
		status.setLastSyncedPortfolioRevision(lastSyncedPortfolioRevision);
		// For normal staging users with a visible map, every GeoPackage cache is cleared and
		// overlays are redrawn to show the synced data.
		if(optPortfolio.isNormalStagingUser() && MapPanel.getDisplayedMapPanel() != null) {
			for(GeoPackage gpkg : GeoPackageManager.getInstance().getAvailableGeoPackages()) {
				GeoPackageManager.getInstance().clearCache(gpkg);
			}
			MapPanel.getDisplayedMapPanel().refreshOverlays();
		}
		return status;
	}
	
	/**
	 * Gives true only when the staged file exists, has a gpkg_change_log table and that table has
	 * at least one row; errors are logged and give false.
	 */
	public static boolean hasLocalChanges(Portfolio optPortfolio, File stagedFile) {
		if(!stagedFile.isFile()) {
			return false;
		}
		SQLiteCursor cursor = null;
		try (SQLiteDatabase stagedDb = GeoPackageManager.getInstance().getSQLiteDatabase(stagedFile)) {
			if(!GeoPackageManager.hasTable(stagedDb, "gpkg_change_log")) {
				return false;
			}
			cursor = stagedDb.rawQuery("select 1 from gpkg_change_log", new String[0]);
			return cursor.moveToNext();
		}
		catch (Exception e) {
			LOG.error(PortfolioMergeException.class, e.getMessage(), e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * These localized titles are also how removeAnyStuckTasks recognizes tasks started by this
	 * class.
	 */
	private static String getDownloadTaskName() {
		return I18N.getString("downloading") + " " + I18N.getString("PORTFOLIO_CAPITALIZED");
	}

	private static String getDownloadChangesTaskNameSync() {
		return I18N.getString("downloading") + " " + I18N.getString("PORTFOLIO_CAPITALIZED") + " " + I18N.getString("changes");
	}

	private static String getUploadChangesTaskNameSync() {
		return I18N.getString("uploading") + " " + I18N.getString("PORTFOLIO_CAPITALIZED") + " " + I18N.getString("changes");
	}

	/**
	 * Downloads the whole portfolio as "<folder>.pf", unzips it into the folder and deletes the
	 * zip once the folder exists. In single-portfolio mode with a default portfolio a "reduced"
	 * export is requested instead of "minimal". Returns true when a zip arrived.
	 */
	private static boolean performFullExport(ProgressTask progressTask, Integer id, File portfolioDir)
			throws JSONException, IOException, HttpClientException {
		boolean shouldCache = false;
		if(progressTaskManager != null) {
			progressTask.setTitle(getDownloadTaskName());
			progressTask.setIndeterminate(true);
			progressTask.setTaskType(ProgressTask.TaskType.DOWNLOAD);
			progressTaskManager.taskStarted(progressTask);
		}			

		// Fetches a "reduced" portfolio instead of a "minimal" portfolio in
		// single portfolio mode when a default portfolio is set
		String type = "minimal";
		if (PropertyManager.booleanValueForKey("SINGLE_PORTFOLIO_MODE")
				&& ServerMetadata.getInstance().getDefaultPortfolioId() != null) {
			type = "reduced";
		}

		File portfolioZipFile = new File(portfolioDir.getPath() + ".pf");
		FileDownloader.downloadFileFromConnectedHost("/wes/OfflinePortfolio/export?portfolioId=" + id + "&type=" + type, portfolioZipFile, TIMEOUT);
		if (portfolioZipFile.exists()) {
			ZipUtils.unzip(portfolioZipFile, portfolioDir);
			if(portfolioDir.exists()) {
				portfolioZipFile.delete();
			}
			shouldCache = true;
		}
		MarkerTypes.getInstance().loadAllMarkerTypes();
		return shouldCache;
	}
	
	/**
	 * Returns the latest revision uuid; in staged mode with no staged revision it falls back to
	 * the last synced one. Pending unrevisioned edits first get a new random revision parented on
	 * that value, e.g. latest R1 plus edits becomes a new revision R2 with parent R1, and R2 is
	 * returned.
	 */
	public static UUID getLatestRevision(SQLiteDatabase database, boolean staged, int portfolioId) throws SQLException {
		Revision rev = RevisionsDAO.getLatestRevision(database, staged, false);
		UUID revision = rev == null ? null : rev.getRevision();
		if(staged && rev == null) {
			revision = PXPortfolioManager.getLastSyncedRevisionUuid(portfolioId, staged);
		}
		
		if(ChangeFileDAO.hasUnrevisionedChanges(database, staged)) {
			ChangeFileDAO.createNewRevision(database, UUID.randomUUID(), revision, staged);
			rev = RevisionsDAO.getLatestRevision(database, staged, false);
			revision = rev == null ? null : rev.getRevision();
		}
		return revision;
	}

	/**
	 * Requests a minimal export since rev (or from the start when rev is null), adding URL-encoded
	 * inner GeoPackage revisions when auto-sync is on, and saves it as the change zip.
	 */
	private static void performExport(ProgressTask progressTask, Integer id, UUID rev, File portfolioDir,
			File portfolioChangeZipFile, String refetchString, SQLiteDatabase database) throws HttpClientException, IOException {
		if(progressTaskManager != null) {
			progressTask.setTitle(getDownloadTaskName());
			progressTask.setIndeterminate(true);
			progressTask.setTaskType(ProgressTask.TaskType.DOWNLOAD);
			progressTaskManager.taskStarted(progressTask);
		}			
		String url = "/wes/OfflinePortfolio/export?portfolioId=" + id + "&type=minimal" + refetchString + (rev != null ? "&revision=" + rev : "");
		String gpkgRevisionsStr = !autoSyncGeoPackages() ? null : PortfolioGpkgDAO.getGpkgRevisionsString(database, id.intValue(), new File(portfolioDir, "files"));
		if(gpkgRevisionsStr != null) {
			gpkgRevisionsStr = URLEncoder.encode(gpkgRevisionsStr, "UTF-8");
		}
		if(gpkgRevisionsStr != null) {
			url += "&gpkgRevs=" + gpkgRevisionsStr;
		}
		FileDownloader.downloadFileFromConnectedHost(url, portfolioChangeZipFile, TIMEOUT);
	}

	/**
	 * Builds a change-file since lastSyncedRev from the staged or the main database and posts it
	 * to the import endpoint; the server's reply is saved as the change zip. Returns the task the
	 * caller should report, which is the download task once data starts arriving.
	 */
	private static ProgressTask performSync(Portfolio pf, ProgressTask progressTask, Integer id, UUID lastSyncedRev,
			File portfolioDir, File portfolioChangeZipFile, String refetchString, SQLiteDatabase database,
			boolean staged, boolean forceStage, boolean stagedCommitAndPush) throws Exception {
		if(progressTaskManager != null) {
			progressTask.setTitle(getUploadChangesTaskNameSync());
			progressTask.setIndeterminate(true);
			progressTask.setTaskType(ProgressTask.TaskType.UPLOAD);
			progressTaskManager.taskStarted(progressTask);
		}
		SQLiteDatabase stagedDb = null;
		File changeFile = null;
		try {
			if(staged) {
				File stagedFile = StagedChangesHelper.getStagedDatabaseFile(database);
				stagedDb = GeoPackageManager.getInstance().getSQLiteDatabase(stagedFile);
			}
			changeFile = PortfolioGpkgDAO.createPortfolioChangefile(id.intValue(), staged ? stagedDb : database, lastSyncedRev, autoSyncGeoPackages(), staged);
		} catch (SQLException e) {
			LOG.error(PXPortfolioManager.class, e.getMessage(), e);
		} finally {
			// Only the staged database opened here is closed; the main database belongs to the
			// caller.
			if(stagedDb != null) {
				stagedDb.close();
			}
		}
		String gpkgRevisionsStr = !autoSyncGeoPackages() ? null : PortfolioGpkgDAO.getGpkgRevisionsString(database, id.intValue(), new File(portfolioDir, "files"));
		if(gpkgRevisionsStr != null) {
			gpkgRevisionsStr = URLEncoder.encode(gpkgRevisionsStr, "UTF-8");
		}
		String url = "/wes/OfflinePortfolio/import?portfolioId=" + id + refetchString;
		if(gpkgRevisionsStr != null) {
			url += "&gpkgRevs=" + gpkgRevisionsStr;
		}
		// Staged modes also send the last published revision so the server can stage new
		// change-files against it.
		if(staged || stagedCommitAndPush) {					
			//send latest published revision uuid for staging of new change files
			UUID latestRev = getLastSyncedRevisionUuid(id, false);
			if(latestRev != null) {
				url += "&revision=" + latestRev;
			}
			if(forceStage) {
				url += "&stage=true";
			}
		}
		if(progressTaskManager != null) {
			//transition progress bar from uploading to downloading changes
			final ProgressTask uploadTask = progressTask;
			final ProgressTask downloadTask = new ProgressTask(getDownloadChangesTaskNameSync(), true, ProgressTask.TaskType.DOWNLOAD);
			FileDownloader.downloadFileFromPost(BasicCredentials.HARDCODED_HOST, url, changeFile, portfolioChangeZipFile, TIMEOUT, new FileDownloader.DataReceivedCallback() {
				@Override
				public void receivedData() {
					progressTaskManager.taskFinished(uploadTask);
					progressTaskManager.taskStarted(downloadTask);
				}
			});
			progressTask = downloadTask;
		} else {
			FileDownloader.downloadFileFromPost(BasicCredentials.HARDCODED_HOST, url, changeFile, portfolioChangeZipFile, TIMEOUT, null);
		}
		return progressTask;
	}

	/**
	 * Downloads a minimal export with the refetch flag and applies only its portfolio metadata,
	 * marker types, templates and permissions; the given caching flag is returned unchanged when
	 * no file arrived.
	 */
	private static boolean performRefetch(ProgressTask progressTask, Integer id, String refetchString,
			File portfolioChangeZipFile, File portfolioGPKG, SQLiteDatabase database, boolean shouldCache, Portfolio pf) throws Exception {
		if(progressTaskManager != null) {
			progressTask = new ProgressTask(getDownloadTaskName(), true, ProgressTask.TaskType.DOWNLOAD);
			progressTaskManager.taskStarted(progressTask);
		}			
		String url = "/wes/OfflinePortfolio/export?portfolioId=" + id + "&type=minimal" + refetchString;
		FileDownloader.downloadFileFromConnectedHost(url, portfolioChangeZipFile, TIMEOUT);
		if(portfolioChangeZipFile.isFile()) {
			shouldCache = applyRefetch(portfolioChangeZipFile, portfolioGPKG, id, database, true, pf);
		}
		return shouldCache;
	}
	
	@ScriptCallable
	public static Portfolio downloadFullPortfolioForOfflineUse(final PortfolioDownloadInfo downloadInfo) {
		ProgressTask progressTask = null;
		final Portfolio portfolio = downloadInfo.getPortfolio();
		try {
			if(progressTaskManager != null) {
				progressTask = new ProgressTask(getDownloadTaskName(), true, ProgressTask.TaskType.DOWNLOAD);
				progressTaskManager.taskStarted(progressTask);
			}
			String gpkgFilename = getPortfolioGpkgFilename("" + portfolio.getId());
			final File portfolioDir = new File(getUserPortfoliosDirectory(), "" + portfolio.getId());
			final File portfolioGPKG = new File(portfolioDir, gpkgFilename);
			boolean shouldCache = false;
			// Clears any earlier abort so a previous cancel does not stop this download.
			FileDownloader.setAbortDownloads(false);
			// Cancelling from the screen mask aborts downloads, clears the progress text, disables
			// cancelling and sets DownloadsCanceled for scripts.
			Display.allowMaskerCancel(new Display.Callback() {
				@Override
				protected void _callback() {
					FileDownloader.abortDownloads();
					Display.updateMaskerProgressText("");
					Display.disallowMaskerCancel();
					Global.put("DownloadsCanceled", true);
				}
			});
			final boolean downloadMediaSeperate = true;
			final boolean gpkgDidExist = portfolioGPKG.exists();
			if (gpkgDidExist) {
				PortfolioDataDownloader.downloadMissingFiles(downloadInfo);
			}
			else {
				Integer id = portfolio.getId();
				NetworkStatus status = NetworkStatus.getInstance(); 
				if (status.isOnline()) {
					// The download callback writes into pOut while this thread reads pIn, so
					// unzipping proceeds as bytes arrive; piped streams need writer and reader on
					// different threads, hence the dedicated thread.
					final PipedOutputStream pOut = new PipedOutputStream();
					final PipedInputStream pIn = new PipedInputStream(pOut);
					
					Thread t = new Thread("PortfolioDownloadUnzipThread") {
						@Override
						public void run() {
							ZipArchiveInputStream zIn = null;
							
							try {
								zIn = new ZipArchiveInputStream(pIn);
								ZipArchiveEntry entry;
								while ((entry = zIn.getNextZipEntry()) != null) {
									File file = new File(portfolioDir, entry.getName());
									// Canonical-path containment skips entries that would land
									// outside the portfolio folder, e.g. "../x".
									if (!isWithinDirectory(portfolioDir, file)) {
										LOG.warn(PXPortfolioManager.class, "Skipping zip entry outside portfolio directory: " + entry.getName());
										continue;
									}
									if (entry.isDirectory()) {
										file.mkdirs();
									}
									else {
										// Parent folders are created for each file, since a file's
										// directory entry may come later or be absent.
										file.getParentFile().mkdirs();
										ZipUtils.copy(zIn, file);
									}
								}
							}
							catch (Throwable t) {
								LOG.error(PXPortfolioManager.class, t.getMessage(), t);
								FileManager.deleteRecursive(portfolioDir);
							}
							finally {
								if (pOut != null) {
									try { pOut.close(); } catch (IOException e) {}
								}
								if (pIn != null) {
									try { pIn.close(); } catch (IOException e) {}
								}
								if (zIn != null) {
									try { zIn.close(); } catch (IOException e) {}
								}
							}
						}
					};
					t.start();
					
					boolean finishedSuccessfully = false;
					final PortfolioDataDownloader.DownloadStatus downloadStatus = new PortfolioDataDownloader.DownloadStatus();
					final boolean downloadMediaNow = downloadMediaSeperate && downloadInfo.isIncludeGeoPackageMedia();
					// The progress total includes GeoPackage media only when that media is
					// requested in this same stream.
					downloadStatus.totalSize = downloadMediaNow ? downloadInfo.getDownloadSize() : downloadInfo.getBaseDownloadSize();
					
					try {
						final String portfolioType = downloadInfo.getPortfolio().getPortfolioType();
						
						FileDownloader.downloadFileFromConnectedHost("/wes/OfflinePortfolio/export?portfolioId=" + id + "&type=reduced" 
								+ (downloadInfo.isIncludeMarkerMedia() ? "&includeMarkerMedia=true" : "")
								+ (downloadMediaNow ? "&includeGeoPackageMedia=true" : ""),
								null, 
								TIMEOUT, true, 
								new FileDownloader.DataReceivedCallback() {
									@Override
									public void receivedData() {
										// Masks the screen on the first data received.
										Display.maskScreen(I18N.getString("downloading") + " " + portfolioType + "...", true);
									}
	
									@Override
									public void receivedBytes(byte[] bytes, int offset, int length) {
										try {
											// Progress is counted before the bytes go into the
											// pipe; a write error is only logged.
											downloadStatus.downloaded += length;
											PortfolioDataDownloader.updateProgress(downloadStatus);
											pOut.write(bytes, offset, length);
										} catch (IOException e) {
											LOG.error(PXPortfolioManager.class, e.getMessage(), e);
										}
									}
								});
						finishedSuccessfully = true;
						shouldCache = true;
					} catch(InterruptedIOException e) {
						if(progressTaskManager != null) {
							progressTaskManager.taskCancelled(progressTask);
						}
						return null;
					} finally {
						if (finishedSuccessfully) {
							// On success the bar is forced to 100% in case sizes were estimates.
							downloadStatus.downloaded = downloadStatus.totalSize;
							PortfolioDataDownloader.updateProgress(downloadStatus);
						}
						// On failure both pipe ends are closed so the unzip thread stops reading
						// and the join below returns.
						if (!finishedSuccessfully) {
							if (pOut != null) {
								try { pOut.close(); } catch (IOException e) {}
							}
							if (pIn != null) {
								try { pIn.close(); } catch (IOException e) {}
							}
						}
						// Waits for extraction to end before the GeoPackage's existence is checked
						// below.
						t.join();
						if (!finishedSuccessfully) {
							FileManager.deleteRecursive(portfolioDir);
						}
					}
				}
			}

			// Reached after either branch; a missing GeoPackage means nothing usable arrived and
			// the method reports failure below.
			if(portfolioGPKG.exists()) {
				Display.maskScreen(I18N.getString("PROCESSING") + " " + 
						downloadInfo.getPortfolio().getPortfolioType() + "..." , false);
				Display.updateMaskerProgressText("");
				portfolio.populateFromGPKG(portfolioGPKG, false);
				if (!gpkgDidExist && downloadInfo.isIncludeGeoPackageMedia() && !downloadMediaSeperate) {
					Display.maskScreen(I18N.getString("downloading_media"), true);
					PortfolioDataDownloader.downloadMissingGeoPackageMedia(downloadInfo);
				}
				// Only a freshly streamed portfolio is cached and has its inner GeoPackage
				// revisions recorded.
				if(shouldCache) {
					cachePortfolio(portfolio);
					updateAllLocalGpkgRevisions(portfolioGPKG, portfolio.getId().intValue());
				}
				if (downloadInfo.isAutoRefreshOverlays()) {
					// Each locally present .gpkg or .sgpkg file is opened through a script
					// function and given edit permission matching the portfolio's; overlays are
					// then reloaded on the displayed map.
					for(FilePO fpo : portfolio.getFiles()) {
						if(fpo.isFileLocallyAvailable()) {
							File dir = new File(fpo.getFileDirectory(), fpo.getName());
							if(fpo.getName().endsWith(".gpkg") || fpo.getName().endsWith(".sgpkg")) {
								Functions.callFunction("OpenGeoPackageCheckForPasswordLimitOutput", dir.getAbsolutePath());
								GeoPackageManager.getInstance().getGeoPackage(dir.getAbsolutePath()).setHasEditPermission(portfolio.canModifyPortfolio());
							}
						}
					}
					Functions.callFunction("ReloadOverlays", MapPanel.getDisplayedMapPanel());
				}
				if(progressTaskManager != null) {
					progressTaskManager.taskFinished(progressTask);
				}
				return portfolio;
			}
		} catch(InterruptedIOException e) {
			if(progressTaskManager != null) {
				progressTaskManager.taskCancelled(progressTask);
			}
			return null;
		} catch(Exception e) {
			LOG.warn(PXPortfolioManager.class, "Failed to getPortfolioForOfflineUse, returning null:", e);
		} finally {
			Display.unmaskScreen();
		}
		// Reached after a logged exception or when no GeoPackage exists; the task is marked
		// failed.
		if(progressTaskManager != null) {
			progressTaskManager.taskFailed(progressTask);
		}
		return null;
	}
	
	/**
	 * Compares canonical paths, which resolve "..": with dir "/a/pf", "/a/pf/x" is inside, while
	 * "/a/pf2/x" is not because it lacks the "/a/pf/" prefix.
	 */
	private static boolean isWithinDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(dirPath) || filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
	}
	
	/**
	 * Records the server revision of every inner GeoPackage.
	 */
	private static void updateAllLocalGpkgRevisions(File portfolioGPKG, int portfolioId) throws SQLException {
		updateAllLocalGpkgRevisions(portfolioGPKG, portfolioId, null);
	}
	
	/**
	 * Finds each inner GeoPackage under the portfolio's files folder and takes its parent folder
	 * name as the file uuid. The server revision is updated when the set is null or holds that
	 * uuid, e.g. with {"u1"}, files/u1/a.gpkg is updated and files/u2/b.gpkg is not.
	 */
	private static void updateAllLocalGpkgRevisions(File portfolioGPKG, int portfolioId, Set<String> updatedGPKGFeatures) throws SQLException {
		try (SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioGPKG)) {
			File pfFilesDir = new File(portfolioGPKG.getParentFile(), "files");
			for(File file : PortfolioGpkgDAO.getAllLocalGeoPackageFiles(database, pfFilesDir)) {
				String fileUuid = file.getParentFile().getName();
				boolean updateServerRevision = updatedGPKGFeatures == null || updatedGPKGFeatures.contains(fileUuid);
				PortfolioGpkgDAO.updateGpkgRevision(portfolioId, file, updateServerRevision);
			}
		}
	}

	@ScriptCallable
	public static void cacheUncachedPortfolio(Portfolio portfolio) {
		try {
			String gpkgFilename = getPortfolioGpkgFilename("" + portfolio.getId());
			File portfolioDir = new File(getUserPortfoliosDirectory(), "" + portfolio.getId());
			File portfolioGPKG = new File(portfolioDir, gpkgFilename);
			if(portfolioGPKG.exists()) {
				portfolio.populateFromGPKG(portfolioGPKG, false);
				cachePortfolio(portfolio);
				updateAllLocalGpkgRevisions(portfolioGPKG, portfolio.getId().intValue());
			}
		} catch(Exception e) {
			LOG.warn(PXPortfolioManager.class, "Failed to cache portfolio merged from Guest data", e);
		}
	}
	
	/**
	 * Unzips the change zip into a fresh changes/<random> folder and opens the portfolio
	 * GeoPackage of the same name inside it. pf_portfolio fields are copied into the local
	 * database and, with addMarkers, marker types, template columns and permissions are updated.
	 * Returns false when any step before opening fails; the extracted folder is left for the next
	 * call to wipe.
	 */
	public static boolean applyRefetch(File portfolioChangeZipFile, File portfolioGPKG, int portfolioId, SQLiteDatabase db, boolean addMarkers, Portfolio pf) throws Exception {
		if(!portfolioChangeZipFile.isFile()) {
			return false;
		}
		File portfolioDir = portfolioGPKG.getParentFile();
		File changesDir = new File(portfolioDir, "changes");
		if(changesDir.exists()) {
			FileManager.deleteRecursive(changesDir);
		}
		
		changesDir = new File(changesDir, UUID.randomUUID().toString());
		try {
			ZipUtils.unzip(portfolioChangeZipFile, changesDir);
		} catch (Exception e) {
			return false;
		}
		if(!changesDir.isDirectory()) {
			return false;
		}
		
		File portfolioChangesGPKG = new File(changesDir, portfolioGPKG.getName());
		if(!portfolioChangesGPKG.isFile()) {			
			return false;
		}

		SQLiteDatabase changesDB = null;
		try {
			changesDB = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioChangesGPKG);
			updatePortfolioJSON(changesDB, db, portfolioId);
			if(addMarkers) {
				addMarkerTypes(changesDB, db, portfolioId);
				addMarkerTemplates(changesDB, db, portfolioId);
				updatePortfolioPermissions(changesDB, db, pf);
			}
		} finally {
			// The change database is closed and released even when an update throws.
			GeoPackageManager.getInstance().closeAndReleaseSQLiteDatabase(changesDB);
		}

		return true;
	}
	
	/**
	 * Replaces the local permission rows with those in the change database and reloads the
	 * portfolio's permissions. Edit permission is then set on each loaded GeoPackage whose path
	 * equals one of the portfolio's files, and an event is fired when the permission set changed.
	 * A null portfolio does nothing.
	 */
	private static void updatePortfolioPermissions(SQLiteDatabase changesDB, SQLiteDatabase db, Portfolio portfolio) throws SQLException {
		SQLiteCursor cursor = null;
		try {
			if(portfolio != null) {
				db.execSQL("delete from pf_portfolio_permissions where portfolio_id = ?", 
						new String[]{"" + portfolio.getId()});

				cursor = changesDB.rawQuery("select action from pf_portfolio_permissions where portfolio_id = ?", 
						new String[]{"" + portfolio.getId()});
				while(cursor.moveToNext()) {
					db.execSQL("insert into pf_portfolio_permissions (portfolio_id, action) values (?,?)", 
							new Object[]{portfolio.getId(), cursor.getString(0)});
				}

				Set<Portfolio.Permission> prevPerms = portfolio.getPermissions();
				PortfolioGpkgDAO.populatePermissions(portfolio, db, true);
				Set<Portfolio.Permission> newPerms = portfolio.getPermissions();

				// setup write access for file gpkgs
				if(portfolio.getFiles() != null) {
					List<GeoPackage> availableGeopackages = GeoPackageManager.getInstance().getAvailableGeoPackages();
					for(FilePO file : portfolio.getFiles()) {
						for(GeoPackage gpkg : availableGeopackages) {
							if(gpkg != null && gpkg.getGeoPackagePath().equals(file.getPath())) {
								gpkg.setHasEditPermission(portfolio.canModifyPortfolio());
							}
						}
					}
				}

				if(!setsEqual(prevPerms, newPerms)) {
					EventManager.getInstance().fireEvent(new PortfolioPermissionsChangedEvent());
				}
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Two nulls are equal and one null is not; otherwise equal size plus containsAll decides, e.g.
	 * {a, b} and {b, a} are equal, while {a} and {a, b} fail on size.
	 */
	public static boolean setsEqual(Set<?> set1, Set<?> set2) {
		if (set1 == null && set2 == null) {
			return true;
		}
		if ((set1 == null && set2 != null) || (set1 != null && set2 == null)) {
			return false;
		}
		if (set1.size() != set2.size()) {
			return false;
		}
		// both have the same size already
		return set1.containsAll(set2);
	}

	/**
	 * Adds the is_gpkg and thumbnail columns when is_gpkg is missing, then clears the column cache
	 * so later checks see them.
	 */
	private static void addMarkerTemplates(SQLiteDatabase changesDB, SQLiteDatabase db, int portfolioId) throws SQLException {
		SQLiteCursor cursor = null;
		boolean hasGpkg1 = GeoPackageManager.hasTableColumn(db, "px_marker_metadata_templates", "is_gpkg");
		try {
			if(!hasGpkg1) {
				db.execSQL("alter table px_marker_metadata_templates add is_gpkg text");
				db.execSQL("alter table px_marker_metadata_templates add thumbnail text");
				GeoPackageManager.clearHasTableColumnCache();
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Makes the local marker types match the change database: each incoming row updates or inserts
	 * by id, then local rows with other ids are deleted. A missing restrict_to_geom_type column is
	 * added locally first.
	 */
	private static void addMarkerTypes(SQLiteDatabase changesDB, SQLiteDatabase db, int portfolioId) throws SQLException {
		boolean hasGeom1 = GeoPackageManager.hasTableColumn(db, "px_marker_types", "restrict_to_geom_type");
		boolean hasGeom2 = GeoPackageManager.hasTableColumn(changesDB, "px_marker_types", "restrict_to_geom_type");
		SQLiteCursor cursor = null;
		try {
			HashMap<String, String[]> idList = new HashMap<String, String[]>();
			cursor = changesDB.rawQuery("select * from px_marker_types", new String[0]);
			while(cursor.moveToNext()) {
				// The array order follows the placeholders of both statements (type_name,
				// field_string, freeform, symbol_group_type, restrict_to_geom_type, id), so one
				// array serves the update and the insert; s[4] stays null when the change database
				// lacks the geometry column.
				String[] s = new String[6];
				s[0] = cursor.getString(cursor.getColumnIndex("type_name"));
				s[1] = cursor.getString(cursor.getColumnIndex("field_string"));
				s[2] = cursor.getString(cursor.getColumnIndex("freeform"));
				s[3] = cursor.getString(cursor.getColumnIndex("symbol_group_type"));
				s[5] = cursor.getString(cursor.getColumnIndex("id"));
				if(hasGeom2) {
					s[4] = cursor.getString(cursor.getColumnIndex("restrict_to_geom_type"));
				}
				idList.put(s[5], s);
			}
			cursor.close();
			if(!hasGeom1) {
				db.execSQL("alter table px_marker_types add restrict_to_geom_type text");
				GeoPackageManager.clearHasTableColumnCache();
			}
			String idListString = "";
			for(String id : idList.keySet()) {
				cursor = db.rawQuery("select 1 from px_marker_types where id=?", new String[]{id});
				if(cursor.moveToNext()) {
					cursor.close();
					db.execSQL("update px_marker_types set type_name=?, field_string=?, freeform=?, symbol_group_type=?, restrict_to_geom_type=? where id=?", idList.get(id));
				} else {
					cursor.close();
					db.execSQL("insert into px_marker_types (type_name, field_string, freeform, symbol_group_type, restrict_to_geom_type, id) values (?,?,?,?,?,?)", idList.get(id));
				}
				idListString += ",?";
			}
			// For ids "1" and "2" the loop builds ",?,?", which becomes "?,?", giving "not in
			// (?,?)" bound to the same ids.
			idListString = idListString.replaceFirst(",", "");
			db.execSQL("delete from px_marker_types where id not in (" + idListString + ")", idList.keySet().toArray(new String[0]));
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Copies title through aoi from the change database's row for the id into the local row;
	 * column 0 (source_url) is read but not copied, and aoi moves as a blob. With no matching row
	 * it logs and returns false.
	 */
	private static boolean updatePortfolioJSON(SQLiteDatabase changesDB, SQLiteDatabase db, int portfolioId) throws SQLException {
		SQLiteCursor cursor = null;
		try {
			final String sql = "UPDATE pf_portfolio SET title=?, description=?, type=?, status=?, priority=?, metadata_xml=?, pf_json=?, aoi=? WHERE id=?";
			cursor = changesDB.rawQuery("select source_url, title, description, type, status, priority, metadata_xml, pf_json, aoi from pf_portfolio where id = ?", new String[]{""+portfolioId});
			if(cursor.moveToNext()) {
				db.execSQL(sql, new Object[]{cursor.getString(1), cursor.getString(2), cursor.getString(3), 
						cursor.getString(4), cursor.getString(5), cursor.getString(6), 
						cursor.getString(7), cursor.getBlob(8), ""+portfolioId}); 
			} else {
				LOG.error(PXPortfolioManager.class, "Change-file did not match portfolio id");
				return false;
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return true;
	}

	@ScriptCallable
	public static ChangeResponse applyPortfolioGpkgChangefile(File portfolioChangeZipFile, int portfolioId, FunctionBasedCallback resolution) throws Exception {
		File portfolioGPKG = getPortfolioGpkgFile("" + portfolioId);

		if(resolution != null) {
			//create a revision for any unrevisioned local changes before applying the change-file
			UUID lastSyncedRev = getLastSyncedRevisionUuid(portfolioId);
			try (SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioGPKG)) {
				Revision rev = RevisionsDAO.getLatestRevision(database);
				if(autoSyncGeoPackages()) {
					PortfolioGpkgDAO.checkStatusOfInnerGeoPackages(database, portfolioId, lastSyncedRev);
				}
				if(ChangeFileDAO.hasUnrevisionedChanges(database)) {
					ChangeFileDAO.createNewRevision(database, UUID.randomUUID(), rev.getRevision());
				}
			}
		}
		return applyPortfolioGpkgChangefile(null, portfolioChangeZipFile, portfolioGPKG, null, portfolioId, false, resolution, false, false);
	}

	/**
	 * Validates the change zip step by step, returning a failed status with a message at the first
	 * problem: not a file, old changes not deletable, unzip failure, missing GeoPackage, wrong
	 * portfolio id or invalid change set. It then applies it with hooks that move media and inner
	 * GeoPackages, shows unseen staged reports and returns the status with the file and inner
	 * GeoPackage uuids touched.
	 */
	private static ChangeResponse applyPortfolioGpkgChangefile(ProgressTask progressTask, File portfolioChangeZipFile, final File portfolioGPKG, Revision rev, int portfolioId, final boolean updateGpkgRevs, FunctionBasedCallback resolution, boolean ignoreCommon, final boolean staged) throws Exception {
		final ChangeResponse changeResponse = new ChangeResponse();
		final SyncStatus status = new SyncStatus();
		changeResponse.setStatus(status);
		if(!portfolioChangeZipFile.isFile()) {
			status.setFailed(true);
			status.setFailure("The change-file supplied is not an actual file.");
			return changeResponse;
		}
		final File portfolioDir = portfolioGPKG.getParentFile();
		File _changesDir = new File(portfolioDir, "changes");
		if(_changesDir.exists()) {
			boolean deleted = FileManager.deleteRecursive(_changesDir);
			if(!deleted) {
				LOG.error(PXPortfolioManager.class, "Failed to delete old changes: " + _changesDir.getAbsolutePath());
				status.setFailed(true);
				status.setFailure("Failed to delete old change-file content.");
				return changeResponse;
			}
		}
		
		// A random subfolder keeps this extraction apart; the hooks move files out of it and it is
		// deleted at the end.
		final File changesDir = new File(_changesDir, UUID.randomUUID().toString());
		try {
			ZipUtils.unzip(portfolioChangeZipFile, changesDir);
		} catch (Exception e) {
			LOG.error(PXPortfolioManager.class, e.getMessage(), e);
			status.setFailed(true);
			status.setFailure("Unable to unzip the change-file supplied.");
			return changeResponse;
		}
		if(!changesDir.isDirectory()) {
			status.setFailed(true);
			status.setFailure("Change-file directory could not be created, or does not exist.");
			return changeResponse;
		}
		
		final File portfolioChangesGPKG = new File(changesDir, portfolioGPKG.getName());
		if(!portfolioChangesGPKG.isFile()) {			
			status.setFailed(true);
			status.setFailure("Unable to locate the "+I18N.getString("PORTFOLIO_LOWER_CASE")+" geopackage file.");
			return changeResponse;
		}
		
		{ // Confirm that the pf_portfolio ID is correct
			SQLiteDatabase db = null;
			try {
				db = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioChangesGPKG);
				SQLiteCursor cursor = null;
				try {
					cursor = db.rawQuery("select source_url from pf_portfolio where id = ?", new String[]{""+portfolioId});
					if(!cursor.moveToNext()) {
						LOG.error(PXPortfolioManager.class, "Change-file did not match portfolio id");
						status.setFailed(true);
						status.setFailure("The "+I18N.getString("PORTFOLIO_LOWER_CASE")+" to apply the change-file to does not exit.");
						return changeResponse;
					}
				} finally {
					if(cursor != null) {
						cursor.close();
					}
				}
			} finally {
				GeoPackageManager.getInstance().closeAndReleaseSQLiteDatabase(db);
			}
		}

		// Filled by the hooks below: inner GeoPackages updated in place and pf_files rows
		// inserted.
		final Set<String> updatedGpkgFeatures = new HashSet<String>();
		final Set<String> fileUuids = new HashSet<String>();
		if(!PortfolioGpkgDAO.isValidChangeFile(portfolioGPKG, portfolioChangesGPKG, true)) {
			LOG.error(PXPortfolioManager.class, "Unable to apply the change set specified by the file : " + portfolioChangesGPKG.getAbsolutePath());
			if(progressTask != null) {
				progressTask.setFailed(true);
				Display.showCustomAlert(I18N.getString("invalid_change_file"), I18N.getString("server_data_not_synced"), I18N.getString("ok"));
			}
			status.setFailed(true);
			status.setFailure(I18N.getString("change_file_not_merged"));
			return changeResponse;
		}
		ChangeFileDAO.applyChangeFile(portfolioGPKG, portfolioChangesGPKG, new ChangeHook() {

			@Override
			public void beforeApplyChange(Change change, SQLiteDatabase db) {
				String uuid = change.getFeatureUUID();
				if("px_location_media".equals(change.getTableName()) && RevisionsDAO.ChangeType.DELETE.equals(change.getChangeType())) {
					String locationUUID = null;
					SQLiteCursor cursor = null;
					try {
						cursor = db.rawQuery("select file, thumbnail, plm.location_uuid from px_location_media plm left join gpkg_feature_uuids gfu on plm.id = gfu.feature_id where gfu.table_name = 'px_location_media' and gfu.column_name = 'id' and gfu.feature_uuid = ?", new String[]{uuid});
						while(cursor.moveToNext()) {
							String file = cursor.getString(0);
							String thumbnail = cursor.getString(1);
							if(locationUUID == null) {
								locationUUID = cursor.getString(2);
							}

							if(file != null) {
								File image = new File(file);
								if(image.exists()) {
									image.delete();
								}
							}

							if(thumbnail != null) {
								File thumb = new File(thumbnail);
								if(thumb.exists()) {
									thumb.delete();
								}
							}
						}

						db.execSQL("update px_locations set numFiles = (SELECT COUNT(*) FROM px_location_media WHERE location_uuid=?) where uuid = ?", 
								new String[] {locationUUID, locationUUID});
					} catch (SQLException e) {
						LOG.error(PXPortfolioManager.class, e.getMessage(), e);
					} finally {
						if(cursor != null) {
							cursor.close();
						}
					}
				}
			}

			@Override
			public void afterApplyChange(Change change, SQLiteDatabase db) throws Exception {
				if("pf_files".equals(change.getTableName())) {
					if(change.getChangeType() == RevisionsDAO.ChangeType.INSERT) {
						fileUuids.add(change.getFeatureUUID());
					}
					addFiles(change, db, changeResponse);
				} else if("px_location_media".equals(change.getTableName())) {
					if(change.getChangeType() == RevisionsDAO.ChangeType.INSERT) {
						status.setNewMarkerMedia(true);
					}
					addMedia(change, db);
					PXLocationFeatureSource.getInstance().locationsUpdated(true);
				} else if("px_locations".equals(change.getTableName())) {
					deleteMedia(change, db);
					PXLocationFeatureSource.getInstance().locationsUpdated(true);
				}
			}

			// Deleting a location removes its media rows and its files/<uuid> folder.
			private void deleteMedia(Change change, SQLiteDatabase db) {
				if(change.getChangeType() == RevisionsDAO.ChangeType.DELETE) {
					String featureUuid = change.getFeatureUUID();
					try {
						db.execSQL("delete from px_location_media where location_uuid = ?", 
							new String[] {featureUuid});
						File fileDir = new File(portfolioDir, "files/" + featureUuid);
						if(fileDir.isDirectory()) {
							FileManager.deleteRecursive(fileDir);
						}
						PXLocationFeatureSource.getInstance().locationsUpdated(true);
					} catch (SQLException e) {
						LOG.error(PXPortfolioManager.class, e.getMessage(), e);
					}
				}
			}

			// For an inserted media row, path separators are normalized to the platform's, the
			// image and thumbnail are moved from the change folder into files/<location>, and the
			// row is rewritten with their new absolute paths. An image absent from the change
			// folder keeps its normalized path, and the thumbnail becomes null unless one was
			// moved.
			private void addMedia(Change change, SQLiteDatabase db) {
				String featureUuid = change.getFeatureUUID();
				if(change.getChangeType() == RevisionsDAO.ChangeType.INSERT) {
					SQLiteCursor cursor = null;
					try {
						cursor = db.rawQuery("select file, thumbnail, plm.location_uuid from px_location_media plm left join gpkg_feature_uuids gfu on plm.id = gfu.feature_id where gfu.table_name = 'px_location_media' and gfu.column_name = 'id' and gfu.feature_uuid = ?", new String[]{featureUuid});
						String locationUUID = null;
						while(cursor.moveToNext()) {
							String origFile = cursor.getString(0);
							String thumbnail = cursor.getString(1);
							if(locationUUID == null) {
								locationUUID = cursor.getString(2);
							}
							String filePath = origFile;
							// On "/" platforms "a\b.jpg" becomes "a/b.jpg", so getName below
							// yields "b.jpg"; on "\" platforms the reverse.
							if(File.separator.equals("\\")) {
								filePath = filePath == null ? null : filePath.replace("/", "\\");
								thumbnail = thumbnail == null ? null : thumbnail.replace("/", "\\");
							} else if (File.separator.equals("/")) { 
								filePath = filePath == null ? null : filePath.replace("\\", "/");
								thumbnail = thumbnail == null ? null : thumbnail.replace("\\", "/");
							}
							File fileDir = new File(portfolioDir, "files/" + locationUUID);
							File chDir = new File(changesDir, "files/" + locationUUID);
							if(!fileDir.isDirectory()) {
								fileDir.mkdir();
							}
							String thumbPath = null;
							
							if(filePath != null) {
								String name = new File(filePath).getName();
								File image = new File(fileDir, name);
								File cImage = new File(chDir, name);
								if(cImage.exists()) {
									cImage.renameTo(image);
									filePath = image.getAbsolutePath();
								}
							}

							if(thumbnail != null) {
								String thumbName = new File(thumbnail).getName();
								File thumb = new File(fileDir, thumbName);
								File cThumb = new File(chDir, thumbName);
								if(cThumb.exists()) {
									cThumb.renameTo(thumb);
									thumbPath = thumb.getAbsolutePath();
								}
							}
							
							// The row is found by location and the original file value, which was
							// read before normalization.
							db.execSQL("update px_location_media set file = ?, thumbnail = ? where location_uuid = ? and file = ?", 
									new String[] {filePath, thumbPath, locationUUID, origFile});
						}

						db.execSQL("update px_locations set numFiles = (SELECT COUNT(*) FROM px_location_media WHERE location_uuid=?) where uuid = ?", 
								new String[] {locationUUID, locationUUID});
					} catch (SQLException e) {
						LOG.error(PXPortfolioManager.class, e.getMessage(), e);
					} finally {
						if(cursor != null) {
							cursor.close();
						}
					}
				}
			}

			// For an update to a GeoPackage-type file, the local file is patched with the inner
			// change-file instead of replaced, and the inner response is kept. Any other change
			// replaces the files/<uuid> folder with the one from the change set; if the change set
			// has none, the local folder is just deleted.
			private void addFiles(Change change, SQLiteDatabase db, ChangeResponse mainResponse) throws Exception {
				String featureUuid = change.getFeatureUUID();
				boolean overwriteFile = true;
				if(change.getChangeType() == RevisionsDAO.ChangeType.UPDATE) {
					SQLiteCursor cursor = null;
					try {
						cursor = db.rawQuery("select filename, type from pf_files f join gpkg_feature_uuids u on (u.table_name = 'pf_files' and u.feature_id = f.id) where u.feature_uuid = ?", new String[]{featureUuid});
						if(cursor.moveToNext()) {
							String filename = cursor.getString(0);
							String type = cursor.getString(1);
							if("application/vnd.ogc.gpkg".equals(type)) {
								overwriteFile = false;
								// Set.add is true only the first time, so an inner GeoPackage is
								// patched at most once per change-file.
								if(updatedGpkgFeatures.add(featureUuid)) {									
									File localFile = new File(portfolioDir, "files/" + featureUuid + "/" + filename);
									File changeFile = new File(changesDir, "files/" + featureUuid + "/" + filename);
									if(localFile.isFile() && changeFile.isFile()) {
										ChangeResponse response = ChangeFileDAO.applyChangeFile(localFile, changeFile, new ChangeHook(){
											@Override
											public void beforeApplyChange(Change change, SQLiteDatabase db) throws Exception {}
											@Override
											public void afterApplyChange(Change change, SQLiteDatabase db) throws Exception {}
											@Override
											public void afterApplyChanges(GeoPackage gpkg) throws Exception {}
										}, resolution, false, !staged, true);
										status.setMediaUuids(response.getStatus().getMediaUuids());
										if(response != null) {
											mainResponse.addInnerResponse(featureUuid, response);
										}
										if(updateGpkgRevs) {
											// Staged mode records the revision from the incoming
											// change-file, otherwise from the patched local file.
											PortfolioGpkgDAO.updateGpkgRevision(portfolioId, staged ? changeFile : localFile, true);
										}
										StagedChangesHelper.postProcessInboundChangeFile(localFile, changeFile);
										GeoPackage gpkg = GeoPackageManager.getInstance().getGeoPackage(localFile.getAbsolutePath());
										// Map groups, service layers and cache are refreshed only
										// when the GeoPackage is loaded and a map is displayed.
										if(gpkg != null && MapPanel.getDisplayedMapPanel() != null) {
											GeoPackageManager.getInstance().updateGeoPackageGroup(gpkg);
											GeoPackageManager.getInstance().updateGeoPackageGroupServiceLayers(gpkg, "" + portfolioId);
											GeoPackageManager.getInstance().clearCache(gpkg);
											MapPanel.getDisplayedMapPanel().refreshOverlays();
										}
									}
								}
							}
						}
					} finally {
						if(cursor != null) {
							cursor.close();
						}
					}
				} 
				if(overwriteFile) {
					File fileDir = new File(portfolioDir, "files/" + featureUuid);
					if(fileDir.isDirectory()) {
						FileManager.deleteRecursive(fileDir);
					}
					File chDir = new File(changesDir, "files/" + featureUuid);
					if(chDir.isDirectory()) {
						chDir.renameTo(fileDir);
					}
				}
			}

			@Override
			public void afterApplyChanges(GeoPackage gpkg) throws Exception {
				StagedChangesHelper.postProcessInboundChangeFile(portfolioGPKG, portfolioChangesGPKG);
				if(!StagedChangesHelper.isLocalStagingEnabled()) {
					return;
				}
				//clear shared staged revision uuid value if the revision exists in the change file
				String uuid = SQL.selectString("select staged_revision_uuid from user.cached_portfolios where id = ? and server_url = ?", new Object[]{portfolioId, PXServerCommunication.getServerUrl()});
				if(uuid != null) {
					SQLiteDatabase db = null;
					SQLiteCursor cursor = null;
					try {
						db = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioChangesGPKG);
						cursor = db.rawQuery("select 0 from gpkg_revisions where revision_uuid = ?", new String[]{uuid});
						boolean revExists = cursor.moveToNext();
						cursor.close(); cursor = null;
						if(revExists) {
							SQL.execute("update user.cached_portfolios set staged_revision_uuid = null where id = ? and server_url = ?", new Object[]{portfolioId, PXServerCommunication.getServerUrl()});
						}
					}
					finally {
						if(cursor != null) {
							cursor.close();
						}
						if(db != null) {
							GeoPackageManager.getInstance().closeAndReleaseSQLiteDatabase(db);
						}
					}
				}
			}
		}, resolution, ignoreCommon, changeResponse, !staged, true);
		
		// Collect unseen staged change reports and display them
		List<StagedChangesReport> reports = new LinkedList<StagedChangesReport>();
		int count = 0;
		// Only top-level .rpt files are read; unseen ones are titled "Changeset #1", "#2" in
		// listing order, marked seen and handed to a script through a global.
		for(File file : changesDir.listFiles()) {
			if(file.getName().endsWith(".rpt")) {
				String rptText = FileManager.readTextFile(file);
				StagedChangesReport report = new StagedChangesReport(new JSONObject(rptText), portfolioId);
				if(!report.hasSeenReport(portfolioId)) {
					report.setTitle("Changeset #" + ++count);
					report.markAsSeen(portfolioId);
					reports.add(report);
				}
			}
		}
		if(!reports.isEmpty()) {
			Global.put("StagedChangeReports", reports);
			Functions.callFunction("DisplayReportsToLiteUser");
		}

		// The extraction is deleted and the collected uuid sets are stored on the status the
		// caller reads.
		FileManager.deleteRecursive(changesDir);
		changeResponse.getStatus().setFileUuids(fileUuids);
		changeResponse.getStatus().setUpdatedGpkgFeatures(updatedGpkgFeatures);
		return changeResponse;
	}

	/**
	 * Loads the image from its URL and writes it into the portfolio folder; returns a local file
	 * URI, or null when no bitmap loaded or nothing was written.
	 */
	private static String cacheImage(File portfolioDir, String imageURL, String fileName) {
		Image iconImage = new Image(new ExternalUrl(imageURL));
		Bitmap bitmap = iconImage.getBitmap(null);
		if(bitmap != null) {
			File iconFile = new File(portfolioDir, fileName);
			FileManager.writeFile(iconFile, bitmap);
			if(iconFile.exists()) {
				return FileImageRetriever.constructURI(iconFile);
			}
		}
		return null;
	}

	/**
	 * Syncs an already loaded portfolio, with no retry flag set and sync enabled, passing the
	 * media callback through.
	 */
	public static void refreshPortfolio(Portfolio portfolio, FunctionBasedCallback downloadMediaCallback) throws HttpClientException {
		getPortfolio(null, portfolio, false, true, downloadMediaCallback);
	}

	public static void cachePortfolio(Portfolio portfolio) {
		cachePortfolio(portfolio, true, null);
	}

	/**
	 * Writes the portfolio's cache row while keeping its downloaded-full and downloaded-media
	 * flags. The revision written is the override if given, else the portfolio's own; when the
	 * synced revision must not move, the stored value is kept and the override is ignored.
	 */
	public static void cachePortfolio(Portfolio portfolio, boolean updateSyncedServerRevision,
			UUID latestSyncedPortfolioOverride) {
		// These lookups read the existing flags so that INSERT OR REPLACE does not reset them; a
		// portfolio without a row gets "N".
		boolean hasDownloadedFull = SQL.selectBoolean(
				"select 1 from user.cached_portfolios where server_url = ? and id = ? and has_downloaded_full = ?",
				new Object[] { PXServerCommunication.getServerUrl(), portfolio.getId(), "Y" });
		boolean hasDownloadedMedia = SQL.selectBoolean(
				"select 1 from user.cached_portfolios where server_url = ? and id = ? and has_downloaded_media = ?",
				new Object[] { PXServerCommunication.getServerUrl(), portfolio.getId(), "Y" });

		String revision = portfolio.getRevision() == null ? null : portfolio.getRevision().toString();
		if(latestSyncedPortfolioOverride != null) {
			revision = latestSyncedPortfolioOverride.toString();
		}
		if(!updateSyncedServerRevision) {
			revision = SQL.selectString("select revision_uuid from user.cached_portfolios where server_url = ? and id = ?", new Object[] { PXServerCommunication.getServerUrl(), portfolio.getId()});
		}
		SQL.execute(
				"INSERT OR REPLACE INTO user.cached_portfolios (server_url, id, title, description, type, icon, thumbnail, revision_uuid, staged_revision_uuid, has_downloaded_full, has_downloaded_media) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { PXServerCommunication.getServerUrl(), portfolio.getId(), portfolio.getTitle(),
						portfolio.getDescription(), portfolio.getPortfolioType(), portfolio.getIconUrl(),
						portfolio.getThumbUrl(), revision, 
						portfolio.getStagedRevision() == null ? null : portfolio.getStagedRevision().toString(),
						hasDownloadedFull ? "Y" : "N", 
						hasDownloadedMedia ? "Y" : "N" });
	}
	
	public static UUID getLastSyncedRevisionUuid(int portfolioId) {
		return getLastSyncedRevisionUuid(portfolioId, false);
	}
	
	public static UUID getLastSyncedRevisionUuid(int portfolioId, boolean staged) {
		UUID rev = _getLastSyncedRevisionUuid(portfolioId, staged);
		if(rev == null && staged) {
			//fall back to the committed revision when no staged revision is stored
			rev = _getLastSyncedRevisionUuid(portfolioId, false);
		}
		return rev;
	}
	
	/**
	 * The column is one of exactly two names, "staged_revision_uuid" or "revision_uuid"; a stored
	 * value that is not a valid UUID makes UUID.fromString throw IllegalArgumentException.
	 */
	private static UUID _getLastSyncedRevisionUuid(int portfolioId, boolean staged) {
		String column = (staged ? "staged_" : "") + "revision_uuid";
		String uuid = SQL.selectString("select " + column + " from user.cached_portfolios "
				+ "where id = ? and server_url = ?", new Object[]{portfolioId, PXServerCommunication.getServerUrl()});
		return uuid == null ? null : UUID.fromString(uuid);
	}
	
	@ScriptCallable
	public static String getGlobalPortfoliosDirectoryString() {
		File pfDir = new File(EnvironmentFactory.getFilesDirectory(), "portfolios");
		return pfDir.getAbsolutePath();
	}
	
	@ScriptCallable
	public static File getUserPortfoliosDirectory() {
		return getUserPortfoliosDirectory((String) Global.get("LoggedInUsername"), PXServerCommunication.getServerUrl());
	}
	
	@ScriptCallable 
	public static File getUserPortfoliosDirectory(String username, String serverUrl) {
		File portfolioDir = null;
		try {
			portfolioDir = new File(EnvironmentFactory.getFilesDirectory(), "portfolios/" + 
				EncryptionUtil.hash(serverUrl.toLowerCase() + "/" + (username != null ? username.toLowerCase() : null), "MD5"));
		} catch (NoSuchAlgorithmException e) {
			LOG.error(PXPortfolioManager.class, e.getMessage(), e);
		}
		return portfolioDir;
	}
	
	@ScriptCallable
	public static String getUserPortfoliosDirectoryString() {
		return getUserPortfoliosDirectory().getAbsolutePath();
	}
	
	@ScriptCallable
	public static String getPortfolioGpkgFilename(String pfId) {
		return "portfolio-" + pfId + ".gpkg";
	}
	
	@ScriptCallable
	public static String getPortfolioBaseDirectory(String pfId) {
		return new File(getUserPortfoliosDirectory(), pfId).getAbsolutePath();
	}
	
	/**
	 * e.g. <user dir>/42/portfolio-42.gpkg.
	 */
	public static File getPortfolioGpkgFile(String pfId) {
		return new File(getPortfolioBaseDirectory(pfId), getPortfolioGpkgFilename(pfId));
	}
	
	@ScriptCallable
	public static List<GeoPackage> getAllAvailableGeoPackages() {
		List<GeoPackage> geoPackages = new LinkedList<GeoPackage>();
		String globalPfDir = getGlobalPortfoliosDirectoryString();
		String userPfDir = getUserPortfoliosDirectoryString();
		for(GeoPackage gpkg : GeoPackageManager.getInstance().getAvailableGeoPackages()) {
			boolean include = true;
			if(gpkg != null) {
				if(gpkg.getGeoPackagePath().startsWith(globalPfDir)) {
					include = gpkg.getGeoPackagePath().startsWith(userPfDir);
					if(include) {
						include = !gpkg.getGeoPackageFile().getParentFile().getParent().equals(userPfDir);
					}
				}
				if(include) {
					geoPackages.add(gpkg);
				}
			}
		}
		return geoPackages;
	}
	
	/**
	 * With REQUIRE_PF_GPKG_SERVER_MATCH off, every server matches. Otherwise both must be
	 * parseable URLs, null gives false, and the decision rests on a case-insensitive host
	 * comparison; parse errors are logged and give false.
	 */
	private static boolean serversMatch(String server1, String server2) {
		if(!PropertyManager.booleanValueForKey("REQUIRE_PF_GPKG_SERVER_MATCH", true)) {
			return true;
		}
		try{
			if(server1 == null || server2 == null) {
				return false;
			}
			URL url1 = new URL(server1);
			URL url2 = new URL(server2);
			int port1 = url1.getPort();
			if(port1 < 0) {
				port1 = url1.getDefaultPort();
			}
			int port2 = url2.getPort();
			if(port2 < 0) {
				port2 = url2.getDefaultPort();
			}
			
			String host1 = url1.getHost();
			String host2 = url2.getHost();
			if(!host1.equalsIgnoreCase(host2)) {
				return false;
			}
			return true;
		} catch(Throwable t) {
			LOG.error(PXPortfolioManager.class, t.getMessage(), t);
			return false;
		}
	}
	
	/**
	 * Both properties must be true.
	 */
	public static boolean autoSyncGeoPackages() {
		return PropertyManager.booleanValueForKey("ALLOW_GEOPACKAGE_SYNC") 
				&& PropertyManager.booleanValueForKey("AUTOMATICALLY_SYNC_GEOPACKAGES");
	}
	
	public static void setProgressTaskManager(ProgressTaskManager progressTaskManager) {
		PXPortfolioManager.progressTaskManager = progressTaskManager;
	}

	/**
	 * Stores the root revision (the one with no parent) of the portfolio GeoPackage as its cached
	 * revision, and each inner GeoPackage's root revision as that file's server revision, keyed by
	 * its folder name. SQL errors are logged.
	 */
	private static void resetPortfolioRevisions(long portfolioId, File portfolioGPKG) {
		final String revQuery = "select revision_uuid from gpkg_revisions where parent_revision_uuid is null";
		try (SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioGPKG)) {
			SQLiteCursor cursor = null;
			try {
				cursor = database.rawQuery(revQuery, new String[0]);
				if(cursor.moveToNext()) {
					SQL.execute("update user.cached_portfolios set revision_uuid = ? where id = ?", new Object[]{cursor.getString(0), portfolioId});
				}
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}

			List<File> innerGpkgFiles = PortfolioGpkgDAO.getAllLocalGeoPackageFiles(database, new File(new File(database.getPath()).getParentFile(), "files"));
			for(File gpkgFile : innerGpkgFiles) {
				try (SQLiteDatabase gpkgDb = GeoPackageManager.getInstance().getSQLiteDatabase(gpkgFile)) {
					if (PropertyManager.booleanValueForKey("UPGRADE_GEOPACKAGES", false)) {
						RevisionsDAO.init(gpkgDb);	//ensure geopackage has revisions table;
					}
					cursor = null;
					try {
						cursor = gpkgDb.rawQuery(revQuery, new String[0]);
						if(cursor.moveToNext()) {
							String fileUuid = gpkgFile.getParentFile().getName();
							SQL.execute("update user.gpkg_server_revisions set revision_uuid = ? where feature_uuid = ?", new Object[]{cursor.getString(0), fileUuid});
						}
					} finally {
						if(cursor != null) {
							cursor.close();
						}
					}
				}
			}
		} catch (SQLException e) {
			LOG.error(PXPortfolioManager.class, e.getMessage(), e);
		}
	}
	
	/**
	 * When local staging is on, sets staging up. If the staged pf_portfolio table is empty, it is
	 * filled from pf_portfolio, and pf_portfolio's gpkg_contents row is copied into the staged
	 * contents table when missing there.
	 */
	public static void enablePortfolioGpkgStagingForSync(SQLiteDatabase db) throws SQLException {
		if(StagedChangesHelper.isLocalStagingEnabled()) {
			StagedChangesHelper.setupChangeStaging(db);
			
			SQLiteCursor cursor = null;
			try {
				cursor = db.rawQuery("select 0 from " + StagedChangesHelper.getTableName(db, "pf_portfolio"), new String[0]);
				boolean needsSetup = !cursor.moveToNext();
				cursor.close();
				
				if (needsSetup) {
					db.execSQL("insert into " + StagedChangesHelper.getTableName(db, "pf_portfolio") + " select * from pf_portfolio");
					
					// upper() makes the table-name match ignore case, so "pf_portfolio" and
					// "PF_PORTFOLIO" both match.
					cursor = db.rawQuery("select 0 from " + StagedChangesHelper.getTableName(db, "gpkg_contents") + " where upper(table_name) = 'PF_PORTFOLIO'", new String[0]);
					boolean insertContents = !cursor.moveToNext();
					cursor.close();
					
					if (insertContents) {
						db.execSQL("insert into " + StagedChangesHelper.getTableName(db, "gpkg_contents") + " select * from gpkg_contents where upper(table_name) = 'PF_PORTFOLIO'");
					}
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

}

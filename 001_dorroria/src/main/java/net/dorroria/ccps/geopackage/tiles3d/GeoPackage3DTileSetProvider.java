/*
 * Serves a 3D tileset and its tiles from tables in the overlay's GeoPackage file. All loading
 * methods share one database connection. The constructor opens it, loadTileSet reopens it if that
 * failed, and dispose closes it. loadTileSet and loadTile run on the background work queue and
 * answer through the resource callback. getResource and cacheResource run on the caller's thread.
 * Failures are logged and become resourceFailed calls or a null result rather than exceptions.
 */
package net.dorroria.ccps.geopackage.tiles3d;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackage3DTileOverlay;
import net.dorroria.ccps.geopackage.tiles3d.schema.TilesetSchema;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTileSetProvider;
import net.dorroria.map3d.context.cslt3dtiles.Tileset;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.models.gltf.data.NativeBinaryData;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.resources.ResourceCallback;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

public class GeoPackage3DTileSetProvider implements Cslt3DTileSetProvider {

	private static final Logger LOG = LoggerFactory.getLogger();
	
	private GeoPackage3DTileOverlay overlay;

	/**
	 * Null if opening failed or after dispose; only loadTileSet tries to reopen it.
	 */
	private SQLiteDatabase connection = null;

	public GeoPackage3DTileSetProvider(GeoPackage3DTileOverlay overlay) {
		super();
		this.overlay = overlay;

		try {
			// A SQLException here is only logged and leaves connection null.
			this.connection = GeoPackageManager.getInstance().getSQLiteDatabase(overlay.getGeoPackageLayer().getGeoPackageFile(), true);
		} catch (SQLException e) {
			LOG.error(GeoPackage3DTileSetProvider.class,e.getMessage(),e);
		}
	}

	public GeoPackage3DTileOverlay getOverlay()
	{
		return this.overlay;
	}

	@Override
	public void loadTileSet(final ResourceCallback<Tileset> callback) {
		WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {

			@Override
			public void performWork() {
				try
				{
					// The connection may have failed to open in the constructor; retry it here
					if(connection == null)
					{
						try 
						{
							connection = GeoPackageManager.getInstance().getSQLiteDatabase(overlay.getGeoPackageLayer().getGeoPackageFile(), true);
						} 
						catch (SQLException e) 
						{
							LOG.error(GeoPackage3DTileSetProvider.class,e.getMessage(),e);
						}
					}
					String layerName = overlay.getGeoPackage3DTileLayer().getTableName();
					// Reads the schema stored under the name tileset for this layer's table, then
					// builds the Tileset using the overlay's unique identifier.
					TilesetSchema tileset3d = GeoPackageManager.getInstance().getTileSetSchema(connection, layerName, "tileset");
					callback.retrievedResource(tileset3d.getTileset(overlay.getUniqueIdentifier(),"r"));
				}
				catch(Exception e)
				{
					// Any exception, including one caused by a connection that could not be
					// reopened, is logged and reported as resourceFailed.
					LOG.error(GeoPackage3DTileSetProvider.class,e.getMessage(),e);
					callback.resourceFailed();
				}
			}

		});
	}

	@Override
	public String getSource() {
		return this.overlay.getUniqueIdentifier();
	}

	@Override
	public Cancellable loadTile(final ResourceCallback<BinaryData> resourceCallback, final String fullUrl) {
		Cancellable cancel = WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {

			@Override
			public void performWork() {
				// Only the last path segment is used: a/b/12.b3dm gives 12.b3dm, and stripping the
				// extension leaves the lookup key 12.
				String[] paths = fullUrl.split("/");
				String resource = paths[paths.length - 1];
				String layerName = overlay.getGeoPackage3DTileLayer().getTableName();

				try 
				{
					// The extension picks the source: .b3dm reads raw tile bytes from the layer's
					// table, .json serialises the named tileset schema, and anything else fails.
					if(resource.endsWith(".b3dm"))
					{
						byte[] bytes = GeoPackageManager.getInstance().getTileContent(connection, layerName, resource.replace(".b3dm", ""));
						if(bytes != null)
						{
							NativeBinaryData data = new NativeBinaryData(bytes);
							resourceCallback.retrievedResource(data);
						}
						else
						{
							resourceCallback.resourceFailed();
						}
						
					}
					else if(resource.endsWith(".json"))
					{
						TilesetSchema schema = GeoPackageManager.getInstance().getTileSetSchema(connection, layerName, resource.replace(".json", ""));
						// getBytes encodes the JSON text with the platform default charset.
						byte[] bytes = schema.toJSON().getBytes();
						if(bytes != null)
						{
							NativeBinaryData data = new NativeBinaryData(bytes);
							resourceCallback.retrievedResource(data);
						}
						else
						{
							resourceCallback.resourceFailed();
						}
						
					}
					else
					{
						LOG.error(GeoPackage3DTileSetProvider.class,"Unknown resource type of : " + resource);
						resourceCallback.resourceFailed();
					}
				}
				catch(Exception e)
				{
					LOG.error(GeoPackage3DTileSetProvider.class, e.getMessage(), e);
					resourceCallback.resourceFailed();
				}


			}

		});
		// The work queue's handle for this job is returned so the caller can cancel it through
		// Cancellable.
		return cancel;
	}

	@Override
	public void dispose() {
		if(this.connection != null)
		{
			// Setting the field to null afterwards makes a second dispose do nothing.
			this.connection.close();
			this.connection = null;
		}
	}

	@Override
	public BinaryData getResource(String uri) 
	{
		try
		{
			// Looks up by the layer's native identifier, not the table name used for tiles; a
			// failure is logged and yields null.
			return GeoPackageManager.getInstance().getTilesetResource(connection, this.overlay.getGeoPackageLayer().getNativeIdentifier(), uri);
		}
		catch(Exception e)
		{
			LOG.error(GeoPackage3DTileSetProvider.class,"Unable to retrieve resource with URI : " + uri, e);
			return null;
		}
	}
	
	
	@Override
	public void cacheResource(String uri)
	{
		try
		{
			// Uses the same key as getResource; a failure is only logged, so the caller gets no
			// sign that caching did not happen.
			GeoPackageManager.getInstance().cacheTilesetResource(connection, this.overlay.getGeoPackageLayer().getNativeIdentifier(), uri);
		}
		catch(Exception e)
		{
			LOG.error(GeoPackage3DTileSetProvider.class,"Unable to retrieve resource with URI : " + uri, e);
		}
	}
}

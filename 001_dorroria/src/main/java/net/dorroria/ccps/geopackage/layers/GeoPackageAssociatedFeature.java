/*
 * Represents one row of a related GeoPackage table as a feature, identified by a table name, a
 * primary-key column and an id, and works out its title, mime type, thumbnail and stored blob when
 * asked. Most script-callable methods start from getDownloadData, the first blob entry among the
 * feature's data, and treat a null result as "no content". The database methods open their own
 * connection through GeoPackageManager, set up change staging from the staged flag, query the
 * table name StagedChangesHelper resolves, and close cursor and database in finally blocks.
 * updateDownloadData writes a file into the blob column and then extracts the blob again through
 * getDownloadDataAsFile. Equality and hashing use the id only.
 */
package net.dorroria.ccps.geopackage.layers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageImageRetriever;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.attribs.AttributeList;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.FileManager;

public class GeoPackageAssociatedFeature extends GeoPackageFeature {
   private static final Logger LOG = LoggerFactory.getLogger();

   private String tableName;
   private String pk;
   private GeoPackageDataColumns dataColumns;
   private GeoPackage geoPackage;
   private String relationName;

   public GeoPackageAssociatedFeature(Long id, String tableName, String pk,
         GeoPackageDataColumns dataColumns, GeoPackage geoPackage, boolean staged, String relationName) {
      super(null, id, null, 10, null);
      
      this.tableName = tableName;
      this.dataColumns = dataColumns;
      this.pk = pk;
      this.geoPackage = geoPackage;
      this.relationName = relationName;
      setStaged(staged);

      // The row's ATT_NAME column is read only when no title data exists. If no row matches or an
      // SQLException occurs, the title falls back to "table : id", for example "photos : 7".
      if(getTitleData() == null) {
         SQLiteDatabase db = null;
         SQLiteCursor cursor = null;
         try {
            db = GeoPackageManager.getInstance().getSQLiteDatabase(this.geoPackage.getGeoPackageFile());
            // getId() supplies the single bound value, so the row is matched on the primary-key
            // column that was passed in.
            cursor = db.rawQuery("SELECT ATT_NAME FROM " + this.tableName + " WHERE " + this.pk + " = ?", 
                  new String[] { getId() });
            if(cursor.moveToNext()) {
               setTitle(cursor.getString(0));
            } else {
                  setTitle(tableName + " : " + id);
            }
         } catch (SQLException e) {
            setTitle(tableName + " : " + id);
         } finally {
            // Cursor and database are closed here even when the query throws, because every call
            // opens its own connection.
            if(cursor != null)
               cursor.close();
            if(db != null) {
               db.close();
            }
         }
      }

   }

   @Override
   public String getTableName() {
      return tableName;
   }
   @Override
   public GeoPackage getGeoPackage() {
      return geoPackage;
   }

   @ScriptCallable
   @Override
   public CharSequence getTitle() {
      processData();

      // A title that is already set wins, whether it came from the constructor or from
      // processData. Otherwise the decoded title value is preferred over the raw one, stored in
      // title, and the id is the last resort.
      if(title != null) {
         return title;
      }
      
      GeoPackageFeatureData titleData = getTitleData();

      if(titleData != null) {
         title = titleData.dataValueDecoded != null ? titleData.dataValueDecoded : titleData.dataValue;
         if(title != null) {
            return title;
         }
      }

      return getId();
   }
   
   @ScriptCallable
   @Override
   public CharSequence getDescription() {
      processData();
      
      return description;
   }   

   @Override
   protected AttributeList getAttributeList() {
      return new AttributeList();
   }

   @Override
   protected String getPkColumn() {
      return pk;
   }

   @Override
   public GeoPackageDataColumns getDataColumns() {
      return dataColumns;
   }

   /**
    * Returns the first GeoPackageBlobFeatureData in getData() iteration order, or null if there is
    * none. Any later blob entries are ignored.
    */
   private GeoPackageBlobFeatureData getDownloadData() {
      for (GeoPackageFeatureData fd : getData()) {
         if (fd instanceof GeoPackageBlobFeatureData) {
            return (GeoPackageBlobFeatureData)fd;
         }
      }
      return null;
   }

   /**
    * The first entry whose meaning is "mimetype" or whose data name is "content_type" matches,
    * ignoring case.
    */
   private GeoPackageFeatureData getMimeTypeData() {
      for (GeoPackageFeatureData fd : getData()) {
         if ("mimetype".equalsIgnoreCase(fd.meaning) || "content_type".equalsIgnoreCase(fd.dataName)) {
            return fd;
         }
      }
      return null;
   }

   @ScriptCallable 
   public Image getThumbnail() {
      // Rows of a relation whose name contains ATTRIBUTES get a fixed icon, and no blob data is
      // examined.
      if(this.isSimpleAttributes()) {
         return new Image(new Resource("odt.png"));
      }
      
      GeoPackageBlobFeatureData dlData = getDownloadData();
      if (dlData == null) {
         return null;
      }
      Image image = null;
      String mimeType = getMimeType();

      // A null mime type leaves image null, so there is no thumbnail even when blob data exists.
      if (mimeType != null) {
         if (mimeType.startsWith("image")) {
            String uri = GeoPackageImageRetriever.constructURI(dlData.getGpkgPath(),
                  dlData.getTableName(), dlData.getIdColumn(), null,
                  dlData.getDataColumn(), dlData.getId(), this.isStaged());
            // The image URI asks for a 128 by 128 dip size, converted to pixels for the current
            // display.
            uri += "?width=" + GraphicsFactory.convertDipsToPixels(128) + "&height=" + GraphicsFactory.convertDipsToPixels(128);
            image = new Image(new ExternalUrl(uri), true);
         } else if (mimeType.startsWith("video")) {
            image = new Image(new Resource("video.png"));
         } else if (mimeType.startsWith("audio")) {
            image = new Image(new Resource("audio.png"));
         } else {
            // Other types look up an icon property keyed by the mime type. For example,
            // "application/pdf" reads MimeTypeMapping_application/pdf and defaults to
            // default_mime.png.
            image = new Image(new Resource(PropertyManager.getInstance().getPropertyValue("MimeTypeMapping_" + mimeType, "default_mime.png")));
         }
      }

      return image;
   }

   @ScriptCallable
   public String getMimeType() {
      GeoPackageBlobFeatureData dlData = getDownloadData();
      if (dlData == null) {
         return null;
      }
      // The blob's own mime type is the default. A non-null mime-type data value, decoded if
      // available, overrides it.
      String mimeType = dlData.mimeType;
      GeoPackageFeatureData mimeTypeData = getMimeTypeData();
      if (mimeTypeData != null) {
         String _mimeType = mimeTypeData.dataValueDecoded != null ? mimeTypeData.dataValueDecoded : mimeTypeData.dataValue;
         if (_mimeType != null) {
            mimeType = _mimeType;
         }
      }

      return mimeType;
   }



   @ScriptCallable
   public boolean hasDownloadData() {
      if(this.isSimpleAttributes()) {
         // Simple-attribute rows report content without any blob lookup, which matches the fixed
         // icon in getThumbnail.
         return true;
      }

      GeoPackageBlobFeatureData dlData = getDownloadData();
      if (dlData == null) {
         return false;
      }
      SQLiteDatabase gpkgDb = null;
      SQLiteCursor cursor = null;
      try {
         gpkgDb = GeoPackageManager.getInstance().getSQLiteDatabase(new File(dlData.getGpkgPath()));
         // Staging is set up on this connection before the table name is resolved with it; the
         // same order is used in every query method here.
         StagedChangesHelper.setupChangeStaging(gpkgDb, isStaged());
         // A row counts only if its blob column is non-null. Any exception is logged and gives
         // false.
         cursor = gpkgDb.rawQuery("SELECT 1 FROM " + StagedChangesHelper.getTableName(gpkgDb, dlData.getTableName(), isStaged()) + " WHERE " + dlData.getIdColumn() + " = ? AND " + dlData.getDataColumn() + " IS NOT NULL", 
                                  new String[]{ dlData.getId() } );
         return cursor.moveToNext();
      } catch (Exception ex) {
         LOG.error(GeoPackageAssociatedFeature.class, "Unable to execute hasDownloadData.", ex);
         return false;
      } finally {
         if (cursor != null)
            cursor.close();
         if (gpkgDb != null)
            gpkgDb.close();
      }
   }

   @ScriptCallable
   public String getFeatureUUID() {
      GeoPackageBlobFeatureData dlData = getDownloadData();
      if (dlData == null) {
         return null;
      }
      SQLiteDatabase gpkgDb = null;
      SQLiteCursor cursor = null;
      try {
         gpkgDb = GeoPackageManager.getInstance().getSQLiteDatabase(new File(dlData.getGpkgPath()));
         StagedChangesHelper.setupChangeStaging(gpkgDb, isStaged());
         // The UUID is keyed by table name, id column and id, in the staged or base variant of
         // gpkg_feature_uuids. No row or an error both give null.
         cursor = gpkgDb.rawQuery("SELECT feature_uuid FROM " + StagedChangesHelper.getTableName(gpkgDb, "gpkg_feature_uuids", isStaged()) + " WHERE table_name=? AND column_name=? AND feature_id=?", 
                                  new String[]{ dlData.getTableName(), dlData.getIdColumn(), dlData.getId() } );
         if (!cursor.moveToNext()) {
            return null;
         }
         return cursor.getString(0);
      } catch (Exception ex) {
         LOG.error(GeoPackageAssociatedFeature.class, "Unable to execute getFeatureUUID.", ex);
         return null;
      } finally {
         if (cursor != null)
            cursor.close();
         if (gpkgDb != null)
            gpkgDb.close();
      }
   }

   @ScriptCallable
   public File getGPKGFile() {
      GeoPackageBlobFeatureData dlData = getDownloadData();
      if (dlData == null) {
         return null;
      }
      return new File(dlData.getGpkgPath());
   }

   @ScriptCallable
   public File getDownloadDataAsFile() {
      // The title text becomes the file name, so a feature without a title uses its id.
      return getDownloadDataAsFile("" + getTitle());
   }

   @ScriptCallable
   public File getDownloadDataAsFile(String filename) {
      GeoPackageBlobFeatureData dlData = getDownloadData();
      if (dlData == null) {
         return null;
      }
      File gpkgFile = new File(dlData.getGpkgPath());
      SQLiteDatabase db = null;
      SQLiteCursor cursor = null;
      try {
         db = GeoPackageManager.getInstance().getSQLiteDatabase(gpkgFile, true);
         StagedChangesHelper.setupChangeStaging(db, isStaged());
         String query = "select " + dlData.getDataColumn() + " from " + StagedChangesHelper.getTableName(db, dlData.getTableName(), isStaged()) +
               " where " + dlData.getIdColumn() + " = ?";
         cursor = db.rawQuery(query, new String[] { dlData.getId() });
         if (cursor.moveToNext()) {
            InputStream stream = cursor.getBlobStream(0);
            if (stream != null) {
               OutputStream out = null;
               // The scratch directory is removed recursively and fetched again before each write.
               FileManager.deleteRecursive(FileManager.getDirectory("GeoPackageAssociatedData"));
               File dir = FileManager.getDirectory("GeoPackageAssociatedData");
               File f = new File(dir, filename);
               try {
                  // Canonical paths reject names that resolve outside the scratch directory, such
                  // as "../x.bin". The IOException is caught just below, logged, and the method
                  // returns null.
                  if (!isInDirectory(dir, f)) {
                     throw new IOException("Invalid file name: " + filename);
                  }
                  out = new BufferedOutputStream(new FileOutputStream(f));
                  FileManager.copyFile(stream, out);
               } catch (Throwable e) {
                  LOG.error(GeoPackageAssociatedFeature.class, e.getMessage(), e);
                  return null;
               } finally {
                  if (out != null) {
                     try {
                        out.flush();
                     } catch (Exception e) {
                        // ignore
                     }
                     try {
                        out.close();
                     } catch (Exception e) {
                        // ignore
                     }
                  }
                  if (stream != null) {
                     try {
                        stream.close();
                     } catch (Exception e) {
                        // ignore
                     }
                  }
               }
               return f;
            }
         }
      } catch (SQLException e) {
         LOG.error(GeoPackageAssociatedFeature.class, "Unable to download GeoPackage associated content.", e);
         return null;
      } finally {
         if (cursor != null)
            cursor.close();
         if (db != null)
            db.close();
      }
      // Reached when no row matches or the blob stream is null.
      return null;
   }

   private static boolean isInDirectory(File dir, File f) throws IOException {
      String base = dir.getCanonicalPath();
      String path = f.getCanonicalPath();
      // The appended separator stops a sibling directory from passing the prefix test: with base
      // "/tmp/data", the path "/tmp/data2/x" fails because the prefix is "/tmp/data/".
      return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
   }

   @ScriptCallable
   public File updateDownloadData(File newFile) {
      if (newFile == null) {
         return null;
      }
      GeoPackageBlobFeatureData dlData = getDownloadData();
      if (dlData == null) {
         return null;
      }
      File gpkgFile = new File(dlData.getGpkgPath());
      SQLiteDatabase db = null;
      FileInputStream in = null;
      try {
         db = GeoPackageManager.getInstance().getSQLiteDatabase(gpkgFile, true);
         StagedChangesHelper.setupChangeStaging(db, isStaged());
         String query = "UPDATE " + StagedChangesHelper.getTableName(db, dlData.getTableName(), isStaged()) + " SET " + dlData.getDataColumn() + "=?" +
               " WHERE " + dlData.getIdColumn() + " = ?";
         in = new FileInputStream(newFile.getAbsolutePath());
         // The open file stream is bound as the blob value. newFile is deleted only when execSQL
         // returns without throwing.
         db.execSQL(query, new Object[] { in, dlData.getId() });
         newFile.delete();
      } catch (Exception e) {
         LOG.error(GeoPackageAssociatedFeature.class, "Unable to updateDownloadData.", e);
      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (IOException e) {
               // ignore
            }
         }
         if (db != null)
            db.close();
      }
      // The extraction runs whether or not the update succeeded, so after a failure the caller
      // gets the content already stored, or null.
      return getDownloadDataAsFile();
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      // The hash is derived from the id alone, which keeps it consistent with equals.
      result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // Classes are compared exactly, so an instance of a subclass never equals an instance of
      // this class.
      if (getClass() != obj.getClass())
         return false;
      GeoPackageAssociatedFeature other = (GeoPackageAssociatedFeature) obj;
      if (getId() == null) {
         if (other.getId() != null)
            return false;
      } else if (!getId().equals(other.getId()))
         return false;
      return true;
   }   
   
   public String getRelationName() {
      return relationName;
   }

   public void setRelationName(String relationName) {
      this.relationName = relationName;
   }
      
   @ScriptCallable
	public boolean isSimpleAttributes() {
      // The match ignores case and looks for a substring, so "feature_attributes_link" counts. A
      // null relation name gives false.
      return relationName != null && relationName.toUpperCase().contains("ATTRIBUTES");
   }
}

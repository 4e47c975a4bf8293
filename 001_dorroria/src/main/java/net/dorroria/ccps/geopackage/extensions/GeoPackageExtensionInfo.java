package net.dorroria.ccps.geopackage.extensions;

import java.util.List;
import java.util.Map;

/**
 * The map is keyed by table name, and each list holds that table's extension rows in the order
 * they were read.
 */
public class GeoPackageExtensionInfo {
  private Map<String, List<GeoPackageExtension>> extensions;

  public GeoPackageExtensionInfo(
      Map<String, List<GeoPackageExtension>> extensions) {
    this.extensions = extensions;
  }

  public Map<String, List<GeoPackageExtension>> getExtensions() {
    return extensions;
  }

  public void setExtensions(
      Map<String, List<GeoPackageExtension>> extensions) {
    this.extensions = extensions;
  }

  /**
   * Returns true if the given table contains the extension
   * @param tableName - the name of the table to check
   * @param extensionName - the name of the extension to find
   */
  public boolean hasExtension(String tableName, String extensionName) {
    // A null map or an unknown table yields false. extensionName must be non-null, because equals
    // is called on it.
    if ((extensions != null)
        && extensions.containsKey(tableName)) {
      for (GeoPackageExtension extension : extensions.get(tableName)) {
        if (extensionName.equals(extension.getExtensionName())) {
          return true;
        }
      }
    }
    return false;
  }

}

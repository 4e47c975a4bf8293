/*
 * Process-wide singleton that caches parsed styles so each GeoPackage file and style name is
 * loaded once. Keys join the file's absolute path with ':' and the name, or use the path alone
 * when the name is null. The tile, feature and elevation vector lookups share one map, so the same
 * file and name return the same result whichever layer type asks first; feature-layer
 * StylePackages live in a separate map. clearStylesCache empties both, forcing the next lookup to
 * parse or load again.
 */
package net.dorroria.ccps.geopackage.style;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageElevationLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageTileLayer;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;

public class StylePackageManager {

  private static final StylePackageManager INSTANCE = new StylePackageManager();

  private final Map<String, StylePackage> packages;
  private final Map<String, LinkedHashMap<String, VectorStylePackage>> mbsPackages;

  public static StylePackageManager getInstance() {
    return INSTANCE;
  }

  private StylePackageManager() {
    packages = new HashMap<>(3);
    mbsPackages = new HashMap<>(3);
  }

  public LinkedHashMap<String, VectorStylePackage> referenceStyle(String name, GeoPackageTileLayer geoPackageLayer) throws MapBoxStyleException, SQLException {
    String key = geoPackageLayer.getGeoPackageFile().getAbsolutePath() + (name == null ? "" : ":" + name);
    LinkedHashMap<String, VectorStylePackage> result = mbsPackages.get(key);
    // A null or empty cached map triggers a fresh parse, so a file yielding no packages is parsed
    // on every call; if parsing throws, nothing is cached.
    if (result == null || result.isEmpty()) {
      result = VectorStyleParser.parse(geoPackageLayer);
      mbsPackages.put(key, result);
    }
    return result;
  }

  public LinkedHashMap<String, VectorStylePackage> referenceVectorStyle(String name, GeoPackageFeatureLayer geoPackageLayer) throws MapBoxStyleException, SQLException {
    String key = geoPackageLayer.getGeoPackageFile().getAbsolutePath() + (name == null ? "" : ":" + name);
    LinkedHashMap<String, VectorStylePackage> result = mbsPackages.get(key);
    if (result == null || result.isEmpty()) {
      result = VectorStyleParser.parse(geoPackageLayer.getSemanticAnnotations(), geoPackageLayer.getGeoPackageFile());
      mbsPackages.put(key, result);
    }
    return result;
  }

  public LinkedHashMap<String, VectorStylePackage> referenceRasterStyle(String name, GeoPackageElevationLayer geoPackageLayer) throws MapBoxStyleException, SQLException {
    String key = geoPackageLayer.getGeoPackageFile().getAbsolutePath() + (name == null ? "" : ":" + name);
    LinkedHashMap<String, VectorStylePackage> result = mbsPackages.get(key);
    if (result == null || result.isEmpty()) {
      result = VectorStyleParser.parse(geoPackageLayer.getSemanticAnnotations(), geoPackageLayer.getGeoPackageFile());
      mbsPackages.put(key, result);
    }
    return result;
  }

  public StylePackage referenceStyle(String name, GeoPackageFeatureLayer geoPackageLayer) {
    String key = geoPackageLayer.getGeoPackageFile().getAbsolutePath() + (name == null ? "" : ":" + name);
    StylePackage result = packages.get(key);
    // The loader fills the package before it is cached, and it is cached even if no rules were
    // loaded, so later calls reuse it without reloading.
    if (result == null) {
      result = new StylePackage(name);
      GeoPackageManager.getInstance().loadGeoPackageFeatureLayerStyleRules(geoPackageLayer, result);
      packages.put(key, result);
    }
    return result;
  }

  public void clearStylesCache() {
    packages.clear();
    mbsPackages.clear();
  }
}

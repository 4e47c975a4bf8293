/*
 * Treats a directory as a GeoPackage entry whose contents are the .gpkg and .sgpkg files inside
 * it. It lists them at construction and on each getGeoPackageFiles call, and its description
 * reports how many there are.
 */
package net.dorroria.ccps.geopackage;

import java.io.File;
import java.io.FilenameFilter;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.I18N;

public class GeoPackageDir extends GeoPackage {

    private File[] files;

    public GeoPackageDir(File geoPackageFile) {
        super(geoPackageFile);
        getGeoPackageFiles();
    }

    public final File[] getGeoPackageFiles() {
        // Rescans on every call while the directory exists; if it is gone, the last listing is
        // returned, or null if none was ever made. listFiles also returns null for a path that is
        // not a readable directory. Suffix matching is case-sensitive.
        if (this.getGeoPackageFile().exists()) {
            files = this.getGeoPackageFile().listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".gpkg") || filename.endsWith(".sgpkg");
                }
            });
        }
        return files;
    }

    @Override
    @ScriptCallable
    public String getDescription() {
        File[] geoPackageFiles = getGeoPackageFiles();
        int count = geoPackageFiles != null ? geoPackageFiles.length : 0;
        return I18N.getString("contains") + " " + count + " " + I18N.getString("geopackages");
    }
}

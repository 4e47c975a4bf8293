package net.dorroria.ccps.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;

/**
 * Utilities for zip files.
 */
public class ZipUtils {

    /**
     * One 1 MiB buffer is allocated for every stream copy and for every file added to an archive.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Unzip a zip file into a directory.
     *
     * @param zipFile zip file
     * @param destDir destination folder
     * @throws IOException
     */
    public static void unzip(File zipFile, File destDir) throws IOException {
        unzip(zipFile, destDir, null);
    }

    /**
     * Unzip a zip file into a directory.
     *
     * @param zipFile zip file
     * @param destDir destination folder
     * @param pattern a pattern for selecting entries. For example, "excel/.*" will unzip only items
     * in the excel/ folder
     * @throws IOException
     */
    public static void unzip(File zipFile, File destDir, String pattern) throws IOException {
        ZipFile zFile = null;
        try {
            zFile = new ZipFile(zipFile);
            for (Enumeration<ZipArchiveEntry> e = zFile.getEntries(); e.hasMoreElements();) {
                ZipArchiveEntry entry = e.nextElement();
                // String.matches must match the whole entry name, so "excel/.*" selects everything
                // under excel/ but "excel" selects only an entry named exactly that. A null
                // pattern extracts every entry.
                if (pattern == null || entry.getName().matches(pattern)) {
                    File file = new File(destDir, entry.getName());
                    // Entry names containing ".." can resolve outside destDir. Such an entry
                    // aborts the extraction, and entries already written stay on disk.
                    if (!isInsideDirectory(destDir, file)) {
                        throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        file.mkdirs();
                    } else {
                        // A file entry can come before its directory entry, or have none at all,
                        // so its parent folders are created here.
                        file.getParentFile().mkdirs();
                        InputStream in = zFile.getInputStream(entry);
                        try {
                            copy(in, file);
                        } finally {
                            in.close();
                        }
                    }
                }
            }
        } finally {
            if (zFile != null) {
                zFile.close();
            }
        }
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The trailing separator stops a sibling such as "/tmp/out2" from passing as inside
        // "/tmp/out".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // An entry that resolves to destDir itself, such as "./", counts as inside.
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Neither stream is closed here; the caller owns both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * An existing file is overwritten. Only the output stream is closed, and the input stays open
     * for the caller.
     */
    public static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }

    /**
     * Zip a file or folder.
     *
     * @param file file or folder
     * @param zipFile the output .zip file
     * @throws IOException
     */
    public static void zip(File file, File zipFile) throws IOException {
        zip(Arrays.asList(new File[]{file}), zipFile);
    }

    /**
     * Zip files and folders.
     *
     * @param files files and folders
     * @param zipFile the output .zip file
     * @throws IOException
     */
    public static void zip(File[] files, File zipFile) throws IOException {
        zip(Arrays.asList(files), zipFile);
    }

    /**
     * Zip files and folders.
     *
     * @param files map containing key:folder, value:list of extensions
     * @param zipFile the output .zip file
     * @param includeEmptyFolders also add empty folders
     * @throws IOException
     */
    public static void zip(Map<File, Set<String>> files, File zipFile, boolean includeEmptyFolders) throws IOException {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            for (Map.Entry<File, Set<String>> fileEntry : files.entrySet()) {
                zipFile(out, fileEntry.getKey(), "", fileEntry.getValue(), includeEmptyFolders);
            }
        } finally {
            if (out != null) {
                try {
                    // A failure while closing is logged but not rethrown, so the call can return
                    // normally.
                    out.close();
                } catch (IOException e) {
                    LOG.error(ZipUtils.class, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Zip files and folders.
     *
     * @param files list of files
     * @param zipFile the output .zip file
     * @throws IOException
     */
    public static void zip(Collection<File> files, File zipFile) throws IOException {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            for (File file : files) {
                zipFile(out, file, "", null, true);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOG.error(ZipUtils.class, e.getMessage(), e);
                }
            }
        }
    }

    private static void zipFile(ZipOutputStream zipStream, File file, String prefix, Set<String> extensions, boolean includeEmptyFolders) throws IOException {
        InputStream in = null;
        try {
            // A path that is neither a file nor a directory, such as a missing one, adds nothing.
            if (file.isDirectory()) {
                // The trailing "/" marks a directory entry in the zip. The prefix builds nested
                // paths such as "a/b/".
                zipStream.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
                zipStream.closeEntry();
                // listFiles returns null on an I/O error. The resulting exception is caught below
                // and rethrown as an IOException.
                for (File f : file.listFiles()) {
                    zipFile(zipStream, f, prefix + file.getName() + "/", extensions, includeEmptyFolders);
                }
            } else if (file.isFile()) {
                // check if it matches one of file extensions
                String ext = FilenameUtils.getExtension(file.getAbsolutePath());
                // The extension has no dot, for example "xls" for "report.xls", and the lookup is
                // case-sensitive.
                if (extensions == null || extensions.contains(ext)) {

                    zipStream.putNextEntry(new ZipEntry(prefix + file.getName()));
                    in = new BufferedInputStream(new FileInputStream(file));
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        zipStream.write(buffer, 0, read);
                    }
                    zipStream.closeEntry();
                }
            }
        } catch (Exception e) {
            // Every recursion level catches, logs and rewraps, so one deep failure is logged once
            // per directory level.
            LOG.error(ZipUtils.class, e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                LOG.error(ZipUtils.class, e.getMessage(), e);
            }
        }
    }
}

package net.dorroria.ccps.script;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.http.HttpContent;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.util.StringUtils;

/**
 * FileManager class that does file operations.
 */
public class FileManager implements CCPSLoadable {

    /**
     * Shared logger for every warning and error raised by the static helpers below.
     */
    private static final Logger LOG = LoggerFactory.getLogger();

    @ScriptCallable
    public static File createFile(HttpContent content, File dir) {
        return dir;
    }

    /**
     * Takes the last "/" segment of the URL as the file name and checks for it in the files
     * directory. For a URL ending in "/tiles/map.gpkg" it checks "map.gpkg". Any query string
     * stays part of the name. Because String.split drops trailing empty strings, a URL ending in
     * "/" uses the segment before the slash.
     */
    @ScriptCallable
    public static boolean fileHasBeenDownloaded(String urlStr) {
        String[] splitStrs = urlStr.split("/");
        String filePath = getFileDirectory().getAbsolutePath();
        filePath += File.separator + splitStrs[splitStrs.length-1];
        if (FileDownloader.isFileExists(filePath)) {
            return true;
        }
        return false;
    }

    /**
     * A match requires the file to exist and both sizes to give the same string from
     * StringUtils.generateFileSizeString. The check is therefore only as precise as that
     * formatting, not a byte-for-byte length comparison.
     */
    @ScriptCallable
    public static boolean fileHasBeenDownloaded(String fileName, Long fileSize) {
        String filePath = getFileDirectory().getAbsolutePath();
        filePath += File.separator + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            String fileASizeStr = StringUtils.generateFileSizeString(fileSize);
            String fileBSizeStr = StringUtils.generateFileSizeString(file.length());
            if (fileASizeStr.equals(fileBSizeStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or non-positive size always reports enough space. Otherwise the size is compared with
     * the free space on the files directory's partition: a size of 500 against 400 free bytes
     * returns false. File.getFreeSpace returns 0 for a path that does not exist, so any positive
     * size then fails.
     */
    @ScriptCallable
    public static boolean fileDirectoryContainsSufficientSpace(Long size) {
         if (size != null && size > 0) {
             long externalFilesFreeSpace = getFileDirectory().getFreeSpace();
             if (size > externalFilesFreeSpace) {
                 return false;
             }
             return true;
         }
        return true;
    }

    /**
     * Keeps the extension from the last '.' onward and prefixes a random UUID, so "photo.jpg"
     * becomes "<uuid>.jpg". A name with no dot makes substring(-1) throw
     * StringIndexOutOfBoundsException.
     */
    public static String generateNewFileName(String name) {
        return UUID.randomUUID().toString() + name.substring(name.lastIndexOf("."));
    }

    /**
     * The target name goes through getFile, which resolves it under the files directory and
     * creates missing parent directories. A null filePath returns null without copying. Copy
     * errors are only logged, so a non-null result does not prove the copy succeeded.
     */
    public static File copyFile(String filePath, String newName) {
        File newFile = null;
        if (filePath != null) {
            File file = new File(filePath);
            newFile = getFile(newName);

            copyFile(file, newFile);
        }

        return newFile;
    }

    @ScriptCallable
    public static void copyFileToDirectory(String srcFile, String dstDir) {
        // handle file://
        if (srcFile.startsWith("file://")) {
            srcFile = srcFile.replace("file://", "");
        }

        File _srcFile = new File(srcFile);
        if (!_srcFile.isFile()) {
            return;
        }

        File _dstDir = new File(dstDir);
        if (!_dstDir.isDirectory()) {
            _dstDir.mkdirs();
        }

        copyFileToDirectory(_srcFile, _dstDir);
    }

    /**
     * The copy keeps the source's file name inside dstDir. An existing file of that name is
     * overwritten, because FileOutputStream truncates it.
     */
    @ScriptCallable
    public static void copyFileToDirectory(File srcFile, File dstDir) {
        File dstFile = new File(dstDir, srcFile.getName());
        copyFile(srcFile, dstFile);
    }

    /**
     * An existing destination is deleted first, since File.renameTo onto an existing file is
     * platform-dependent. If the rename still fails, for example across file systems, the file is
     * copied and the source is removed only when the destination exists afterwards. Returns
     * dstFile whatever the outcome.
     */
    @ScriptCallable
    public static File moveFileToFile(File srcFile, File dstFile) {
        if (dstFile.exists() && !deleteFile(dstFile)) {
            LOG.error(FileManager.class, "Unable to delete file " + dstFile.getName());
        }
        if (!srcFile.renameTo(dstFile)) {
            copyFile(srcFile, dstFile);
            if (dstFile.exists()) {
                deleteFile(srcFile);
            }
        }
        return dstFile;
    }

    @ScriptCallable
    public static File moveFileToDirectory(File srcFile, File dstDir) {
        return moveFileToDirectory(srcFile, dstDir, srcFile.getName());
    }

    /**
     * On Android, EnvironmentFactory.filePermissions() runs before any file is touched. mkdirs on
     * the full target path creates dstDir plus an empty directory named after filename.
     * moveFileToFile then removes that empty directory through deleteFile before the rename.
     */
    @ScriptCallable
    public static File moveFileToDirectory(File srcFile, File dstDir, String filename) {
        if (DeviceCapabilities.isAndroid()) {
            EnvironmentFactory.filePermissions();
        }
        File dstFile = new File(dstDir, filename);

        dstFile.mkdirs();

        return moveFileToFile(srcFile, dstFile);
    }

    /**
     * mkdir creates only the last path level. If a parent is missing, nothing is created and no
     * error is reported. A null path is ignored.
     */
    @ScriptCallable
    public static void makeDirectory(String dir) {
        if (dir != null) {
            File directory = new File(dir);
            if (!directory.exists()) {
                directory.mkdir();
            }
        }
    }

    /**
     * Directories are copied recursively, with each target directory created before its children.
     * Single files are streamed through buffered streams and flushed before closing. An
     * IOException is logged rather than thrown, and close errors are ignored, so callers cannot
     * tell whether the copy succeeded.
     */
    @ScriptCallable
    public static void copyFile(File srcFile, File dstFile) {
        if (srcFile.isDirectory()) {
            dstFile.mkdirs();
            for (File f : srcFile.listFiles()) {
                copyFile(f, new File(dstFile, f.getName()));
            }
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(srcFile));
            out = new BufferedOutputStream(new FileOutputStream(dstFile));
            copyFile(in, out);
            out.flush();
        } catch (IOException e) {
            LOG.error(FileManager.class, e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Streams in 128 KB chunks until read returns 0 or -1, and returns true on reaching the end.
     * Neither stream is closed or flushed here; the caller owns both.
     */
    public static boolean copyFile(InputStream in, OutputStream out) {
        try {
            byte[] buf = new byte[128 * 1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            LOG.warn(FileManager.class, "Failed to copy file", e);
        }
        return false;
    }

    /**
     * Both names are resolved in the files directory. The new path is returned even when the
     * rename fails, so it may point at nothing.
     */
    public static String renameFile(String oldName, String newName) {
        File oldFile = new File(getFileDirectory(), oldName);
        File newFile = new File(getFileDirectory(), newName);
        if (!oldFile.renameTo(newFile)) {
            LOG.warn(FileManager.class, "Failed to rename file " + oldFile + " to " + newFile);
        }
        return newFile.getAbsolutePath();
    }

    /**
     * @param fileName File name of file being read
     * @return file contents as a byte array
     */
    public static byte[] readFile(String fileName) {
        // Resolves the name under the files directory and delegates to readFile(File).
        return readFile(new File(getFileDirectory(), fileName));
    }

    /**
     * The array is allocated from file.length() before the stream opens, so the result depends on
     * where a failure happens. A missing file has length 0 and yields an empty array, not null. A
     * file over Integer.MAX_VALUE bytes yields null. A short read yields the full-size array with
     * only its leading bytes filled, because the exception is thrown after bytes is assigned.
     */
    @ScriptCallable
    public static byte[] readFile(File file) {
        byte[] bytes = null;
        FileInputStream is = null;
        try {
            // Get the size of the file
            long length = file.length();

            // You cannot create an array using a long type.
            // It needs to be an int type.
            // Before converting to an int type, check
            // to ensure that file is not larger than Integer.MAX_VALUE.
            if (length > Integer.MAX_VALUE) {
                // Thrown before allocation, so bytes stays null and the method returns null.
                throw new IOException("The file is too big");
            }

            // Create the byte array to hold the data
            bytes = new byte[(int) length];

            is = new FileInputStream(file);

            // Read in the bytes
            int offset = 0;
            int numRead = 0;
            // Each read asks only for the space still left, and -1 at end of stream ends the loop.
            // A 10-byte file read as 6 then 4 bytes moves offset from 0 to 6 to 10, and the loop
            // stops at bytes.length.
            while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }

            // Ensure all the bytes have been read in
            if (offset < bytes.length) {
                // Reached when the stream ends early. The partly filled array is still what the
                // method returns.
                throw new IOException("The file was not completely read: " + file.getName());
            }
        } catch (FileNotFoundException e) {
            LOG.warn(FileManager.class, "Failed to read file", e);
        } catch (IOException e) {
            LOG.warn(FileManager.class, "Failed to read file", e);
        } finally {
            // Close the input stream
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LOG.warn(FileManager.class, "Failed to close file", e);
                }
            }
        }

        return bytes;
    }

    /**
     * Reads the content URI through EnvironmentFactory.openContentStream in 1 KB chunks into a
     * file under the files directory. Returns that file's URI string on success and null on any
     * exception. A newName containing "/" needs its parent directory to exist already; none is
     * created here.
     */
    public static String copyData(String contentUri, String newName) {
        File newFile = new File(getFileDirectory(), newName);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = EnvironmentFactory.openContentStream(contentUri);
            out = new FileOutputStream(newFile);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // Returning from inside try still runs the finally block, so both streams are closed
            // before the caller gets the URI.
            return newFile.toURI().toString();
        } catch (Exception e) {
            LOG.warn(FileManager.class, "Failed to copy file " + contentUri + " to " + newFile, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG.error(FileManager.class, e.getMessage(), e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOG.error(FileManager.class, e.getMessage(), e);
                }
            }
        }
        return null;
    }

    /**
     * Creates the files directory if needed, then writes through writeFile(File, Object), which
     * deletes any existing file first.
     */
    @ScriptCallable
    public static String writeFile(String fileName, Object data) {
        File directory = getFileDirectory();

        // Make sure the directory exists!
        if (!directory.exists()) {
            directory.mkdirs();
        }

        File file = new File(directory, fileName);
        return writeFile(file, data);
    }

    @ScriptCallable
    public static String writeFile(String fileName, Object data, boolean useFilePath) {
        File file = null;
        if (useFilePath) {
            file = new File(fileName);
        } else {
            File directory = getFileDirectory();

            // Make sure the directory exists!
            if (!directory.exists()) {
                directory.mkdirs();
            }

            file = new File(directory, fileName);
        }
        return writeFile(file, data);
    }

    /**
     * Returns the absolute path whether or not the write succeeded, since writeTextFile(File,
     * String) reports no errors.
     */
    @ScriptCallable
    public static String writeTextFile(String fileName, String data) {
        File directory = getFileDirectory();

        // Make sure the directory exists!
        if (!directory.exists()) {
            directory.mkdirs();
        }

        File file = new File(directory, fileName);
        writeTextFile(file, data);
        return file.getAbsolutePath();
    }

    /**
     * Creates the files directory even when the target file lies elsewhere. Writes the text as
     * UTF-8 and truncates any existing content. Every exception is swallowed without logging.
     * Closing the writer also closes out, and the second close of the FileOutputStream has no
     * further effect.
     */
    public static void writeTextFile(File file, String data) {
        // Make sure the directory exists!
        File directory = getFileDirectory();
        if (!directory.exists()) {
            directory.mkdirs();
        }

        Writer writer = null;
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);

            writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.write(data);

        } catch (IOException e) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Defaults replace to true, so any existing file is deleted before writing.
     */
    @ScriptCallable
    public static String writeFile(File file, Object data) {
        return writeFile(file, data, true);
    }

    /**
     * Branch order matters: String must be tested before Serializable, because String is
     * Serializable and would otherwise be written with Java serialization instead of as UTF-8
     * text. The Bitmap branch is reached only for objects that are not Serializable. Any other
     * type leaves bos empty, so a zero-length file is written. The write paths open the file for
     * overwrite anyway, so replace adds only an explicit delete beforehand.
     */
    @ScriptCallable
    public static String writeFile(File file, Object data, boolean replace) {
        byte[] bytes = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        if (replace) {
            file.delete();
        }

        if (data instanceof String) {
            writeTextFile(file, data.toString());
            return file.getAbsolutePath();
        } else if (data instanceof InputStream) {
            try {
                // REPLACE_EXISTING lets the copy succeed even if replace was false. The stream is
                // read to its end but not closed here.
                Files.copy((InputStream) data, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                LOG.errorShowAlert(FileManager.class, "Error trying to write stream to : " + file.getAbsolutePath(), e);
            }
            // Returns early so the empty bos below never overwrites the file just copied.
            return file.getAbsolutePath();
        } else if (data instanceof Serializable) {
            ObjectOutput out = null;

            try {
                // Writes the object's Java serialization bytes into bos. Those bytes are then
                // written to the file below.
                out = new ObjectOutputStream(bos);
                out.writeObject(data);
                out.flush();
                out.close();
                bos.close();
            } catch (IOException e) {
                LOG.errorShowAlert(FileManager.class, "Error trying to write object to byte array", e);
            }
        } else if (data instanceof Bitmap) {
            ((Bitmap)data).compress(Bitmap.Format.JPEG, 100, bos);
        }

        // For String and InputStream data control never gets here. For unsupported types bos is
        // still empty at this point.
        bytes = bos.toByteArray();

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bytes);
        } catch (FileNotFoundException e) {
            LOG.errorShowAlert(FileManager.class, "Unable to open FileOutputStream", e);
        } catch (IOException e) {
            LOG.errorShowAlert(FileManager.class, "Unable to write file", e);
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                } catch (IOException e) {
                }

                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }

        return file.getAbsolutePath();
    }

    @ScriptCallable
    public static String writeFile(File newFile, byte[] bytes) {
        return writeFile(newFile, bytes, false);
    }

    /**
     * When the file exists and overwrite is false, nothing is written, a debug line is logged, and
     * the path is still returned. Callers cannot tell this case apart from a successful write.
     */
    @ScriptCallable
    public static String writeFile(File newFile, byte[] bytes, boolean overwrite) {
        if (newFile.exists()) {
            if (overwrite) {
                deleteFile(newFile);
            } else {
                LOG.debug(FileManager.class, "Unable to write to the file : " + newFile.getPath() + ". The file already exists.");
                return newFile.getAbsolutePath();
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(newFile);
            fos.write(bytes);
        } catch (FileNotFoundException e) {
            LOG.errorShowAlert(FileManager.class, "Unable to open FileOutputStream", e);
        } catch (IOException e) {
            LOG.errorShowAlert(FileManager.class, "Unable to write file", e);
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                } catch (IOException e) {
                }

                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }

        return newFile.getAbsolutePath();
    }

    /**
     * @param fileName File name of file being deleted
     * @return True if the file was deleted, false otherwise
     */
    @ScriptCallable
    public static boolean deleteFile(String fileName) {
        if (fileName == null) {
            return false;
        }
        if (fileName.startsWith("file://")) {
            fileName = fileName.replace("file://", "");
            File file = new File(fileName);
            return deleteFile(file);
        } else {
            if (!getFileDirectory().exists()) {
                LOG.warn(FileManager.class, "No directory found, therefore no files to delete");
                return false;
            }
            File file = new File(getFileDirectory(), fileName);
            return deleteFile(file);
        }
    }

    @ScriptCallable
    public static void deleteFile(String directory, String filename) {
        if (!getDirectory(directory).exists()) {
            LOG.warn(FileManager.class, "No directory found, therefore no files to delete");
        } else {
            File file = new File(getDirectory(directory), filename);
            deleteFile(file);
        }
    }

    @ScriptCallable
    public static boolean deleteFileAtAbsolutePath(String path) {
        return deleteFile(new File(path));
    }

    /**
     * @param file File object to delete
     * @return True if the file was deleted, false otherwise
     */
    @ScriptCallable
    public static boolean deleteFile(File file) {
        if (file.getName().endsWith(".gpkg")) {
            GeoPackageManager.DB_POOL.releasePooledDatabase(file.getAbsolutePath());
        }

        boolean deleted = file.delete();
        if (!deleted) {
            LOG.warn(FileManager.class, "Could not delete file: " + file.getAbsolutePath(), new Exception());
        }

        return deleted;
    }

    /**
     * Delete a list of files from the file directory
     */
    public static void deleteFiles(List<String> fileNames) {
        if (!getFileDirectory().exists()) {
            LOG.warn(FileManager.class, "No directory found, therefore no files to delete");
        } else {
            for (String fileName : fileNames) {
                if (fileName.contains("file:/")) {
                    String[] parts = fileName.split("/");
                    deleteFile(new File(getFileDirectory(), parts[parts.length - 1]));
                } else {
                    deleteFile(new File(getFileDirectory(), fileName));
                }
            }
        }
    }

    @ScriptCallable
    public static String downloadFileToDirectory(String fileLocation, String directory) {
        String filename = UUID.randomUUID() + ".p12";
        return downloadFileToDirectory(fileLocation, directory, filename);
    }

    @ScriptCallable
    public static String downloadFileToDirectory(String fileLocation, String directory, String filename) {
        if (fileLocation == null || directory == null || filename == null) {
            LOG.warn(FileManager.class, "Calling downloadFileToDirectory and File Location, Directory or Filename was null. Returning null.");
            return null;
        }

        if (fileLocation.startsWith("file://")) {

            copyFile(fileLocation.replaceFirst("file://", ""), directory + "/" + filename);
        } else if (fileLocation.startsWith("content://")) {

            copyData(fileLocation, directory + "/" + filename);
        } else {
            try {
                FileDownloader.downloadFileFromUrl(fileLocation, directory, filename);
            } catch (Exception e) {
                LOG.error(FileManager.class, e.getMessage(), e);
                return null;
            }
        }

        return filename;
    }

    @ScriptCallable
    public static String absoluteFileLocation(String directory, String filename) {

        if (directory == null || filename == null) {
            return null;
        }

        return new File(getFileDirectory().getAbsolutePath() + "/" + directory, filename).getAbsolutePath();
    }

  @ScriptCallable
  public static File getParentFile(File file) {
    if (file != null) {
      return file.getParentFile();
    }
    return null;
  }

    @ScriptCallable
    public static String getParentName(File file) {
      if (file != null) {
        return file.getParentFile().getName();
      }
        return null;
    }

    @ScriptCallable
    public static String absoluteFileLocation( String relativePath ) {
        File file;
        if (relativePath.startsWith("file:")) {
            file = new File(URI.create(relativePath));
        } else {
            file = new File(relativePath);
            if (!file.exists()) {
                file = new File(getFileDirectory().getAbsolutePath() + "/" + relativePath);
            }
        }

        return file.getAbsolutePath();
    }

    @ScriptCallable
    public static boolean isDirectory(String filePath) {
        return new File(filePath).isDirectory();
    }

    @ScriptCallable
    public static String getDirectoryFromFilePath(String filePath) {
        try {
            if (filePath == null || filePath.length() <= 0) return null;

            File file = new File(filePath);
            return new File(file.getParent()).getAbsolutePath();
        } catch (Exception e) {
            LOG.error(FileManager.class, "Failed to getDirectoryFromFilePath");
            return null;
        }
    }

    @ScriptCallable
    public static List<String> listFiles(String filePath) {
        LinkedList<String> filesList = new LinkedList<>();
        return listFiles(filePath, filesList, false);
    }

    @ScriptCallable
    public static List<String> listFilesRecursive(String filePath) {
        LinkedList<String> filesList = new LinkedList<>();
        return listFiles(filePath, filesList, true);
    }

    /**
     * Every recursive call appends into the same filesList, which is also the list returned to the
     * top-level caller.
     */
    private static List<String> listFiles(String filePath, LinkedList<String> filesList, boolean recursive) {
       File curFile = new File(filePath);
        if (curFile.isDirectory()) {
            File[] files = curFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (recursive) {
                        listFiles(file.getAbsolutePath(), filesList, recursive);
                    } else {
                        filesList.add(file.getAbsolutePath());
                    }
                }
            }
        } else {
            filesList.add(curFile.getAbsolutePath());
        }

        return filesList;
    }

    /**
     * @param fileName String file name
     * @return File object
     */
    @ScriptCallable
    public static File getFile(String fileName) {
        File file = new File(getFileDirectory(), fileName);

        // Make sure the parent directories exist
        if (file.getParentFile() != null && !file.getParentFile().isDirectory()) file.getParentFile().mkdirs();

        return new File(getFileDirectory(), fileName);
    }

    @ScriptCallable
    public static File getAbsoluteFile(String file) {
        return new File(file);
    }

    @ScriptCallable
    public static File getFile(String dir, String fileName) {
        return new File(dir, fileName);
    }

    /**
     * Base directory for every relative name in this class. It is not created here; callers that
     * write create it themselves.
     */
    public static File getFileDirectory() {
        return EnvironmentFactory.getFilesDirectory();
    }

    /**
     * Fonts subdirectory of the files directory; it is not created here.
     */
    public static File getFontDirectory() {
        return new File(EnvironmentFactory.getFilesDirectory(), "fonts");
    }

    /**
     * A name starting with "/" or containing ":" (such as a drive letter) is treated as absolute;
     * anything else goes under the files directory, so "exports" becomes filesDir/exports. The
     * directory is created if missing.
     */
    public static File getDirectory(String directoryName) {
        File directory;
        if (directoryName.startsWith("/") || directoryName.contains(":")) {
            // Absolute path
            directory = new File(directoryName);
        } else {
            // Relative path
            File baseDir = getFileDirectory();
            directory = new File(baseDir, directoryName);
        }
        // ensure it exists
        if (!directory.exists()) directory.mkdirs();
        return directory;
    }

    @ScriptCallable
    public static File getDirectory(File directory, String subDirectory) {
        return new File(directory, subDirectory);
    }

    @ScriptCallable
    public static String getFileURI(String fileName) {
        return "file://" + getFile(fileName).getAbsolutePath();
    }

    @ScriptCallable
    public static List<String> getExternalStorageDirectories() {
        final List<String> externalStorageDirs = new LinkedList<>();

        for (final File f : EnvironmentFactory.getAllExternalStorageDirectories()) {
            externalStorageDirs.add(f.getAbsolutePath());
        }
        return externalStorageDirs;
    }

    public static String readTextFile(File file) {
        return readTextFile(file.getAbsolutePath());
    }

    @ScriptCallable
    public static String readTextFile(String path) {
        BufferedReader in = null;
        try {
            StringBuilder strBuilder = new StringBuilder();
            String str;

            File file = new File(path);
            if (!file.exists()) {
                return null;
            }

            in = new BufferedReader(new FileReader(file));

            while ((str = in.readLine()) != null) {
                strBuilder.append(str + "\n");
            }

            return strBuilder.toString();
        } catch (Exception ex) {
            LOG.error(FileManager.class, "Failed to readTextFile", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }

    @ScriptCallable
    public static boolean fileExists(String path) {
        if (path != null) {
            File file = new File(path);
            return file.exists() && file.isFile();
        }
        return false;
    }

    @ScriptCallable
    public static String getFileName(String filePath) {
        return new File(filePath).getName();
    }

    /**
     * Applies the prefix filter to the files directory returned by getFileDirectory().
     */
    public static void deleteFilesFromExternalDirectory(String filePrefix) {
        deleteFilesFromDirectory(getFileDirectory(), filePrefix);
    }

    /**
     * Not recursive: hidden files and subdirectories are skipped. A null prefix deletes every
     * visible regular file. Prefix "tmp_" deletes "tmp_1.jpg" but not "a_tmp.jpg".
     */
    public static void deleteFilesFromDirectory(File directory, String filePrefix) {
        boolean deleteFile = false;
        if (directory.exists() && directory.isDirectory()) {
            File[] fileList = directory.listFiles();
            for (File file : fileList) {
                deleteFile = false;
                if (!file.isHidden() && file.isFile()) {
                    if (filePrefix != null && file.getName().startsWith(filePrefix)) {
                        deleteFile = true;
                    } else if (filePrefix == null) {
                        deleteFile = true;
                    }

                    if (deleteFile) {
                        deleteFile(file);
                    }
                }
            }
        }
    }

    @ScriptCallable
    public static boolean deleteRecursiveAtAbsolutePath(String file) {
        return deleteRecursive(new File(file));
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete cannot remove
     * a non-empty directory. It stops at the first failure and leaves the remaining entries in
     * place. Every removal goes through deleteFile(File), so pooled ".gpkg" databases are released
     * too.
     */
    public static boolean deleteRecursive(File file) {

        if (file.isDirectory()) {
            for (File curFile : file.listFiles()) {
                boolean deleted = deleteRecursive(curFile);
                if (!deleted) {
                    return false;
                }
            }
        }

        return deleteFile(file);
    }

    /**
     * Returns the sibling path with a "thumb_" prefix, so /m/a.jpg maps to /m/thumb_a.jpg. Nothing
     * is created, and null maps to null.
     */
    public static File getThumbnailFile(File mediaFile) {
        return mediaFile != null ? new File(mediaFile.getParentFile(), "thumb_" + mediaFile.getName()) : null;
    }

    /**
     * Callback that visitFilesRecursively invokes once for each matching regular file.
     */
    public interface FileVisitor {
        void visit(File file);
    }

    /**
     * Trims the name, then splits at the last dot, using a lookahead that requires only non-dot
     * characters after it. "map.tar.gz" gives ["map.tar", "gz"] and "notes" gives ["notes", ""]. A
     * trailing dot, as in "name.", gives the one-element array ["name."], while ".bashrc" gives
     * ["", "bashrc"].
     */
    public static String[] getBasenameAndExtension(String filename) {
        if (filename == null) {
            return null;
        }
        filename = filename.trim();
        if (!filename.contains(".")) {
            return new String[] { filename, "" };
        }
        return filename.split("\\.(?=[^\\.]+$)");
    }

    /**
     * Recursively mirrors source into destination and creates target directories on the way. Files
     * are copied through unbuffered streams with copyFile(InputStream, OutputStream). Stream
     * errors are logged rather than thrown.
     */
    public static void copyFolder(File source, File destination) {
        if (source.isDirectory()) {
            if (!destination.exists()) {
                destination.mkdirs();
            }

            String[] files = source.list();

            for (String file : files) {
                File srcFile = new File(source, file);
                File destFile = new File(destination, file);
                copyFolder(srcFile, destFile);
            }
        } else {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(source);
                out = new FileOutputStream(destination);
                copyFile(in, out);
            } catch (Exception e) {
                LOG.error(FileManager.class, "Failed to create streams. Source: " + source + " Destination: " + destination, e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        LOG.warn(FileManager.class,"Failed to close input stream. ",e);
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        LOG.warn(FileManager.class,"Failed to close output stream. ",e);
                    }
                }
            }
        }
    }

    /**
     * The pattern is a regular expression that must match the whole file name, so ".*\\.gpkg"
     * matches "a.gpkg" but "gpkg" alone does not. Only regular files reach the visitor;
     * directories are only descended into.
     */
    public static void visitFilesRecursively(String pattern, File file, FileVisitor visitor) {
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                visitFilesRecursively(pattern, f, visitor);
            }
        } else if (file.isFile()) {
            if (file.getName().matches(pattern)) {
                visitor.visit(file);
            }
        }
    }

    @ScriptCallable
    public String removeExtension(String filename) {
        return filename.substring(0, filename.lastIndexOf("."));
    }
}

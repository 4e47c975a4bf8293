/*
 * Holds a media file on disk along with an optional original name and database id. It gives
 * scripts the file, its bytes, its name and a thumbnail kept beside it under a thumb_ prefix.
 * Subclasses supply metadata, meaning, MIME type, date and point. copyDataToDirectory repoints the
 * file at the copy, so later getFile, getId and getThumbnailFile calls refer to the new directory.
 */
package net.dorroria.ccps.media;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public abstract class Media implements CCPSLoadable {

	private String originalFilename;
	private java.io.File file;
	private Integer databaseId;

	public Media(java.io.File file) {
		this.file = file;
	}

	public void setDatabaseId(int databaseId) {
		this.databaseId = databaseId;
	}

	public Integer getDatabaseId() {
		return databaseId;
	}

	@ScriptCallable
	public java.io.File getFile() {
		return file;
	}

	public byte[] getFileBytes() {
		// The array is sized from file.length() before reading; a missing file gives an empty
		// array, and read errors are only logged, leaving unread bytes as zero.
		byte[] bytes = new byte[(int) file.length()];

		InputStream in = null;
		try {
			in = getFileInputStream();
			if (in != null) {
				int offset = 0;
				// Keeps reading until offset reaches the length, because one read may return fewer
				// bytes than asked for.
				while ((offset += in.read(bytes, offset, bytes.length - offset)) < bytes.length) {
				}
			}
		} catch (Exception ex) {
			LoggerFactory.getLogger().error(Media.class, ex.getMessage(), ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					LoggerFactory.getLogger().error(Media.class, ex.getMessage(), ex);
				}
			}
		}
		return bytes;
	}

	public InputStream getFileInputStream() {
		if (file != null && file.exists()) {
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file));
			} catch (Exception ex) {
				LoggerFactory.getLogger().error(Media.class, ex.getMessage(), ex);
			}
			return in;
		}
		return null;
	}

	public long getFileSize() {
		if (file != null && file.exists()) {
			return file.length();
		}
		return 0;
	}

	public void setOriginalFilename(String originalFilename) {
		this.originalFilename = originalFilename;
	}

	@ScriptCallable
	public String getFilename() {
		// originalFilename, when set, wins over the name on disk; the result is null only when
		// both are absent.
		return originalFilename != null ? originalFilename : file == null ? null : file.getName();
	}

	@ScriptCallable
	public java.io.File getThumbnailFile() {
		return getThumbnailFile(file);
	}

	public static java.io.File getThumbnailFile(java.io.File mediaFile) {
		return mediaFile != null ? new java.io.File(mediaFile.getParentFile(), "thumb_" + mediaFile.getName()) : null;
	}

	@ScriptCallable
	public void copyDataToDirectory(String directory) {
		java.io.File dir = new java.io.File(directory);
		// Returns early when the file already lives in dir, so a file is never copied onto itself.
		if (file != null && file.getParentFile().equals(dir)) {
			return;
		}
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		// The thumbnail is copied first and only when it exists; its path is derived from the
		// current file.
		java.io.File thumb = getThumbnailFile();
		if (thumb != null && thumb.exists()) {
			FileManager.copyFileToDirectory(thumb, dir);
		}
		if (file != null && file.exists()) {
			FileManager.copyFileToDirectory(file, dir);
			// Repoints file at the copy; the thumbnail path follows, since it is derived from
			// file.
			file = new java.io.File(dir, file.getName());
		}
	}

	public String getId() {
		// The id is the absolute path, so it changes after copyDataToDirectory moves the file.
		return getFile().getAbsolutePath();
	}

	@ScriptCallable
	public static Media mediaItemFromImageFile(String absoluteFilePath) {
		return new Image(new java.io.File(absoluteFilePath.replaceFirst("file://", "")));
	}
	
	public abstract Map<String, String> getMetadata();

	public abstract String getMeaning();

	public abstract String getMimeType();

	public abstract Date getDate();

	public abstract Point getPoint();
}

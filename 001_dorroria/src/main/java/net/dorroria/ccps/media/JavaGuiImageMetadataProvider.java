/*
 * Reads an image's metadata once, in the constructor, using the metadata-extractor library. The
 * getters answer from that in-memory copy by looking up tag numbers. Writing takes a separate path
 * through Sanselan and rewrites JPEG files on disk. addGPSMetadata turns the existing EXIF into a
 * TIFF output set, fills its GPS directory through setGPSInformation and the field helpers, writes
 * a rewritten copy to a new file and copies that copy over the source. copyExifData moves one
 * file's EXIF into another file's image data by way of a sibling .tmp file.
 */
package net.dorroria.ccps.media;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.GpsDirectory;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.metadata.ImageMetadataProvider;
import net.dorroria.ccps.script.FileManager;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.common.RationalNumber;
import org.apache.sanselan.common.RationalNumberUtilities;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class JavaGuiImageMetadataProvider extends ImageMetadataProvider {
    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Never null after construction: a failed read leaves an empty Metadata, so the getters find
     * no directories and return null or 0 instead of throwing.
     */
    private Metadata metadata;

    /**
     * Hands the file to the superclass, whose file field the rewriting methods below read; read
     * errors are logged and swallowed.
     */
    public JavaGuiImageMetadataProvider(java.io.File file) {
        super(file);
        try {
            this.metadata = ImageMetadataReader.readMetadata(file);
        } catch (ImageProcessingException | IOException ex) {
            LOG.error(JavaGuiImageMetadataProvider.class, "Error reading file metadata.");
            this.metadata = new Metadata();
        }
    }

    /**
     * Passes null to the superclass as the file, so only the getters have data; the methods that
     * rewrite an image read that superclass field.
     */
    public JavaGuiImageMetadataProvider(InputStream is) {
        super(null);
        try {
            this.metadata = ImageMetadataReader.readMetadata(is);
        } catch (ImageProcessingException | IOException ex) {
            LOG.error(JavaGuiImageMetadataProvider.class, "Error reading file metadata.");
            this.metadata = new Metadata();
        }
    }

    @Override
    public String getDate() {

        // First finds the directory that holds the tag, then reads the same tag from it as a Date;
        // no directory or no parsable date gives null.
        Directory directory = getDirectory(36867);
        Date creationDate = directory == null ? null : directory.getDate(36867);
        String s;
        // SimpleDateFormat keeps mutable state, so the shared formatter in Image is used under its
        // own lock; other code that formats with it needs the same lock for this to protect it.
        synchronized (Image.simpleDateFormatter) {
            s = creationDate != null ? Image.simpleDateFormatter.format(creationDate) : null;
        }
        return s;
    }

    @Override
    public boolean getLatLong(float[] latLon) {
        // Unlike the other getters, this fetches the GPS directory by type instead of scanning by
        // tag number. latLon needs at least two slots, filled with latitude then longitude as
        // floats, and is left untouched when false is returned.
        GpsDirectory directory = metadata.getFirstDirectoryOfType(GpsDirectory.class);
        GeoLocation gl = directory == null ? null : directory.getGeoLocation();
        if(gl != null) {
            latLon[0] = (float) gl.getLatitude();
            latLon[1] = (float) gl.getLongitude();
            return true;
        }
        return false;
    }

    @Override
    public String getGpsDate() {
        // Returns the library's string rendering of the tag, not a parsed value, and null when no
        // directory contains tag 29.
        Directory directory = getDirectory(29);
        return directory == null ? null : directory.getString(29);
    }

    @Override
    public String getGpsTime() {
        Directory directory = getDirectory(7);
        return directory == null ? null : directory.getString(7);
    }

    @Override
    public String getGpsProcessingMethod() {
        Directory directory = getDirectory(27);
        return directory == null ? null : directory.getString(27);
    }

    @Override
    public String getImageWidth() {
        Directory directory = getDirectory(3);
        return directory == null ? null : directory.getString(3);
    }

    @Override
    public String getImageHeight() {
        Directory directory = getDirectory(1);
        return directory == null ? null : directory.getString(1);
    }

    @Override
    public String getExifOrientation() {
        Directory directory = getDirectory(274);
        return directory == null ? null : directory.getString(274);
    }

    @Override
    public String getCameraMake() {
        Directory directory = getDirectory(271);
        return directory == null ? null : directory.getString(271);
    }

    @Override
    public String getCameraModel() {
        Directory directory = getDirectory(272);
        return directory == null ? null : directory.getString(272);
    }

    @Override
    public Integer getFlash() {
        Directory directory = getDirectory(37385);
        // The Integer stays null even when a directory is found if the library cannot give an
        // integer for the tag, so callers must handle null either way.
        return directory == null ? null : directory.getInteger(37385);
    }

    @Override
    public double getFocalLength() {
        Directory directory = getDirectory(37386);
        // A missing directory and a missing value both collapse to 0, so callers cannot tell an
        // absent focal length from a recorded zero.
        Double focalLen = directory == null ? null : directory.getDoubleObject(37386);
        return focalLen == null ? 0 : focalLen.doubleValue();
    }

    @Override
    public Integer getWhiteBalance() {
        Directory directory = getDirectory(37384);
        return directory == null ? null : directory.getInteger(37384);
    }

    @Override
    public double getAltitude() {
        Directory directory = getDirectory(6);
        // Uses the same 0 fallback as getFocalLength, so a stored zero altitude and no altitude
        // look alike.
        Double altitude = directory == null ? null : directory.getDoubleObject(6);
        return altitude == null ? 0 : altitude.doubleValue();
    }

    @Override
    public Integer getAltitudeRef() {
        Directory directory = getDirectory(5);
        return directory == null ? null : directory.getInteger(5);
    }

    @Override
    public String getAperture() {
        Directory directory = getDirectory(37378);
        return directory == null ? null : directory.getString(37378);
    }

    @Override
    public String getExposureTime() {
        Directory directory = getDirectory(33434);
        return directory == null ? null : directory.getString(33434);
    }

    @Override
    public String getIso() {
        Directory directory = getDirectory(34855);
        return directory == null ? null : directory.getString(34855);
    }

    // Returns the first directory that contains a tag of the given type.
    private Directory getDirectory(int tagType) {
        // Walks directories in stored order and returns on the first match. When two directories
        // carry a tag with this number, the earlier one wins, whatever its kind. Every getter call
        // repeats this scan over all tags.
        for (Directory directory : metadata.getDirectories()) {
            for (Tag tag : directory.getTags()) {
                if (tag.getTagType() == tagType) {
                    return directory;
                }
            }
        }
        return null;
    }

    @Override
    public void copyMetadata(java.io.File newFile, String width, String height, boolean saveOrientation) {
        // Width and height are ignored; only the EXIF of this provider's file is copied into
        // newFile, and saveOrientation decides whether orientation travels with it.
        copyExifData(file, newFile, saveOrientation);
    }

    @Override
    public void addGPSMetadata(Location location, byte[] original, Integer width, Integer height, Integer orientation) {
        // When original bytes are given, they are only used to read the existing EXIF; the
        // lossless rewrite below still takes its image data from file.
        IImageMetadata metadata = null;
        try {
            if (original != null) {
                metadata = Sanselan.getMetadata(original);
            } else {
                metadata = Sanselan.getMetadata(file);
            }
            // Only JPEG metadata with an EXIF block leads to a write; any other image, or a JPEG
            // without EXIF, returns without touching the file.
            if (metadata instanceof JpegImageMetadata) {
                JpegImageMetadata jpegMeta = (JpegImageMetadata) metadata;
                TiffImageMetadata exif = jpegMeta.getExif();
                if (exif != null) {
                    TiffOutputSet outputSet = exif.getOutputSet();
                    if (outputSet == null) {
                        outputSet = new TiffOutputSet();
                    }
                    setGPSInformation(outputSet, location);
                    // The rewrite goes to a uniquely named file in the FileManager directory
                    // because file is still being read while the output is written. Only after
                    // both streams close is the result copied over file.
                    java.io.File dest = new java.io.File(FileManager.getFileDirectory(), UUID.randomUUID() + ".jpeg");
                    try (OutputStream stream = new FileOutputStream(dest)) {
                        // The nested try-with-resources closes, and so flushes, the buffered
                        // stream before the file stream underneath it, so every byte reaches dest
                        // before the copy.
                        try (OutputStream bufferdStream = new BufferedOutputStream(stream)) {
                            new ExifRewriter().updateExifMetadataLossless(file, bufferdStream, outputSet);
                        }
                    }
                    FileManager.copyFile(dest, file);
                }
            }
        } catch (ImageReadException | IOException ex) {
            // Read and write failures are logged and not rethrown, so callers get no signal that
            // the GPS data was not stored.
            LOG.error(ImageMetadataProvider.class, "There was an error reading the exif metadata for the image " + file.getAbsolutePath(), ex);
        } catch (ImageWriteException ex) {
            LOG.error(ImageMetadataProvider.class, "There was an error writing the exif metadata for the image " + file.getAbsolutePath(), ex);
        }
    }

    private void setGPSInformation(TiffOutputSet outputSet, Location location) throws ImageWriteException {
        // Latitude and longitude are written by Sanselan's setGPSInDegrees; the remaining GPS
        // fields are set by hand in the directory it creates or reuses.
        outputSet.setGPSInDegrees(location.getLatitude(), location.getLongitude());

        TiffOutputDirectory gpsDirectory = outputSet.getOrCreateGPSDirectory();
        if (gpsDirectory != null) {
            // The version field is added only when absent, so a value already in the source EXIF
            // survives, while each field set below replaces any existing one.
            if (!hasField(gpsDirectory, TiffConstants.GPS_TAG_GPS_VERSION_ID)) {
                TiffOutputField gpsversion = new TiffOutputField(TiffConstants.GPS_TAG_GPS_VERSION_ID, TiffFieldTypeConstants.FIELD_TYPE_BYTE, 4, new byte[]{2, 2, 0, 0});
                gpsDirectory.add(gpsversion);
            }
            setRationalField(gpsDirectory, TiffConstants.GPS_TAG_GPS_ALTITUDE, location.getAltitude());
            setRationalField(gpsDirectory, TiffConstants.GPS_TAG_GPS_ALTITUDE_REF, 0);
            setRationalField(gpsDirectory, TiffConstants.GPS_TAG_GPS_DOP, Float.valueOf(location.getAccuracy()).doubleValue());
            // Speed is scaled by a fixed factor and passed through float before widening to
            // double, so it is stored with float precision.
            setRationalField(gpsDirectory, TiffConstants.GPS_TAG_GPS_SPEED, Float.valueOf((location.getSpeed() * 2.23693629f)).doubleValue());
            setAsciiField(gpsDirectory, TiffConstants.GPS_TAG_GPS_SPEED_REF, "M");
            setRationalField(gpsDirectory, TiffConstants.GPS_TAG_GPS_IMG_DIRECTION, location.getTrueNorthBearing());
            setAsciiField(gpsDirectory, TiffConstants.GPS_TAG_GPS_IMG_DIRECTION_REF, "T");
            // getProvider must not return null here: setAsciiField calls value.length() before
            // getBytesWithZeroEnding can check for null.
            setAsciiField(gpsDirectory, TiffConstants.GPS_TAG_GPS_PROCESSING_METHOD, location.getProvider());
            // The time stamp is three rationals: the hour, minute and second of location.getTime()
            // in UTC. A time 1000 ms after midnight UTC becomes [0, 0, 1]. Milliseconds are
            // dropped, and no date is written.
            List<Double> content = new ArrayList<>();
            // A UTC calendar keeps the device's time zone from shifting the hour that is stored.
            Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            date.setTimeInMillis(location.getTime());
            content.add(Integer.valueOf(date.get(Calendar.HOUR_OF_DAY)).doubleValue());
            content.add(Integer.valueOf(date.get(Calendar.MINUTE)).doubleValue());
            content.add(Integer.valueOf(date.get(Calendar.SECOND)).doubleValue());
            setRationalField(gpsDirectory, TiffConstants.GPS_TAG_GPS_TIME_STAMP, content);
        }
    }

    private void setAsciiField(TiffOutputDirectory gpsDirectory, TagInfo tag, String value) {
        // Removing any existing field first makes each call a replacement, leaving one field per
        // tag in the directory.
        if (hasField(gpsDirectory, tag)) {
            gpsDirectory.removeField(tag);
        }
        // The count is the string length plus one for the terminating zero byte; "T" gives count 2
        // and the bytes 'T', 0.
        TiffOutputField outputField = new TiffOutputField(
                tag,
                TiffFieldTypeConstants.FIELD_TYPE_ASCII,
                value.length() + 1,
                getBytesWithZeroEnding(value));
        gpsDirectory.add(outputField);
    }

    private void setRationalField(TiffOutputDirectory gpsDirectory, TagInfo tag, double value) throws ImageWriteException {
        // Wraps a single value so that one-value rationals share the list path below with a count
        // of 1.
        List<Double> values = new ArrayList<>();
        values.add(value);
        setRationalField(gpsDirectory, tag, values);
    }

    private void setRationalField(TiffOutputDirectory gpsDirectory, TagInfo tag, List<Double> values) throws ImageWriteException {
        if (hasField(gpsDirectory, tag)) {
            gpsDirectory.removeField(tag);
        }
        // The count is the number of rationals, not bytes. Each rational encodes to two 32-bit
        // integers, so the three time values give count 3 and 24 bytes.
        TiffOutputField outputField = new TiffOutputField(
                tag,
                TiffFieldTypeConstants.FIELD_TYPE_RATIONAL,
                values.size(),
                getRationalArray(values));
        gpsDirectory.add(outputField);
    }

    private byte[] getRationalArray(List<Double> values) throws ImageWriteException {
        // This TagInfo only serves as an encoder for the RATIONAL type; its name and number never
        // reach the output, because the tag on the field comes from the caller.
        TagInfo taginfo = new TagInfo("GPSLongitude", 4, TiffFieldTypeConstants.FIELD_TYPE_RATIONAL);
        List<Byte> bytes = new ArrayList<>();
        for (double value : values) {
            // getRationalNumber approximates the double by a fraction of two ints, so values keep
            // only limited precision.
            RationalNumber rational = RationalNumberUtilities.getRationalNumber(value);
            // 77 ('M') is the Motorola (big-endian) byte order
            for (byte b : taginfo.encodeValue(TiffFieldTypeConstants.FIELD_TYPE_RATIONAL, rational, 77)) {
                bytes.add(b);
            }
        }
        // Unboxes the collected bytes into the primitive array TiffOutputField takes.
        byte[] bytesArray = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); i++) {
            bytesArray[i] = bytes.get(i);
        }
        return bytesArray;
    }

    private byte[] getBytesWithZeroEnding(String str) {
        // Returns an empty array for null. Otherwise the result is one byte longer than the
        // string: its bytes, then a zero.
        if (null == str) {
            return new byte[0];
        }
        int nLen = str.length();
        byte[] zeroTerminated = new byte[nLen + 1];
        // Uses the default charset and copies str.length() bytes, so it expects characters that
        // encode to one byte each, as ASCII does.
        byte[] btStr = str.getBytes();
        for (int i = 0; i < nLen; i++) {
            zeroTerminated[i] = btStr[i];
        }
        zeroTerminated[nLen] = 0;
        return zeroTerminated;
    }

    private boolean hasField(TiffOutputDirectory gpsDirectory, TagInfo tagInfo) {
        return gpsDirectory.findField(tagInfo) != null;
    }

    public void copyExifData(java.io.File sourceFile, java.io.File destFile, boolean saveOrientation) {
        // The temporary output sits beside destFile, so renaming it over destFile stays within the
        // same directory.
        String tempFileName = destFile.getAbsolutePath() + ".tmp";
        java.io.File tempFile = null;
        OutputStream tempStream = null;

        try {
            tempFile = new java.io.File(tempFileName);
            TiffOutputSet sourceSet = getSanselanOutputSet(sourceFile, saveOrientation);

            tempStream = new BufferedOutputStream(new FileOutputStream(tempFile));

            new ExifRewriter().updateExifMetadataLossless(destFile, tempStream, sourceSet);

            // Closing here flushes the buffered output before destFile is deleted and the temp
            // file renamed; the second close in finally then has no effect.
            tempStream.close();

            // destFile is replaced only when deleting it succeeds; otherwise it keeps its old
            // content and finally removes the temp file.
            if (destFile.delete()) {
                tempFile.renameTo(destFile);
            }

        } catch (Exception ex) {
            // Any exception is logged, not rethrown, so callers cannot tell whether the copy
            // happened.
            LOG.error(ImageMetadataProvider.class, "There was an error copying EXIF metadata from " + sourceFile.getAbsolutePath() + " to " + destFile.getAbsolutePath(), ex);
        } finally {
            if (tempStream != null) {
                try {
                    tempStream.close();
                } catch (IOException ex) {
                }
            }
            // Cleans up the temp file on every path; after a successful rename it no longer
            // exists, so nothing is deleted.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    private TiffOutputSet getSanselanOutputSet(java.io.File jpegImageFile, boolean saveOrientation) throws Exception {
        TiffImageMetadata exif = null;
        TiffOutputSet outputSet = null;

        // The cast assumes a JPEG; for a file with no metadata, the null check below leads to an
        // empty output set.
        IImageMetadata metadata = Sanselan.getMetadata(jpegImageFile);
        JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
        if (jpegMetadata != null) {
            exif = jpegMetadata.getExif();
            if (exif != null) {
                outputSet = exif.getOutputSet();
                // With saveOrientation false, both orientation fields are dropped so the
                // destination does not carry the source's rotation.
                if (!saveOrientation) {
                    outputSet.removeField(TiffConstants.EXIF_TAG_ORIENTATION);
                    outputSet.removeField(TiffConstants.TIFF_TAG_ORIENTATION);
                }
            }
        }

        // An empty set is made both when there is no EXIF and when the EXIF yields no output set;
        // only in the second case is the source's byte order kept.
        if (outputSet == null) {
            // 73 ('I') is the Intel (little-endian) byte order
            outputSet = new TiffOutputSet(exif == null ? 73 : exif.contents.header.byteOrder);
        }

        return outputSet;
    }
}

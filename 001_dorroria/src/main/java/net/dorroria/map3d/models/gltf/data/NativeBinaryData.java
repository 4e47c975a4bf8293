package net.dorroria.map3d.models.gltf.data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.dorroria.map3d.core.binary.BinaryData;

/**
 * Binary data held in a byte array, or a view of length bytes from start in a shared array.
 */
public class NativeBinaryData implements BinaryData {

    private final byte[] bytes;
    private final int start;
    private final int length;
    private String mimeType;

    public NativeBinaryData(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    public NativeBinaryData(byte[] bytes, int start, int length) {
        this.bytes = bytes;
        this.start = start;
        this.length = length;
    }

    /** The whole backing array, which may be larger than this view. */
    public byte[] getBytes() {
        return bytes;
    }

    public int getStart() {
        return start;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String asUTF8String() {
        return new String(bytes, start, length, StandardCharsets.UTF_8);
    }

    /** A ByteArrayInputStream over this view. */
    @Override
    public InputStream asStream() {
        return new ByteArrayInputStream(bytes, start, length);
    }
}

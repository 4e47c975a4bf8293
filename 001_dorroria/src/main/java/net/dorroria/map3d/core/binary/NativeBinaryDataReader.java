/*
 * BinaryDataReader over a NativeBinaryData region that tracks a position relative to the region
 * start in the shared byte array. init installs the factory so that BinaryDataReader.create
 * returns this type. After that, create throws ClassCastException for any other BinaryData.
 */
package net.dorroria.map3d.core.binary;

import java.io.IOException;

import net.dorroria.map3d.models.gltf.data.NativeBinaryData;

public class NativeBinaryDataReader extends BinaryDataReader {
    
    public static void init() {
        BinaryDataReader.FACTORY = new BinaryDataReader.Factory() {

            @Override
            public BinaryDataReader create(BinaryData data) {
                return new NativeBinaryDataReader((NativeBinaryData)data);
            }
        };
    }

    private NativeBinaryData data;
    private int position;

    private NativeBinaryDataReader(NativeBinaryData data) {
        this.data = data;
    }

    @Override
    public void reset() throws IOException {
        this.position = 0;
    }

    @Override
    public byte readByte() throws IOException {
        // The bound is the region length, not the array length, so reading past the region throws.
        if (this.position >= this.data.getLength()) {
            throw new IOException("End of stream reached");
        }
        return this.data.getBytes()[this.data.getStart() + this.position++];
    }

    @Override
    public void close() throws IOException {
        this.data = null;
    }

    @Override
    public void skip(int numBytes) throws IOException {
        // There is no bounds check here; an overrun shows up at the next readByte.
        this.position += numBytes;
    }

    @Override
    public BinaryData createDataCopy(int numBytes) throws IOException {
        // Zero or a negative count copies everything from the current position to the end of the
        // backing array.
        if (numBytes <= 0) {
            numBytes = this.data.getBytes().length - (this.data.getStart() + this.position);
        }
        byte[] bytes = new byte[numBytes];
        System.arraycopy(this.data.getBytes(), this.data.getStart() + this.position, bytes, 0, numBytes);
        return new NativeBinaryData(bytes);
    }

    @Override
    public BinaryData createDataView(int offset, int length) throws IOException {
        // A view shares the byte array, and its offset counts from the current position; neither a
        // copy nor a view moves the position.
        return new NativeBinaryData(this.data.getBytes(), this.data.getStart() + this.position + offset, length);
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public long getRemainingLength() {
        return this.data.getLength() - this.position;
    }
}

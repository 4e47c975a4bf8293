/*
 * Abstract reader that decodes numbers and strings from binary data in a chosen byte order.
 * Subclasses supply byte access, the position and the creation of sub-data. create builds a reader
 * by asking the static factory for an instance and then setting its endian. All typed reads pull
 * bytes one at a time through readByte, so each read moves the position forward by the number of
 * bytes it consumes.
 */
package net.dorroria.map3d.core.binary;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Way to read interesting datatypes from a binary stream and create new streams.
 *
 */
public abstract class BinaryDataReader implements Closeable {

    public static enum Endian {
        BIG,
        LITTLE
    };

    /**
     * Must be set before create is called, for example by NativeBinaryDataReader.init.
     */
    public static Factory FACTORY = null;

    protected interface Factory {
        public BinaryDataReader create(BinaryData data);
    }

    protected Endian endian;

    public static BinaryDataReader create(BinaryData data, Endian endian) {
        // Endian is assigned after construction, so the factory never needs it; a reader with a
        // null endian is read as little-endian by every method.
        BinaryDataReader reader =  FACTORY.create(data);
        reader.endian = endian;
        return reader;
    }

    public abstract void reset() throws IOException;

    public abstract byte readByte() throws IOException;

    public abstract int getPosition();
    
    public abstract void skip(int numBytes) throws IOException;

    public String readString(int numBytes) throws IOException {
        byte[] bytes = new byte[numBytes];
        // Reads exactly numBytes bytes and then decodes them as UTF-8; zero gives an empty string.
        for (int i = 0; i < numBytes; i++) {
            bytes[i] = readByte();
        }
        return new String(bytes, "UTF-8");
    }

    /**
     * Returned as a long so all 32 bits stay unsigned: the bytes FF FF FF FF give 4294967295,
     * where readInt gives -1.
     */
    public long readUint32() throws IOException {
        if (endian == Endian.BIG) {
            // Big Endian
            return (long)(readByte() & 0xff) << 24 |
                (long)(readByte() & 0xff) << 16 |
                (long)(readByte() & 0xff) << 8 |
                (long)(readByte() & 0xff);
        } else {
            // Little Endian
            return (long)(readByte() & 0xff) |
                (long)(readByte() & 0xff) << 8 |
                (long)(readByte() & 0xff) << 16 |
                (long)(readByte() & 0xff) << 24;
        }
    }

    public short readShort() throws IOException {
        return readShort(5122); // GL SHORT
    }

    /**
     * Each component type is read at its own width and then cast to short, which keeps only the
     * low 16 bits of wider integers; any other type, SHORT and UNSIGNED_SHORT included, reads two
     * bytes.
     */
    public short readShort(int componentType) throws IOException {
        switch (componentType) {
            case 5120:       // BYTE, fall through
            case 5121:       // UNSIGNED_BYTE
                return (short)readByte();
            case 5124:       // INT, fall through
            case 5125:       // UNSIGNED_INT
                return (short)readInt();
            case 5126:       // FLOAT
                return (short)readFloat();
            default:
                if (endian == Endian.BIG) {
                    return (short)((readByte() & 0xff) << 8 | ((readByte() & 0xff)));
                } else {
                    // Masking each byte with 0xff keeps its sign from spreading into the upper
                    // bits; the little-endian pair 0x34, 0x12 gives 0x1234, or 4660.
                    return (short)((readByte() & 0xff) | ((readByte() & 0xff) << 8));
                }
        }
    }

    public int readInt() throws IOException {
        if (endian == Endian.BIG) {
            return (readByte() & 0xff) << 24 |
                ((readByte() & 0xff) << 16) |
                ((readByte() & 0xff) << 8) |
                ((readByte() & 0xff));
        } else {
            return (readByte() & 0xff) |
                ((readByte() & 0xff) << 8) |
                ((readByte() & 0xff) << 16) |
                ((readByte() & 0xff) << 24);
        }
    }

    public double readDouble() throws IOException {
        // Array initializer elements are evaluated left to right, so the bytes keep stream order
        // and ByteBuffer applies the byte order.
        byte[] bytes = new byte[] {readByte(), readByte(), readByte(), readByte(), readByte(), readByte(), readByte(), readByte() };
        return ByteBuffer.wrap(bytes).order(
            endian == Endian.BIG ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    /**
     * Reads at the width of the given component type and widens the result to int; unlisted types,
     * INT and UNSIGNED_INT included, read four bytes.
     */
    public int readInt(int componentType) throws IOException {
        switch (componentType) {
            case 5120:       // BYTE, fall through
            case 5121:       // UNSIGNED_BYTE
                return readByte();
            case 5122:       // SHORT
                return readShort();
            case 5123:       // UNSIGNED_SHORT
                // Unsigned two-byte value from 0 to 65535, unlike readShort, which sign-extends.
                if (endian == Endian.BIG) {
                    return ((readByte() & 0xff) << 8) |
                        ((readByte() & 0xff));
                } else {
                    return (readByte() & 0xff) |
                        ((readByte() & 0xff) << 8);
                }
            case 5126:       // FLOAT
                return (int)readFloat();
            default:
                if (endian == Endian.BIG) {
                    return (readByte() & 0xff) << 24 |
                        ((readByte() & 0xff) << 16) |
                        ((readByte() & 0xff) << 8) |
                        ((readByte() & 0xff));
                } else {
                    return (readByte() & 0xff) |
                        ((readByte() & 0xff) << 8) |
                        ((readByte() & 0xff) << 16) |
                        ((readByte() & 0xff) << 24);
                }
         }
    }

    public float readFloat() throws IOException {
        return readFloat(5126); // GL FLOAT
    }

    /**
     * Integer component types are converted by value, while any other type, FLOAT included,
     * reinterprets four bytes as IEEE 754 bits.
     */
    public float readFloat(int componentType) throws IOException {
        switch (componentType) {
            case 5120:       // BYTE, fall through
            case 5121:       // UNSIGNED_BYTE
                return (float)readByte();
            case 5122:       // SHORT
                return (float)readShort();
            case 5123:       // UNSIGNED_SHORT
                if (endian == Endian.BIG) {
                    return ((readByte() & 0xff) << 8) |
                        ((readByte() & 0xff));
                } else {
                    return (readByte() & 0xff) |
                        ((readByte() & 0xff) << 8);
                }
            case 5124:       // INT, fall through
            case 5125:       // UNSIGNED_INT
                return (float)readInt();
            default:
                return Float.intBitsToFloat(readInt());
        }
    }


    public abstract BinaryData createDataCopy(int numBytes) throws IOException;

    public abstract BinaryData createDataView(int offset, int length) throws IOException;

    public abstract long getRemainingLength();
}

package net.dorroria.ccps.geopackage;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream for reading WKB data.
 */
public class WKBInputStream extends FilterInputStream {

    /**
     * Byte orders.
     */
    public enum ByteOrder {
        LITTLE, BIG
    }

    /**
     * Reads are big-endian until setByteOrder is called.
     */
    private ByteOrder byteOrder = ByteOrder.BIG;

    public WKBInputStream(InputStream in) {
        super(in);
    }

    /**
     * Sets the byte order this stream is reading.
     */
    public void setByteOrder(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }

    /**
     * Reads one unsigned byte from the stream.  (For consistency with the
     * other read methods.)
     */
    public int read8() throws IOException {
        // Returns 0-255, or -1 at the end of the stream.
        return read();
    }

    /**
     * Reads one unsigned short (2 bytes) from the stream, following the current
     * order.
     */
    public int read16() throws IOException {
        int byte1 = read();
        int byte2 = read();

        // At end of stream this returns Integer.MAX_VALUE, which no two-byte value can reach, so
        // callers can tell it apart.
        if (byte1 < 0 || byte2 < 0) {
            return Integer.MAX_VALUE;
        }

        if (byteOrder == ByteOrder.LITTLE) {
            // For bytes 0x01 then 0x02, LITTLE gives 0x0201 = 513 and BIG gives 0x0102 = 258.
            return ((byte2 & 0xff) << 8) | (byte1 & 0xff);
        } else {
            return ((byte1 & 0xff) << 8) | (byte2 & 0xff);
        }
    }

    /**
     * Reads one int (4 bytes) from the stream, following the current
     * order. The value is sign-extended to a long.
     */
    public long read32() throws IOException {
        int byte1 = read();
        int byte2 = read();
        int byte3 = read();
        int byte4 = read();

        // Long.MAX_VALUE marks end of stream, because a sign-extended int can never equal it.
        if (byte1 < 0 || byte2 < 0 || byte3 < 0 || byte4 < 0) {
            return Long.MAX_VALUE;
        }
        int value;
        if (byteOrder == ByteOrder.LITTLE) {
            value = ((byte4 & 0xff) << 24) | ((byte3 & 0xff) << 16) |
                    ((byte2 & 0xff) << 8) | (byte1 & 0xff);
        } else {
            value = ((byte1 & 0xff) << 24) | ((byte2 & 0xff) << 16) |
                    ((byte3 & 0xff) << 8) | (byte4 & 0xff);
        }
        // Widening the int keeps its sign, so bytes FF FF FF FF read as -1, not 4294967295.
        return value;
    }

    /**
     * Reads an IEEE754 double-precision value from the stream, following
     * the current order.
     */
    public double readDouble() throws IOException {
        // There is no end-of-stream check here. Each -1 masks to 0xff and becomes part of the bit
        // pattern.
        int byte0 = read();
        int byte1 = read();
        int byte2 = read();
        int byte3 = read();
        int byte4 = read();
        int byte5 = read();
        int byte6 = read();
        int byte7 = read();
        long result;
        if (byteOrder == ByteOrder.LITTLE) {
            result = (((long) byte7 & 0xff) << 56) | (((long) byte6 & 0xff) << 48) |
                    (((long) byte5 & 0xff) << 40) | (((long) byte4 & 0xff) << 32) |
                    (((long) byte3 & 0xff) << 24) | (((long) byte2 & 0xff) << 16) |
                    (((long) byte1 & 0xff) << 8) | ((long) byte0 & 0xff);
        } else {
            result = (((long) byte0 & 0xff) << 56) | (((long) byte1 & 0xff) << 48) |
                    (((long) byte2 & 0xff) << 40) | (((long) byte3 & 0xff) << 32) |
                    (((long) byte4 & 0xff) << 24) | (((long) byte5 & 0xff) << 16) |
                    (((long) byte6 & 0xff) << 8) | ((long) byte7 & 0xff);

        }
        return Double.longBitsToDouble(result);
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }
}

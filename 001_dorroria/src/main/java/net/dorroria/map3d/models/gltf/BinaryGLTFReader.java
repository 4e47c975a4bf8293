package net.dorroria.map3d.models.gltf;

import java.io.IOException;

import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTileSetProvider;
import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.models.ModelParsingException;
import net.dorroria.map3d.models.gltf.content.JSONContentParser;

/**
 * Utility class for reading binary glTF (version 1 and 2) models.
 *
 * This reader expects a {@link BinaryDataReader} to read the actual raw data.
 *
 */
public class BinaryGLTFReader {

    /** The reader that reads the raw data */
    private BinaryDataReader reader;

    /**
     * The model built by the current readModel call. Each read step below fills in part of it.
     */
    private BinaryGLTF bgltf;

    // values parsed from the header
    private long length, contentLength, contentFormat;

    /**
     * Instantiates a new binary glTF reader.
     *
     * @param reader the reader that reads the raw data
     */
    public BinaryGLTFReader(BinaryDataReader reader) {
        this.reader = reader;
    }

    /**
     * Reads the supplied data and returns a resolved binary glTF if successful, without an explicit identifier.
     *
     * @param externalDataProvider the external data provider that can be used to resolve external data uris to the
     *                             actual data.
     * @return the created binary glTF, if successful
     * @throws ModelParsingException if anything went wrong
     */
    public BinaryGLTF readModel(Cslt3DTileSetProvider externalDataProvider) throws ModelParsingException {
        return readModel(externalDataProvider, null);
    }

    /**
     * Reads the supplied data and returns a resolved binary glTF if successful.
     *
     * @param externalDataProvider the external data provider that can be used to resolve external data uris to the
     *                             actual data.
     * @param identifier           identifier of the model, may be null.
     * @return the created binary glTF, if successful
     * @throws ModelParsingException if anything went wrong
     */
    public BinaryGLTF readModel(Cslt3DTileSetProvider externalDataProvider, String identifier)
            throws ModelParsingException {
        bgltf = new BinaryGLTF(externalDataProvider, identifier);
        try {
            // The order is fixed. The reader moves forward only, and the header supplies the
            // version and lengths that readContent and readBody depend on.
            readHeader();
            readContent();
            readBody();
        } catch (IOException e) {
            // I/O failures are wrapped, so callers only have to handle ModelParsingException.
            throw new ModelParsingException(e.getMessage(), e);
        }
        return bgltf;
    }

    private void readHeader() throws IOException {
        // magic
        String magic = reader.readString(4);
        if (!"glTF".equals(magic)) {
            throw new IOException("The binary data supplied is not a valid binary glTF.");
        }
        // version
        long version = reader.readUint32();
        if (version != 1 && version != 2) {
            throw new IOException("Unknown binary glTF version : " + version);
        }
        bgltf.setVersion(version);
        if (version == 1) {
            length = reader.readUint32();
            contentLength = reader.readUint32();
            contentFormat = reader.readUint32();
        } else if (version == 2) {
            length = reader.readUint32();
        }
    }

    private void readContent() throws IOException, ModelParsingException {
        // Only version 1 headers set this field. Version 2 reads no format value here.
        if (contentFormat != 0) {
            throw new ModelParsingException("Expected JSON content format (0), found " + contentFormat);
        }
        if (bgltf.getVersion() == 1) {
            // A version 1 header is five uint32 values, 20 bytes in all, so the content may use at
            // most the rest of the declared length.
            JSONContentParser parser = new JSONContentParser(reader.readString(checkedLength(contentLength, length - 20)), bgltf.getVersion());
            bgltf.setContent(parser.parseGLTFContent());
        } else if (bgltf.getVersion() == 2) {
            // chunks
            long byteOffset = 12; //start of first chunk
            while (byteOffset < length) {
                long chunkLength = reader.readUint32();
                long chunkType = reader.readUint32();
                byteOffset += 8;
                // Checked before the type is known, so an unknown chunk with an oversized length
                // also fails.
                int checkedChunkLength = checkedLength(chunkLength, length - byteOffset);
                if (chunkType == 0x4E4F534A) {
                    // JSON chunk
                    JSONContentParser parser = new JSONContentParser(reader.readString(checkedChunkLength), bgltf.getVersion());
                    bgltf.setContent(parser.parseGLTFContent());
                } else if (chunkType == 0x004E4942) {
                    // BIN chunk
                    bgltf.setBody(reader.createDataCopy(checkedChunkLength));
                }
                byteOffset += chunkLength;
            }
        }
    }

    private void readBody() throws IOException, ModelParsingException {
        if (bgltf.getVersion() == 1) {
            // The body is whatever follows the header and content. Example: length 1000 and
            // contentLength 300 give a body of 1000 - 300 - 20 = 680 bytes. For version 2 the body
            // comes from the BIN chunk instead.
            int bodyLength = checkedLength(length - contentLength - 20, length - 20);
            bgltf.setBody(reader.createDataCopy(bodyLength));
        }
    }

    /**
     * Rejects negative lengths, lengths beyond the bytes left, and values above Integer.MAX_VALUE
     * (2147483647), because the reads take an int. A uint32 of 3000000000 fails here.
     */
    private static int checkedLength(long value, long available) throws IOException {
        if (value < 0 || value > available || value > Integer.MAX_VALUE) {
            throw new IOException("Invalid length in binary glTF: " + value);
        }
        return (int) value;
    }

}

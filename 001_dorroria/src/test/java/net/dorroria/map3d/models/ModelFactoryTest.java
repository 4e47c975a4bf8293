/*
 * Feeds hand-built byte buffers to ModelFactory.parseModel and checks which model type comes back.
 * The inputs are a minimal binary glTF, the same glTF wrapped in a batched-model container, and
 * input whose leading bytes match neither. For that last kind the test expects null rather than an
 * exception.
 */
package net.dorroria.map3d.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.dorroria.map3d.core.binary.NativeBinaryDataReader;
import net.dorroria.map3d.models.b3dm.Batched3DModel;
import net.dorroria.map3d.models.gltf.BinaryGLTF;
import net.dorroria.map3d.models.gltf.data.NativeBinaryData;
import net.dorroria.map3d.util.threads.JavaThreadLocalFactory;
import net.dorroria.map3d.util.threads.ThreadLocalFactory;

class ModelFactoryTest {

    @BeforeAll
    static void init() {
        NativeBinaryDataReader.init();
        ThreadLocalFactory.IMPL = new JavaThreadLocalFactory();
    }

    /** A binary glTF 2.0 with a JSON chunk only. */
    private static byte[] glb() {
        byte[] json = "{\"asset\":{\"version\":\"2.0\"}}".getBytes(StandardCharsets.UTF_8);
        // A 12-byte header (magic, version 2, total length) and an 8-byte chunk header (length,
        // type) come before the 27-byte JSON, 47 bytes in all. The total length field is read from
        // the buffer's capacity.
        ByteBuffer b = ByteBuffer.allocate(12 + 8 + json.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("glTF".getBytes(StandardCharsets.US_ASCII)).putInt(2).putInt(b.capacity());
        b.putInt(json.length).putInt(0x4E4F534A).put(json);
        return b.array();
    }

    @Test
    void binaryGltfAndBatchedModelAreRecognisedByTheirMagic() throws ModelParsingException {
        Model gltf = ModelFactory.parseModel(new NativeBinaryData(glb()), null);
        assertInstanceOf(BinaryGLTF.class, gltf);
        assertEquals(2, ((BinaryGLTF) gltf).getVersion());

        byte[] glb = glb();
        byte[] featureTable = "{\"BATCH_LENGTH\":0}    ".getBytes(StandardCharsets.UTF_8);
        // The 28-byte header holds the magic, version 1, the total length and four table lengths.
        // Only the 22-byte feature table JSON (18 bytes of JSON plus four spaces) is non-zero, so
        // the glb starts at byte 50 and the whole is 97 bytes.
        ByteBuffer b = ByteBuffer.allocate(28 + featureTable.length + glb.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("b3dm".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(b.capacity());
        b.putInt(featureTable.length).putInt(0).putInt(0).putInt(0);
        b.put(featureTable).put(glb);
        Model b3dm = ModelFactory.parseModel(new NativeBinaryData(b.array()), null);
        assertInstanceOf(Batched3DModel.class, b3dm);
        assertEquals(1, ((Batched3DModel) b3dm).getVersion());
        assertNotNull(((Batched3DModel) b3dm).getBgltf());
    }

    @Test
    void unknownOrShortContentIsNotParsed() throws ModelParsingException {
        // First, eight bytes whose first four match neither magic; then two bytes, too few to hold
        // a four-byte magic at all.
        assertNull(ModelFactory.parseModel(new NativeBinaryData("abcdefgh".getBytes(StandardCharsets.US_ASCII)), null));
        assertNull(ModelFactory.parseModel(new NativeBinaryData(new byte[] { 'b', '3' }), null));
    }
}

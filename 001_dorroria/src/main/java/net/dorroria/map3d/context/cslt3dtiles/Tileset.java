/*
 * Builds a Tileset from tileset JSON: asset version and up axis, numeric property ranges,
 * geometric error, and a root tile built by Tile.fromJson. Relative tile URLs resolve against a
 * base URL derived from the tileset URL. fromBinaryData reads one character to check for "{" and
 * only then parses the whole data as UTF-8 JSON; otherwise it returns null.
 */
package net.dorroria.map3d.context.cslt3dtiles;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.models.gltf.GLTFUpAxis;
import net.dorroria.map3d.util.url.URLUtils;

@Getter
@Setter
public class Tileset {

    private static final Logger LOG = LoggerFactory.getLogger(Tileset.class);

    String url;
    String baseUrl;
    /**
     * Defaults used when the asset block or its entries are absent.
     */
    String version = "1.0";
    String tilesetVersion;
    GLTFUpAxis gltfUpAxis = GLTFUpAxis.Y;
    Map<String, Property> properties = new HashMap<>();
    double geometricError;
    Tile rootTile;
    boolean hasMixedContent;

    public static Tileset fromJson(JsonValue json, String url, String rootTileId) {
        Tileset tileset = new Tileset();
        tileset.url = url;
        tileset.baseUrl = URLUtils.getBaseUrl(url);
        JsonValue assetJson = json.get("asset");
        if (assetJson != null) {
            tileset.version = assetJson.getString("version", tileset.version);
            tileset.tilesetVersion = assetJson.getString("tilesetVersion", tileset.tilesetVersion);
            String gltfUpAxis = assetJson.getString("gltfUpAxis", null);
            if (gltfUpAxis != null) {
                // The text must match a GLTFUpAxis constant name exactly, since Enum.valueOf
                // throws IllegalArgumentException otherwise.
                tileset.gltfUpAxis = GLTFUpAxis.valueOf(gltfUpAxis);
            }
        }

        JsonValue propertiesJson = json.get("properties");
        if (propertiesJson != null) {
            for (JsonValue p : propertiesJson) {
                JsonValue min = p.get("minimum");
                JsonValue max = p.get("maximum");

                // Properties whose minimum and maximum are not both doubles are left out of the
                // map.
                if (min.isDouble() && max.isDouble()) {
                    Property prop = new Property(min.asDouble(), max.asDouble());
                    tileset.properties.put(p.name, prop);
                }
            }
        }

        tileset.geometricError = json.getDouble("geometricError");
        // The root is built at depth 0 with no parent and inherits the tileset's up axis.
        tileset.rootTile = Tile.fromJson(json.get("root"), 0, rootTileId, tileset.baseUrl, null, tileset.gltfUpAxis, null);

        return tileset;
    }

    static Tileset fromBinaryData(BinaryData data, String url, String rootTileId) {

        BinaryDataReader reader = BinaryDataReader.create(data, BinaryDataReader.Endian.LITTLE);
        boolean attemptParse = false;

        try {
            // Only the first character is read to detect JSON. A read error is logged and leaves
            // attemptParse false, so the method returns null.
            String firstChar = reader.readString(1);
            if ("{".equals(firstChar)) {
                attemptParse = true;
            }
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }

        if (attemptParse) {
            // Parsing uses the full data, not the reader, so the character already consumed is not
            // lost.
            return fromJson(new JsonReader().parse(data.asUTF8String()), url, rootTileId);
        }

        return null;

    }
}

/*
 * Turns a glTF JSON document into a GLTFContent graph of buffers, views, accessors, images,
 * samplers, textures, cameras, meshes, skins, nodes, shaders, programs, techniques, materials,
 * scenes and animations. The constructor only decodes the text with libGDX's JsonReader, and
 * parseGLTFContent then runs one step per top-level section. Each step builds objects and links
 * them by ID to objects that earlier steps stored in the shared content. When such a reference
 * cannot be resolved, the step fails with ModelParsingException. Mesh parsing files each primitive
 * under its material ID in a map that material parsing later drains, setting the material and
 * adjusting the technique's uniforms. The version passed to the constructor selects how node mesh
 * references are read.
 */
package net.dorroria.map3d.models.gltf.content;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.models.ModelParsingException;

/**
 * Parser for JSON that is compliant with the glTF specification.
 * 
 * The JSON is parsed into a set of Java objects that represent the data
 * structures described by the glTF spec, and aggregated into a GLTFContent
 * instance.
 * 
 * No data is validated at parse-time - only obviously incorrect references to
 * different objects are flagged.
 */
public class JSONContentParser {

    /**
     * Root of the decoded document; set once by the constructor and read by every parse step.
     */
    private JsonValue json = null;
    /**
     * Aggregate being filled, created anew by parseGLTFContent; each step resolves IDs only
     * against objects that earlier steps in the same run have added to it.
     */
    private GLTFContent content = null;
    // model version supplied by the caller; assume version 1
    private long version = 1;
    // store all primitives by material ID. the _default_material ID is used
    // for those without a specific associated material.
    private Map<String, List<Mesh.Primitive>> primitivesThatNeedMaterial = new HashMap<>();

    /**
     * Prepares this instance for parsing.
     * 
     * @param jsonString
     *            The JSON to be parsed, as a String
     * @param version
     *            The version of the model
     * @throws ModelParsingException
     *             If there is a problem decoding the JSON
     */
    public JSONContentParser(String jsonString, long version) throws ModelParsingException {
        // Any failure from the JSON reader, including errors that are not exceptions, is wrapped
        // so callers handle one checked type with the reader's message.
        try {
            this.json = new JsonReader().parse(jsonString);
            this.version = version;
        } catch (Throwable t) {
            throw new ModelParsingException("Unable to parse JSON: " + t.getMessage(), t);
        }
    }

    /**
     * Performs the parsing, producing a GLTFContent aggregate.
     * 
     * @return The content defined by the JSON
     * @throws ModelParsingException
     *             If there is a problem decoding/interpreting the JSON
     */
    public GLTFContent parseGLTFContent() throws ModelParsingException {
        // Fresh aggregate for this run; for example, parseBufferViews finds the buffers that
        // parseBuffers put here.
        this.content = new GLTFContent();
        // The order follows the references. Views need buffers, accessors need views, textures
        // need samplers and images, and meshes and skins need accessors. Nodes need cameras,
        // meshes and skins, programs need shaders, techniques need nodes and programs, and
        // materials need techniques and the primitives filed by parseMeshes. Scenes and animations
        // need nodes. Moving a step ahead of what it depends on makes its lookups fail.
        try {
            // do NOT change the order of any of the parse calls
            this.parseExtensionsUsed();
            this.parseAsset();
            this.parseBuffers();
            this.parseBufferViews();
            this.parseAccessors();
            this.parseImages();
            this.parseSamplers();
            this.parseTextures();
            this.parseCameras();
            this.parseMeshes();
            this.parseSkins();
            this.parseNodes();
            this.parseShaders();
            this.parsePrograms();
            this.parseTechniques();
            this.parseMaterials();
            this.parseScenes();
            this.parseAnimations();
            // Top-level name and extensions of the document are stored on the aggregate itself.
            this.parseCommonData(this.content, this.json);
        } catch (Throwable t) {
            // Both the ModelParsingExceptions from the steps and any runtime error, such as a
            // required key read without a default, leave as a ModelParsingException with the same
            // message.
            throw new ModelParsingException(t.getMessage(), t);
        }
        // The same object the field holds is returned.
        return this.content;
    }

    /**
     * Parses the object describing meta-data about the GLTF file.
     * 
     * @throws ModelParsingException
     *             If a problem occurs during the parsing
     */
    private void parseAsset() throws ModelParsingException {
        // A missing asset section is accepted and leaves the aggregate's asset unset.
        JsonValue assetJson = this.json.get("asset");
        if (assetJson == null) {
            return;
        }
        AssetMetadata asset = new AssetMetadata();
        // parse key data of the object
        asset.setCopyright(assetJson.getString("copyright", null));
        asset.setGenerator(assetJson.getString("generator", null));
        asset.setVersion(assetJson.getString("version", null));
        // premultipliedAlpha defaults to false, and the string fields default to null, so absent
        // keys stay unset.
        asset.setPremultipliedAlpha(assetJson.getBoolean("premultipliedAlpha", false));
        JsonValue profileJson = assetJson.get("profile");
        if (profileJson != null) {
            AssetMetadata.Profile profile = new AssetMetadata.Profile();
            // The api and version defaults apply only when a profile object is present; without
            // one the asset gets no profile at all.
            profile.setApi(profileJson.getString("api", "WebGL"));
            profile.setVersion(profileJson.getString("version", "1.0.3"));
            // Name and extensions inside the profile are attached to the profile, not to the
            // asset.
            this.parseCommonData(profile, profileJson);
            asset.setProfile(profile);
        }
        this.parseCommonData(asset, assetJson);
        this.content.setAsset(asset);
    }

    /**
     * Parses the set of buffer objects.
     * 
     * @throws ModelParsingException
     *             If a problem occurs during the parsing
     */
    private void parseBuffers() throws ModelParsingException {
        // Sections may be objects keyed by ID or arrays; iteration over a JsonValue covers both
        // the same way, and an absent section adds nothing.
        JsonValue buffersJson = this.json.get("buffers");
        if (buffersJson == null) {
            return;
        }
        int id = 0;
        // For "buffers": [{...}, {...}] the IDs become "0" and "1", while for {"main": {...}} the
        // ID is "main"; every section below uses the same rule.
        for (JsonValue bufferJson : buffersJson) {
            // fallback ID is a number
            String idString = bufferJson.name != null ? bufferJson.name : Integer.valueOf(id).toString();
            Buffer buffer = new Buffer(idString);
            // parse key data of object
            buffer.setUri(bufferJson.getString("uri", null));
            // A missing byteLength becomes 0, and no check against the actual data happens here.
            buffer.setByteLength(bufferJson.getInt("byteLength", 0));
            // type falls back to "arraybuffer" when absent.
            buffer.setType(bufferJson.getString("type", "arraybuffer"));
            // set common data
            this.parseCommonData(buffer, bufferJson);
            // add to content
            this.content.addBuffer(buffer);
            // Advances for every entry, so an array entry's ID always equals its position; keyed
            // entries never read the counter.
            ++id;
        }
    }

    /**
     * Parses the set of bufferView objects.
     * 
     * @throws ModelParsingException
     *             If a problem occurs during the parsing
     */
    private void parseBufferViews() throws ModelParsingException {
        JsonValue bufferViewsJson = this.json.get("bufferViews");
        if (bufferViewsJson == null) {
            return;
        }
        int id = 0;
        for (JsonValue bufferViewJson : bufferViewsJson) {
            // fallback ID is a number
            String idString = bufferViewJson.name != null ? bufferViewJson.name : Integer.valueOf(id).toString();
            BufferView bufferView = new BufferView(idString);
            // link to parent buffer
            String bufferId = bufferViewJson.getString("buffer", null);
            // The reference is read as a string, so a numeric index such as 0 becomes "0" and
            // matches the index-based ID of array entries. A view whose buffer cannot be found
            // aborts the whole parse.
            Buffer buffer = this.content.getBuffer(bufferId);
            if (buffer == null) {
                throw new ModelParsingException("Unable to resolve reference to buffer '" + bufferId + "'");
            }
            bufferView.setBuffer(buffer);
            // parse key data of object
            bufferView.setByteOffset(bufferViewJson.getInt("byteOffset", 0));
            bufferView.setByteLength(bufferViewJson.getInt("byteLength", 0));
            bufferView.setByteStride(bufferViewJson.getInt("byteStride", 0));
            bufferView.setTarget(bufferViewJson.getInt("target", -1));
            // set common data
            this.parseCommonData(bufferView, bufferViewJson);
            // add to content
            this.content.addBufferView(bufferView);
            ++id;
        }
    }

    /**
     * Parses the set of accessor objects.
     * 
     * @throws ModelParsingException
     *             If a problem occurs during the parsing
     */
    private void parseAccessors() throws ModelParsingException {
        JsonValue accessorsJson = this.json.get("accessors");
        if (accessorsJson == null) {
            return;
        }
        int id = 0;
        for (JsonValue accessorJson : accessorsJson) {
            // fallback ID is a number
            String idString = accessorJson.name != null ? accessorJson.name : Integer.valueOf(id).toString();
            Accessor accessor = new Accessor(idString);
            // link to parent buffer view
            String bufferViewId = accessorJson.getString("bufferView", null);
            // Every accessor must name a resolvable bufferView; one without it aborts parsing.
            BufferView bufferView = this.content.getBufferView(bufferViewId);
            if (bufferView == null) {
                throw new ModelParsingException("Unable to resolve reference to bufferView '" + bufferViewId + "'");
            }
            accessor.setBufferView(bufferView);
            // parse key data of object
            accessor.setByteOffset(accessorJson.getInt("byteOffset", 0));
            accessor.setByteStride(accessorJson.getInt("byteStride", 0));
            // componentType and count default to 0 and type to null; their combination is not
            // checked here.
            accessor.setComponentType(accessorJson.getInt("componentType", 0));
            accessor.setCount(accessorJson.getInt("count", 0));
            accessor.setType(accessorJson.getString("type", null));
            // max is optional, and a value that cannot be read as a number array is ignored,
            // leaving the bound unset instead of failing the parse.
            if (accessorJson.has("max")) {
                try {
                    accessor.setMax(accessorJson.get("max").asDoubleArray());
                } catch (Throwable t) { // catch all, not just RuntimeException
                }
            }
            // min gets the same tolerant handling as max.
            if (accessorJson.has("min")) {
                try {
                    accessor.setMin(accessorJson.get("min").asDoubleArray());
                } catch (Throwable t) {
                    // catch all, not just RuntimeException
                }
            }
            // set common data
            this.parseCommonData(accessor, accessorJson);
            // add to content
            this.content.addAccessor(accessor);
            ++id;
        }
    }

    /**
     * Image entries hold a URI, a MIME type and an optional bufferView index.
     */
    private void parseImages() throws ModelParsingException {
        JsonValue imagesJson = this.json.get("images");
        if (imagesJson == null) {
            return;
        }
        int id = 0;
        for (JsonValue imageJson : imagesJson) {
            // fallback ID is a number
            String idString = imageJson.name != null ? imageJson.name : Integer.valueOf(id).toString();
            Image image = new Image(idString);
            // parse key data of object
            image.setUri(imageJson.getString("uri", null));
            image.setMimeType(imageJson.getString("mimeType", null));
            // bufferView stays a raw integer index and is not resolved to a BufferView object;
            // when the key is absent, null is stored.
            image.setBufferView(imageJson.has("bufferView") ? imageJson.getInt("bufferView") : null);
            // set common data
            this.parseCommonData(image, imageJson);
            // add to content
            this.content.addImage(image);
            ++id;
        }
    }

    /**
     * Cameras carry a type string plus optional orthographic and perspective blocks.
     */
    private void parseCameras() throws ModelParsingException {
        JsonValue camerasJson = this.json.get("cameras");
        if (camerasJson == null) {
            return;
        }
        int id = 0;
        for (JsonValue cameraJson : camerasJson) {
            // fallback ID is a number
            String idString = cameraJson.name != null ? cameraJson.name : Integer.valueOf(id).toString();
            Camera camera = new Camera(idString);
            // parse key data of object
            camera.setType(cameraJson.getString("type", null));
            JsonValue orthoJson = cameraJson.get("orthographic");
            if (orthoJson != null) {
                Camera.Orthographic ortho = new Camera.Orthographic();
                // Missing numeric fields in either block read as 0.
                ortho.setXmag(orthoJson.getDouble("xmag", 0));
                ortho.setYmag(orthoJson.getDouble("ymag", 0));
                ortho.setZfar(orthoJson.getDouble("zfar", 0));
                ortho.setZnear(orthoJson.getDouble("znear", 0));
                // Each nested block receives its own name and extensions, separate from the
                // camera's.
                this.parseCommonData(ortho, orthoJson);
                camera.setOrthographic(ortho);
            }
            JsonValue perspectiveJson = cameraJson.get("perspective");
            if (perspectiveJson != null) {
                Camera.Perspective perspective = new Camera.Perspective();
                perspective.setAspectRatio(perspectiveJson.getDouble("aspectRatio", 0));
                perspective.setYfov(perspectiveJson.getDouble("yfov", 0));
                perspective.setZfar(perspectiveJson.getDouble("zfar", 0));
                perspective.setZnear(perspectiveJson.getDouble("znear", 0));
                this.parseCommonData(perspective, perspectiveJson);
                camera.setPerspective(perspective);
            }
            // set common data
            this.parseCommonData(camera, cameraJson);
            // add to content
            this.content.addCamera(camera);
            ++id;
        }
    }

    /**
     * Builds meshes and their primitives, and files each primitive under its material ID so
     * parseMaterials can attach the material later.
     */
    private void parseMeshes() throws ModelParsingException {
        JsonValue meshesJson = this.json.get("meshes");
        if (meshesJson == null) {
            return;
        }
        int id = 0;
        for (JsonValue meshJson : meshesJson) {
            // fallback ID is a number
            String idString = meshJson.name != null ? meshJson.name : Integer.valueOf(id).toString();
            Mesh mesh = new Mesh(idString);
            // parse key data of object
            JsonValue primitivesJson = meshJson.get("primitives");
            // A missing or non-array primitives entry leaves the mesh empty, but the mesh is still
            // registered.
            if (primitivesJson != null && primitivesJson.isArray()) {
                for (JsonValue primitiveJson : primitivesJson) {
                    Mesh.Primitive primitive = new Mesh.Primitive();
                    JsonValue attributesJson = primitiveJson.get("attributes");
                    if (attributesJson != null) {
                        // Each attribute maps its key to an accessor ID; for example, "POSITION":
                        // "acc0" adds attribute POSITION backed by accessor acc0, and an unknown
                        // ID aborts.
                        for (JsonValue attrJson : attributesJson) {
                            String val = attrJson.asString();
                            Accessor accessor = this.content.getAccessor(val);
                            if (accessor == null) {
                                throw new ModelParsingException("Unable to resolve reference to accessor '" + val
                                        + "'");
                            }
                            primitive.addAttribute(attrJson.name, accessor);
                        }
                    }
                    // indices is optional, but when it is given it must resolve.
                    String indicesId = primitiveJson.getString("indices", null);
                    if (indicesId != null) {
                        Accessor accessor = this.content.getAccessor(indicesId);
                        if (accessor == null) {
                            throw new ModelParsingException("Unable to resolve reference to accessor '" + indicesId
                                    + "'");
                        }
                        primitive.setIndices(accessor);
                    }
                    // Materials do not exist yet, so the primitive is filed under the referenced
                    // ID, or "_default_material" when none is given. All primitives with the same
                    // material ID share one list.
                    String materialId = primitiveJson.getString("material", "_default_material");
                    List<Mesh.Primitive> primList = this.primitivesThatNeedMaterial.get(materialId);
                    if (primList == null) {
                        primList = new LinkedList<>();
                        this.primitivesThatNeedMaterial.put(materialId, primList);
                    }
                    primList.add(primitive);
                    // Both mode and primitive default to 4 when absent.
                    primitive.setMode(primitiveJson.getInt("mode", 4));
                    primitive.setPrimitive(primitiveJson.getInt("primitive", 4));
                    // The same Primitive object sits in the mesh and in the pending list, so
                    // setting its material later is visible through the mesh.
                    mesh.addPrimitive(primitive);
                }
            }
            // set common data
            this.parseCommonData(mesh, meshJson);
            // add to content
            this.content.addMesh(mesh);
            ++id;
        }
    }

    /**
     * Runs once per primitive after its material is set. Three cases are tried in order and at
     * most one applies: a metallic-roughness base color texture, then a specular-glossiness
     * diffuse texture, then a metallic-roughness base color factor.
     */
    private void mapTextureToTechnique(Mesh.Primitive primitive) {

        Material material = primitive.getMaterial();

        /* Metallic-Roughness material */
        if ((material != null) && (material.getPbrMetallicRoughness() != null)
                && (material.getPbrMetallicRoughness().getBaseColorTexture() != null)) {
            // Without a technique, the texture cases change nothing.
            Technique technique = material.getTechnique();
            if (technique != null) {
                String samplerName = "u_sampler"; // TODO Move "u_sampler" to a
                                                  // constant setup time
                Map<String, Technique.Parameter> uniforms = technique.getUniforms();
                Technique.Parameter defaultSampler = Technique.Parameter.getDefaultSampler();

                // The "u_sampler" uniform is overwritten only when its parameter has the same ID
                // as the default sampler parameter, so a sampler that comes from a file-defined
                // technique is left alone.
                if ((uniforms != null) && uniforms.containsKey(samplerName)) {
                    Technique.Parameter sampler = uniforms.get(samplerName);
                    if (sampler.getId().equals(defaultSampler.getId())) {
                        // The texture index is stored as text; for example, index 2 becomes "2",
                        // the ID that parseTextures gives the third array entry.
                        sampler.setValue(material.getPbrMetallicRoughness().getBaseColorTexture().getIndex().toString());
                    }
                }
            }

            /* Specular-Glossiness material */
        } else if ((material != null) && (material.getPbrSpecularGlossiness() != null)
                && (material.getPbrSpecularGlossiness().getDiffuseTexture() != null)) {
            // Reached only when there is no metallic-roughness base color texture; the diffuse
            // texture index then fills the same placeholder uniform.
            Technique technique = material.getTechnique();
            if (technique != null) {
                String samplerName = "u_sampler"; // TODO Move "u_sampler" to a
                                                  // constant setup time
                Map<String, Technique.Parameter> uniforms = technique.getUniforms();
                Technique.Parameter defaultSampler = Technique.Parameter.getDefaultSampler();

                if ((uniforms != null) && uniforms.containsKey(samplerName)) {
                    Technique.Parameter sampler = uniforms.get(samplerName);
                    if (sampler.getId().equals(defaultSampler.getId())) {
                        sampler.setValue(material.getPbrSpecularGlossiness().getDiffuseTexture().getIndex().toString());
                    }
                }
            }
        } else if ((material != null) && (material.getPbrMetallicRoughness() != null)
                && (material.getPbrMetallicRoughness().getBaseColorFactor() != null)) {
            // In the untextured metallic-roughness case, the base color factor becomes a uniform
            // keyed by the new parameter's ID and replaces any earlier entry with that key.
            // Repeating this for each primitive of a material therefore leaves the same map.
            Technique technique = material.getTechnique();
            if (technique != null) {
                Technique.Parameter baseColorFactor = Technique.Parameter.getPbrMrBaseColorFactor(material
                        .getPbrMetallicRoughness().getBaseColorFactor());
                technique.getUniforms().put(baseColorFactor.getId(), baseColorFactor);
            }
        }
    }

    /**
     * Skins carry a bind shape matrix, an inverse bind matrices accessor and joint names.
     */
    private void parseSkins() throws ModelParsingException {
        JsonValue skinsJson = this.json.get("skins");
        if (skinsJson == null) {
            return;
        }
        int id = 0;
        for (JsonValue skinJson : skinsJson) {
            // fallback ID is a number
            String idString = skinJson.name != null ? skinJson.name : Integer.valueOf(id).toString();
            Skin skin = new Skin(idString);
            // parse key data of object
            JsonValue matVal = skinJson.get("bindShapeMatrix");
            // A missing or non-array bindShapeMatrix becomes the 4x4 identity: sixteen values with
            // ones on the diagonal.
            if (matVal != null && matVal.isArray()) {
                skin.setBindShapeMatrix(matVal.asDoubleArray());
            } else {
                skin.setBindShapeMatrix(new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 });
            }
            // inverseBindMatrices is optional, but when it is named it must resolve.
            String accessorId = skinJson.getString("inverseBindMatrices", null);
            if (accessorId != null) {
                Accessor accessor = this.content.getAccessor(accessorId);
                if (accessor == null) {
                    throw new ModelParsingException("Unable to resolve reference to accessor '" + accessorId + "'");
                }
                skin.setInverseBindMatrices(accessor);
            }
            JsonValue jointNamesJson = skinJson.get("jointNames");
            if (jointNamesJson != null && jointNamesJson.isArray()) {
                // Joint names are kept as plain strings and are not matched to nodes here.
                for (String jointName : jointNamesJson.asStringArray()) {
                    skin.addJointName(jointName);
                }
            }
            // set common data
            this.parseCommonData(skin, skinJson);
            // add to content
            this.content.addSkin(skin);
            ++id;
        }
    }

    /**
     * Nodes carry camera, skin and mesh links, transforms, and child links that are resolved only
     * after every node exists.
     */
    private void parseNodes() throws ModelParsingException {
        JsonValue nodesJson = this.json.get("nodes");
        if (nodesJson == null) {
            return;
        }
        // we have to parse and map all the child node IDs to Node objects in a
        // two-step process, in case the child node IDs are not yet defined
        Map<String, List<String>> childMap = new HashMap<>();
        // Maps each parent node ID to the child IDs it lists, in listed order.
        int id = 0;
        for (JsonValue nodeJson : nodesJson) {
            // fallback ID is a number
            String idString = nodeJson.name != null ? nodeJson.name : Integer.valueOf(id).toString();
            Node node = new Node(idString);
            // parse key data of object
            String cameraId = nodeJson.getString("camera", null);
            // Cameras, skins and meshes are parsed earlier, so these references resolve at once;
            // an unknown ID aborts.
            if (cameraId != null) {
                Camera camera = this.content.getCamera(cameraId);
                if (camera == null) {
                    throw new ModelParsingException("Unable to resolve reference to camera '" + cameraId + "'");
                }
                node.setCamera(camera);
            }
            // generate list of child node IDs to resolve after this step is
            // complete
            JsonValue childrenJson = nodeJson.get("children");
            // Only the IDs are recorded now, because a child may appear later in the section than
            // its parent.
            if (childrenJson != null && childrenJson.isArray()) {
                List<String> children = new LinkedList<>();
                childMap.put(node.getId(), children);
                for (String childId : childrenJson.asStringArray()) {
                    children.add(childId);
                }
            }
            JsonValue skeletonsJson = nodeJson.get("skeletons");
            if (skeletonsJson != null && skeletonsJson.isArray()) {
                // Skeleton IDs are kept as strings without lookup.
                for (String skeleton : skeletonsJson.asStringArray()) {
                    node.addSkeleton(skeleton);
                }
            }
            String skinId = nodeJson.getString("skin", null);
            if (skinId != null) {
                Skin skin = this.content.getSkin(skinId);
                if (skin == null) {
                    throw new ModelParsingException("Unable to resolve reference to skin '" + skinId + "'");
                }
                node.setSkin(skin);
            }
            // jointName defaults to null.
            node.setJointName(nodeJson.getString("jointName", null));
            JsonValue matrix = nodeJson.get("matrix");
            // matrix is set only when given as an array; unlike rotation, scale and translation
            // below, it gets no default.
            if (matrix != null && matrix.isArray()) {
                node.setMatrix(matrix.asDoubleArray());
            }
            // The version passed to the constructor decides which key is read, not anything in the
            // JSON. Version 1 reads only the "meshes" array, and any other version reads only
            // "mesh".
            if (this.version == 1) {
                // if the version is 1, it is possible that this property has
                // multiple identifiers as strings, so we need to process this
                // as an array

                JsonValue meshesJson = nodeJson.get("meshes");
                if (meshesJson != null && meshesJson.isArray()) {
                    for (String meshId : meshesJson.asStringArray()) {
                        Mesh mesh = this.content.getMesh(meshId);
                        if (mesh == null) {
                            throw new ModelParsingException("Unable to resolve reference to mesh '" + meshId + "'");
                        }
                        node.addMesh(mesh);
                    }
                }
            } else {
                // if the version is > 1, this property is only one value and
                // should be used only one time
                JsonValue meshJson = nodeJson.get("mesh");
                if (meshJson != null) {
                    // asString turns a numeric index such as 3 into "3", which matches array-based
                    // mesh IDs.
                    String meshId = meshJson.asString();
                    Mesh mesh = this.content.getMesh(meshId);
                    if (mesh == null) {
                        throw new ModelParsingException("Unable to resolve reference to mesh '" + meshId + "'");
                    }
                    node.addMesh(mesh);
                }
            }
            // Missing or non-array transform parts fall back to identity values: rotation (0, 0,
            // 0, 1), scale (1, 1, 1) and translation (0, 0, 0).
            JsonValue rotation = nodeJson.get("rotation");
            if (rotation != null && rotation.isArray()) {
                node.setRotation(rotation.asDoubleArray());
            } else {
                node.setRotation(new double[] { 0, 0, 0, 1 });
            }
            JsonValue scale = nodeJson.get("scale");
            if (scale != null && scale.isArray()) {
                node.setScale(scale.asDoubleArray());
            } else {
                node.setScale(new double[] { 1, 1, 1 });
            }
            JsonValue translation = nodeJson.get("translation");
            if (translation != null && translation.isArray()) {
                node.setTranslation(translation.asDoubleArray());
            } else {
                node.setTranslation(new double[] { 0, 0, 0 });
            }
            // set common data
            this.parseCommonData(node, nodeJson);
            // add to content
            this.content.addNode(node);
            ++id;
        }
        // resolve the list of child node IDs
        for (Map.Entry<String, List<String>> e : childMap.entrySet()) {
            // Runs after every node is added, so forward references can be found. The HashMap
            // visits parents in no fixed order, but each parent's children are added in the order
            // they were listed.
            Node n = this.content.getNode(e.getKey());
            for (String nodeId : e.getValue()) {
                n.addChild(this.content.getNode(nodeId));
            }
        }
    }

    /**
     * Shaders hold a URI and a numeric type, which defaults to 0.
     */
    private void parseShaders() throws ModelParsingException {
        JsonValue shadersJson = this.json.get("shaders");
        if (shadersJson == null) {
            return;
        }
        int id = 0;
        for (JsonValue shaderJson : shadersJson) {
            // fallback ID is a number
            String idString = shaderJson.name != null ? shaderJson.name : Integer.valueOf(id).toString();
            Shader shader = new Shader(idString);
            // parse key data of object
            shader.setUri(shaderJson.getString("uri", null));
            shader.setType(shaderJson.getInt("type", 0));
            // set common data
            this.parseCommonData(shader, shaderJson);
            // add to content
            this.content.addShader(shader);
            ++id;
        }
    }

    /**
     * Programs hold attribute names plus a required fragment shader and vertex shader.
     */
    private void parsePrograms() throws ModelParsingException {
        JsonValue programsJson = this.json.get("programs");
        if (programsJson == null) {
            return;
        }
        int id = 0;
        for (JsonValue programJson : programsJson) {
            // fallback ID is a number
            String idString = programJson.name != null ? programJson.name : Integer.valueOf(id).toString();
            Program program = new Program(idString);
            JsonValue attributes = programJson.get("attributes");
            // Attribute names are stored as strings without any check.
            if (attributes != null && attributes.isArray()) {
                for (String attr : attributes.asStringArray()) {
                    program.addAttribute(attr);
                }
            }
            // link to shaders
            String shaderId = programJson.getString("fragmentShader");
            // The key is read without a default, so a missing key makes the library throw, and
            // parseGLTFContent rewraps that. An ID that is present but unknown throws here
            // directly.
            Shader fragmentShader = this.content.getShader(shaderId);
            if (fragmentShader == null) {
                throw new ModelParsingException("Unable to resolve reference to shader '" + shaderId + "'");
            }
            program.setFragmentShader(fragmentShader);
            // The vertex shader follows the same rule and is checked after the fragment shader.
            shaderId = programJson.getString("vertexShader");
            Shader vertexShader = this.content.getShader(shaderId);
            if (vertexShader == null) {
                throw new ModelParsingException("Unable to resolve reference to shader '" + shaderId + "'");
            }
            program.setVertexShader(vertexShader);
            // set common data
            this.parseCommonData(program, programJson);
            // add to content
            this.content.addProgram(program);
            ++id;
        }
    }

    /**
     * Techniques hold parameters, attribute and uniform bindings to those parameters, an optional
     * program and render states. States are built even without a states key.
     */
    private void parseTechniques() throws ModelParsingException {
        JsonValue techniquesJson = this.json.get("techniques");
        if (techniquesJson == null) {
            return;
        }
        int id = 0;
        for (JsonValue techniqueJson : techniquesJson) {
            // fallback ID is a number
            String idString = techniqueJson.name != null ? techniqueJson.name : Integer.valueOf(id).toString();
            Technique technique = new Technique(idString);
            // parse parameters
            JsonValue paramsJson = techniqueJson.get("parameters");
            if (paramsJson != null) {
                for (JsonValue paramJson : paramsJson) {
                    // Parameters are keyed by their JSON key, so the attributes and uniforms below
                    // can find them by that name within the same technique.
                    Technique.Parameter param = new Technique.Parameter(paramJson.name);
                    param.setCount(paramJson.getInt("count", 0));
                    String nodeId = paramJson.getString("node", null);
                    // A node reference relies on parseNodes having already run.
                    if (nodeId != null) {
                        Node node = this.content.getNode(nodeId);
                        if (node == null) {
                            throw new ModelParsingException("Unable to resolve reference to node '" + nodeId + "'");
                        }
                        param.setNode(node);
                    }
                    param.setType(paramJson.getInt("type", 0));
                    param.setSemantic(paramJson.getString("semantic", null));
                    // parse value according to type
                    JsonValue valueJson = paramJson.get("value");
                    // The Java type of value follows the JSON. An array takes its first element's
                    // type, so [true, false] gives boolean[], [1, 0.5] gives double[] and ["a"]
                    // gives String[]. An empty array leaves value null, and scalars become
                    // Boolean, Double or String.
                    if (valueJson != null) {
                        Object value = null;
                        if (valueJson.isArray()) {
                            if (valueJson.child != null) {
                                if (valueJson.child.isBoolean()) {
                                    value = valueJson.asBooleanArray();
                                } else if (valueJson.child.isNumber()) {
                                    value = valueJson.asDoubleArray();
                                } else {
                                    value = valueJson.asStringArray();
                                }
                            }
                        } else if (valueJson.isBoolean()) {
                            value = valueJson.asBoolean();
                        } else if (valueJson.isNumber()) {
                            value = valueJson.asDouble();
                        } else {
                            value = valueJson.asString();
                        }
                        param.setValue(value);
                    }
                    // set common data
                    this.parseCommonData(param, paramJson);
                    // add to technique
                    technique.addParameter(param);
                }
            }
            // Each attribute maps a name to a parameter name of this technique; an unknown
            // parameter name aborts.
            JsonValue attributesJson = techniqueJson.get("attributes");
            if (attributesJson != null) {
                for (JsonValue attributeJson : attributesJson) {
                    String paramId = attributeJson.asString();
                    Technique.Parameter parameter = technique.getParameter(paramId);
                    if (parameter == null) {
                        throw new ModelParsingException("Unable to resolve reference to parameter '" + paramId + "'");
                    }
                    technique.setAttribute(attributeJson.name, parameter);
                }
            }
            // program is optional here, and isMaterialValid later checks whether the technique has
            // one.
            String programId = techniqueJson.getString("program", null);
            if (programId != null) {
                Program program = this.content.getProgram(programId);
                if (program == null) {
                    throw new ModelParsingException("Unable to resolve reference to program '" + programId + "'");
                }
                technique.setProgram(program);
            }
            // Uniform entries follow the same key-to-parameter rule as attributes, and they need
            // the parameters parsed above.
            JsonValue uniformsJson = techniqueJson.get("uniforms");
            if (uniformsJson != null) {
                for (JsonValue uniformJson : uniformsJson) {
                    String paramId = uniformJson.asString();
                    Technique.Parameter parameter = technique.getParameter(paramId);
                    if (parameter == null) {
                        throw new ModelParsingException("Unable to resolve reference to parameter '" + paramId + "'");
                    }
                    technique.setUniform(uniformJson.name, parameter);
                }
            }
            // set states
            this.parseStates(technique, techniqueJson);
            // set common data
            this.parseCommonData(technique, techniqueJson);
            // add to content
            this.content.addTechnique(technique);
            ++id;
        }
    }

    /**
     * Builds a Technique.States with its Functions, reads whatever the JSON provides, then gives
     * each missing function a fixed default.
     */
    private void parseStates(Technique technique, JsonValue techniqueJson) throws ModelParsingException {
        // set states
        Technique.States states = new Technique.States();
        // Attached first, so the technique holds the very objects filled below.
        technique.setStates(states);
        // create states and set defaults
        Technique.Functions functions = new Technique.Functions();
        states.setFunctions(functions);
        JsonValue statesJson = techniqueJson.get("states");
        if (statesJson != null) {
            // parse states
            // enable
            JsonValue enableJson = statesJson.get("enable");
            // enable is kept only when it is an array; otherwise it stays unset and, unlike the
            // functions, gets no default.
            if (enableJson != null && enableJson.isArray()) {
                states.setEnable(enableJson.asIntArray());
            }
        }
        // parse state functions
        JsonValue functionsJson = statesJson != null ? statesJson.get("functions") : null;
        // Functions are read only when both states and states.functions exist.
        if (functionsJson != null) {
            // blendColor
            JsonValue json = functionsJson.get("blendColor");
            // Each function is taken only when given as an array; a scalar such as "lineWidth": 2
            // is ignored and later replaced by the default.
            if (json != null && json.isArray()) {
                functions.setBlendColor(json.asDoubleArray());
            }
            // blendEquationSeparate
            json = functionsJson.get("blendEquationSeparate");
            if (json != null && json.isArray()) {
                functions.setBlendEquationSeparate(json.asIntArray());
            }
            // blendFuncSeparate
            json = functionsJson.get("blendFuncSeparate");
            if (json != null && json.isArray()) {
                functions.setBlendFuncSeparate(json.asIntArray());
            }
            // colorMask
            json = functionsJson.get("colorMask");
            if (json != null && json.isArray()) {
                functions.setColorMask(json.asBooleanArray());
            }
            // cullFace
            json = functionsJson.get("cullFace");
            if (json != null && json.isArray()) {
                functions.setCullFace(json.asIntArray());
            }
            // depthFunc
            json = functionsJson.get("depthFunc");
            if (json != null && json.isArray()) {
                functions.setDepthFunc(json.asIntArray());
            }
            // depthMask
            json = functionsJson.get("depthMask");
            if (json != null && json.isArray()) {
                functions.setDepthMask(json.asBooleanArray());
            }
            // depthRange
            json = functionsJson.get("depthRange");
            if (json != null && json.isArray()) {
                functions.setDepthRange(json.asDoubleArray());
            }
            // frontFace
            json = functionsJson.get("frontFace");
            if (json != null && json.isArray()) {
                functions.setFrontFace(json.asIntArray());
            }
            // lineWidth
            json = functionsJson.get("lineWidth");
            if (json != null && json.isArray()) {
                functions.setLineWidth(json.asDoubleArray());
            }
            // polygonOffset
            json = functionsJson.get("polygonOffset");
            if (json != null && json.isArray()) {
                functions.setPolygonOffset(json.asDoubleArray());
            }
            // scissor
            json = functionsJson.get("scissor");
            if (json != null && json.isArray()) {
                functions.setScissor(json.asDoubleArray());
            }
            // set common data
            this.parseCommonData(functions, functionsJson);
        }
        // populate with defaults
        if (functions.getBlendColor() == null) {
            // The defaults run whether or not the JSON had functions, so none of these twelve
            // entries is left null on the result.
            functions.setBlendColor(new double[] { 0, 0, 0, 0 });
        }
        if (functions.getBlendEquationSeparate() == null) {
            functions.setBlendEquationSeparate(new int[] { 32774, 32774 });
        }
        if (functions.getBlendFuncSeparate() == null) {
            functions.setBlendFuncSeparate(new int[] { 1, 0, 1, 0 });
        }
        if (functions.getColorMask() == null) {
            functions.setColorMask(new boolean[] { true, true, true, true });
        }
        if (functions.getCullFace() == null) {
            functions.setCullFace(new int[] { 1029 });
        }
        if (functions.getDepthFunc() == null) {
            functions.setDepthFunc(new int[] { 513 });
        }
        if (functions.getDepthMask() == null) {
            functions.setDepthMask(new boolean[] { true });
        }
        if (functions.getDepthRange() == null) {
            functions.setDepthRange(new double[] { 0, 1 });
        }
        if (functions.getFrontFace() == null) {
            functions.setFrontFace(new int[] { 2305 });
        }
        if (functions.getLineWidth() == null) {
            functions.setLineWidth(new double[] { 1 });
        }
        if (functions.getPolygonOffset() == null) {
            functions.setPolygonOffset(new double[] { 0, 0 });
        }
        if (functions.getScissor() == null) {
            functions.setScissor(new double[] { 0, 0, 0, 0 });
        }
        // set common data
        if (statesJson != null) {
            // Functions already got their common data above; States get their own only when the
            // states key exists.
            this.parseCommonData(states, statesJson);
        }
    }

    /**
     * Links each material to a technique, reads PBR data when no technique is named, collects
     * values, then hands the material to the primitives waiting for its ID.
     */
    private void parseMaterials() throws ModelParsingException {
        // always need a default material
        JsonValue materialsJson = this.json.get("materials");
        // With no materials section at all, a single default material is added and takes the
        // primitives filed under its ID.
        if (materialsJson == null) {
            // exit from the parsing if there are NO materials. Tie up all
            // primitives to this default material.
            Material material = Material.getDefaultMaterial();
            this.content.addMaterial(material);
            // associate primitives with material
            List<Mesh.Primitive> primitives = this.primitivesThatNeedMaterial.get(material.getId());
            if (primitives != null) {
                for (Mesh.Primitive primitive : primitives) {
                    primitive.setMaterial(material);
                    // Mapping must follow setMaterial, because mapTextureToTechnique reads the
                    // material back from the primitive.
                    this.mapTextureToTechnique(primitive);
                }
            }
            return;
        }
        int id = 0;
        for (JsonValue materialJson : materialsJson) {
            // fallback ID is a number
            String idString = materialJson.name != null ? materialJson.name : Integer.valueOf(id).toString();
            Material material = new Material(idString);
            // link to parent technique
            String techniqueId = materialJson.getString("technique", null);
            // A named technique must resolve. One that resolves but lacks a program or either
            // shader is swapped for the default technique.
            if (techniqueId != null) {
                Technique technique = this.content.getTechnique(techniqueId);
                if (technique == null) {
                    throw new ModelParsingException("Unable to resolve reference to technique '" + techniqueId + "'");
                }
                material.setTechnique(technique);
                if (!this.isMaterialValid(material)) {
                    material.setTechnique(Technique.getDefaultTechnique());
                }
            } else {
                // If no technique attribute, use Default Technique
                material.setTechnique(Technique.getDefaultTechnique());
                // Only materials without a technique read alphaMode (default "OPAQUE"),
                // doubleSided (false) and alphaCutoff (0.5). These are set before
                // handlePbrMetallicRoughness, which checks alphaMode and uses alphaCutoff.
                material.setAlphaMode(materialJson.getString("alphaMode", "OPAQUE"));
                material.setDoubleSided(materialJson.getBoolean("doubleSided", false));
                material.setAlphaCutoff(materialJson.getFloat("alphaCutoff", 0.5f));

                // getChild returns the first element of the named entry, so parent() walks back to
                // the emissiveFactor array itself; an empty array yields null and is skipped. For
                // example, [1, 0.5, 0] builds a Vector3d from those three doubles.
                JsonValue emissiveFactor = materialJson.getChild("emissiveFactor");
                if (emissiveFactor != null) {
                    material.setEmissiveFactor(new Vector3d(emissiveFactor.parent().asDoubleArray()));
                }

                // Both helpers receive a first child: the PBR block's first member, and the first
                // entry of the extensions object.
                this.handlePbrMetallicRoughness(materialJson.getChild("pbrMetallicRoughness"), material);
                this.handleMaterialExtensions(materialJson.getChild("extensions"), material);
            }
            // we need to look for specific named parameters
            // we can get values fron the technique or from the values attribute
            JsonValue valuesJson = materialJson.get("values");
            // values use the same first-element typing rule as technique parameter values and are
            // stored under each entry's key.
            if (valuesJson != null) {
                for (JsonValue valueJson : valuesJson) {
                    if (valueJson != null) {
                        Object value = null;
                        if (valueJson.isArray()) {
                            if (valueJson.child != null) {
                                if (valueJson.child.isBoolean()) {
                                    value = valueJson.asBooleanArray();
                                } else if (valueJson.child.isNumber()) {
                                    value = valueJson.asDoubleArray();
                                } else {
                                    value = valueJson.asStringArray();
                                }
                            }
                        } else if (valueJson.isBoolean()) {
                            value = valueJson.asBoolean();
                        } else if (valueJson.isNumber()) {
                            value = valueJson.asDouble();
                        } else {
                            value = valueJson.asString();
                        }
                        material.addValue(valueJson.name, value);
                    }
                }
            }
            // set common data
            this.parseCommonData(material, materialJson);
            // add to content
            this.content.addMaterial(material);
            ++id;
            // associate primitives with material
            List<Mesh.Primitive> primitives = this.primitivesThatNeedMaterial.get(material.getId());
            if (primitives != null) {
                for (Mesh.Primitive primitive : primitives) {
                    primitive.setMaterial(material);
                    this.mapTextureToTechnique(primitive);
                }
            }
        }
    }

    /**
     * Reads the metallic-roughness block into a PbrMetallicRoughness, stores it on the material,
     * then updates the material's technique from it.
     */
    private void handlePbrMetallicRoughness(JsonValue pbrMetallicRoughness, Material material) {

        // PBR metallic-roughness properties of the material
        if (pbrMetallicRoughness != null) {
            PbrMetallicRoughness metallicaRoughness = new PbrMetallicRoughness();

            // The argument is the block's first member, so parent() yields the block from which
            // the named fields are read; an empty block arrives as null and nothing happens.
            JsonValue baseColorTexture = pbrMetallicRoughness.parent().get("baseColorTexture");
            if (baseColorTexture != null) {
                metallicaRoughness.setBaseColorTexture(this.getTextureInfo(baseColorTexture));
            }

            JsonValue metallicRoughnessTexture = pbrMetallicRoughness.parent().get("metallicRoughnessTexture");
            if (metallicRoughnessTexture != null) {
                metallicaRoughness.setMetallicRoughnessTexture(this.getTextureInfo(metallicRoughnessTexture));
            }

            // Factors are optional, and missing ones stay unset rather than taking default
            // numbers.
            JsonValue baseColorFactor = pbrMetallicRoughness.parent().get("baseColorFactor");
            JsonValue metallicFactor = pbrMetallicRoughness.parent().get("metallicFactor");
            JsonValue roughnessFactor = pbrMetallicRoughness.parent().get("roughnessFactor");

            if (baseColorFactor != null) {
                metallicaRoughness.setBaseColorFactor(baseColorFactor.asDoubleArray());
            }

            if (metallicFactor != null) {
                metallicaRoughness.setMetallicaFactor(metallicFactor.asDouble());
            }

            if (roughnessFactor != null) {
                metallicaRoughness.setRoughnessFactor(roughnessFactor.asDouble());
            }

            // Setting of the material with PBR
            material.setPbrMetallicRoughness(metallicaRoughness);

            // Copies the base color factor array into the technique parameter that has the default
            // emission parameter's ID; this relies on the caller setting the technique just
            // before.
            if ((material.getPbrMetallicRoughness() != null)
                    && (material.getPbrMetallicRoughness().getBaseColorFactor() != null)) {
                material.getTechnique()
                        .getParameter(Technique.Parameter.getDefaultEmission().getId())
                        .setValue(
                                material.getPbrMetallicRoughness()
                                        .getBaseColorFactor());
            }

            // For MASK alpha mode, an alpha cutoff uniform built from the material's cutoff is
            // added to the technique; the cutoff is 0.5 unless the JSON gives one.
            if (Material.ALPHAMODE.MASK.equals(material.getAlphaMode())) {
                material.getTechnique().addUniformParameter(
                        Technique.Parameter.getAlphaCutoffParameter(material.getAlphaCutoff()));
            }
        }
    }

    /**
     * Only the first entry of the material's extensions object is examined, and only when its key
     * is KHR_materials_pbrSpecularGlossiness. Every entry still reaches the material as a
     * dictionary through parseCommonData.
     */
    private void handleMaterialExtensions(JsonValue extensions, Material material) {
        if ((extensions != null) && extensions.name.equals("KHR_materials_pbrSpecularGlossiness")) {
            this.handlePbrSpecularGlossinessExtension(extensions, material);
        }
    }

    /**
     * Here the argument is the extension object itself, so its fields are read directly, without
     * parent().
     */
    private void handlePbrSpecularGlossinessExtension(JsonValue extension, Material material) {
        if (extension != null) {

            PbrSpecularGlossiness specularGlossiness = new PbrSpecularGlossiness();

            // glossinessFactor defaults to 1.0; diffuseFactor and specularFactor stay unset when
            // absent.
            specularGlossiness
                    .setGlossinessFactor(extension.getDouble("glossinessFactor", 1.0));

            JsonValue diffuseFactor = extension.get("diffuseFactor");
            JsonValue specularFactor = extension.get("specularFactor");

            if (diffuseFactor != null) {
                specularGlossiness.setDiffuseFactor(diffuseFactor.asDoubleArray());

            }

            if (specularFactor != null) {
                specularGlossiness.setSpecularFactor(specularFactor.asDoubleArray());
            }

            // Textures are recorded as TextureInfo holders of plain indices, not as resolved
            // Texture objects.
            JsonValue diffuseTexture = extension.get("diffuseTexture");
            JsonValue specularGlossinessTexture = extension.get("specularGlossinessTexture");

            if (diffuseTexture != null) {
                specularGlossiness.setDiffuseTexture(this.getTextureInfo(diffuseTexture));
            }

            if (specularGlossinessTexture != null) {
                specularGlossiness.setSpecularGlossinessTexture(this.getTextureInfo(specularGlossinessTexture));
            }

            material.setPbrSpecularGlossiness(specularGlossiness);
        }
    }

    /**
     * Either missing key is passed as null, so {"index": 3} gives index 3 and a null texCoord.
     */
    private TextureInfo getTextureInfo(JsonValue value) {
        TextureInfo textureInfo = new TextureInfo(
                (value.has("index") ? Integer.valueOf(value.get("index").asInt()) : null),
                (value.has("texCoord") ? Integer.valueOf(value.get("texCoord").asInt()) : null));

        return textureInfo;
    }

    /**
     * True only when the material has a technique whose program has both a fragment shader and a
     * vertex shader; parseMaterials treats false as a reason to use the default technique.
     */
    private boolean isMaterialValid(Material material) {
        return (material != null) && (material.getTechnique() != null)
                && (material.getTechnique().getProgram() != null)
                && (material.getTechnique().getProgram().getFragmentShader() != null)
                && (material.getTechnique().getProgram().getVertexShader() != null);
    }

    /**
     * Parses the set of Sampler objects.
     * 
     * @throws ModelParsingException
     *             If a problem occurs during the parsing
     */
    private void parseSamplers() throws ModelParsingException {
        // Samplers are parsed before textures so that texture sampler references resolve.
        JsonValue samplersJson = this.json.get("samplers");
        if (samplersJson == null) {
            return;
        }
        int id = 0;
        for (JsonValue samplerJson : samplersJson) {
            // fallback ID is a number
            String idString = samplerJson.name != null ? samplerJson.name : Integer.valueOf(id).toString();
            Sampler sampler = new Sampler(idString);
            // parse key data of object
            sampler.setMagFilter(samplerJson.getInt("magFilter", 9729));
            sampler.setMinFilter(samplerJson.getInt("minFilter", 9986));
            sampler.setWrapS(samplerJson.getInt("wrapS", 10497));
            sampler.setWrapT(samplerJson.getInt("wrapT", 10497));
            // set common data
            this.parseCommonData(sampler, samplerJson);
            // add to content
            this.content.addSampler(sampler);
            ++id;
        }
    }

    /**
     * Parses the set of Scene objects.
     * 
     * @throws ModelParsingException
     *             If a problem occurs during the parsing
     */
    private void parseScenes() throws ModelParsingException {
        // Scenes hold node lists, and one scene is chosen as the default.
        JsonValue scenesJson = this.json.get("scenes");
        if (scenesJson == null) {
            return;
        }
        int id = 0;
        for (JsonValue sceneJson : scenesJson) {
            // fallback ID is a number
            String idString = sceneJson.name != null ? sceneJson.name : Integer.valueOf(id).toString();
            Scene scene = new Scene(idString);
            // link to child nodes
            JsonValue nodesJson = sceneJson.get("nodes");
            if (nodesJson != null && nodesJson.isArray()) {
                // Every listed node must already exist; any unknown ID aborts.
                for (String nodeId : nodesJson.asStringArray()) {
                    Node node = this.content.getNode(nodeId);
                    if (node == null) {
                        throw new ModelParsingException("Unable to resolve reference to node '" + nodeId + "'");
                    }
                    scene.addNode(node);
                }
            }
            // set common data
            this.parseCommonData(scene, sceneJson);
            // add to content
            this.content.addScene(scene);
            // The first scene becomes the default unless the top-level "scene" key names another.
            if (id == 0) {
                this.content.setDefaultScene(scene);
            }
            ++id;
        }
        // resolve which scene should be used as the default
        String defaultSceneId = this.json.getString("scene", null);
        // Read from the document root. A numeric value such as 1 becomes "1" and selects the
        // second array entry, and an unknown ID aborts even though a default is already set.
        if (defaultSceneId != null) {
            Scene scene = this.content.getScene(defaultSceneId);
            if (scene == null) {
                throw new ModelParsingException("Unable to resolve reference to scene '" + defaultSceneId + "'");
            }
            this.content.setDefaultScene(scene);
        }
    }

    /**
     * Parses the set of Texture objects.
     * 
     * @throws ModelParsingException
     *             If a problem occurs during the parsing
     */
    private void parseTextures() throws ModelParsingException {
        // Textures hold formats, target and type with numeric defaults, plus links to a sampler
        // and an image.
        JsonValue texturesJson = this.json.get("textures");
        if (texturesJson == null) {
            return;
        }
        int id = 0;
        for (JsonValue textureJson : texturesJson) {
            // fallback ID is a number
            String idString = textureJson.name != null ? textureJson.name : Integer.valueOf(id).toString();
            Texture texture = new Texture(idString);
            // parse key data of object
            texture.setFormat(textureJson.getInt("format", 6408));
            // format and internalFormat both default to 6408, and target and type below default to
            // 3553 and 5121.
            texture.setInternalFormat(textureJson.getInt("internalFormat", 6408));
            // link to sampler
            String samplerId = textureJson.getString("sampler", null);
            // The sampler and source links are optional but must resolve when present.
            if (samplerId != null) {
                Sampler sampler = this.content.getSampler(samplerId);
                if (sampler == null) {
                    throw new ModelParsingException("Unable to resolve reference to sampler '" + samplerId + "'");
                }
                texture.setSampler(sampler);
            }
            // link to image
            String imageId = textureJson.getString("source", null);
            if (imageId != null) {
                Image image = this.content.getImage(imageId);
                if (image == null) {
                    throw new ModelParsingException("Unable to resolve reference to image '" + imageId + "'");
                }
                texture.setSource(image);
            }
            texture.setTarget(textureJson.getInt("target", 3553));
            texture.setType(textureJson.getInt("type", 5121));
            // set common data
            this.parseCommonData(texture, textureJson);
            // add to content
            this.content.addTexture(texture);
            ++id;
        }
    }

    /**
     * Parses the set of Animation objects.
     * 
     * @throws ModelParsingException
     *             If a problem occurs during the parsing
     */
    private void parseAnimations() throws ModelParsingException {
        // Animations hold samplers, channels and accessor parameters.
        JsonValue animationsJson = this.json.get("animations");
        if (animationsJson == null) {
            return;
        }
        int id = 0;
        for (JsonValue animationJson : animationsJson) {
            // fallback ID is a number
            String idString = animationJson.name != null ? animationJson.name : Integer.valueOf(id).toString();
            Animation animation = new Animation(idString);
            // parse samplers
            JsonValue samplersJson = animationJson.get("samplers");
            if (samplersJson != null) {
                for (JsonValue samplerJson : samplersJson) {
                    // Samplers are keyed by their JSON key so channels can find them through
                    // animation.getSampler. input and output stay raw strings and are not resolved
                    // here, and interpolation defaults to "LINEAR".
                    Animation.AnimationSampler sampler = new Animation.AnimationSampler(samplerJson.name);
                    sampler.setInput(samplerJson.getString("input", null));
                    sampler.setInterpolation(samplerJson.getString("interpolation", "LINEAR"));
                    sampler.setOutput(samplerJson.getString("output", null));
                    // set common data
                    this.parseCommonData(sampler, samplerJson);
                    // add to animation
                    animation.addSampler(sampler);
                }
            }
            // parse channels
            JsonValue channelsJson = animationJson.get("channels");
            // Channels are read only when given as an array.
            if (channelsJson != null && channelsJson.isArray()) {
                for (JsonValue channelJson : channelsJson) {
                    Animation.Channel channel = new Animation.Channel();
                    // link to sampler
                    String samplerId = channelJson.getString("sampler", null);
                    // A channel's sampler reference resolves only among this animation's samplers.
                    if (samplerId != null) {
                        Animation.AnimationSampler sampler = animation.getSampler(samplerId);
                        if (sampler == null) {
                            throw new ModelParsingException("Unable to resolve reference to animation sampler '"
                                    + samplerId + "'");
                        }
                        channel.setSampler(sampler);
                    }
                    // parse target
                    Animation.Target target = new Animation.Target();
                    // Every channel gets a Target, which stays empty when the JSON has none.
                    JsonValue targetJson = channelJson.get("target");
                    if (targetJson != null) {
                        // link to node
                        String nodeId = targetJson.getString("id", null);
                        // The target node comes from the "id" key and must resolve, and path is
                        // stored as text.
                        if (nodeId != null) {
                            Node node = this.content.getNode(nodeId);
                            if (node == null) {
                                throw new ModelParsingException("Unable to resolve reference to node '" + nodeId + "'");
                            }
                            target.setNode(node);
                        }
                        target.setPath(targetJson.getString("path", null));
                        // set common data
                        this.parseCommonData(target, targetJson);
                    }
                    channel.setTarget(target);
                    // add to animation
                    animation.addChannel(channel);
                }
            }
            // parse parameters
            JsonValue parametersJson = animationJson.get("parameters");
            // Each parameter maps its key to an accessor ID, for example "TIME": "acc3".
            if (parametersJson != null) {
                for (JsonValue paramJson : parametersJson) {
                    String accessorId = paramJson.asString();
                    // A JSON null value gives null from asString, and that entry is skipped.
                    if (accessorId != null) {
                        Accessor accessor = this.content.getAccessor(accessorId);
                        if (accessor == null) {
                            throw new ModelParsingException("Unable to resolve reference to accessor '" + accessorId
                                    + "'");
                        }
                        animation.addParameter(paramJson.name, accessor);
                    }
                }
            }
            // set common data
            this.parseCommonData(animation, animationJson);
            // add to content
            this.content.addAnimation(animation);
            ++id;
        }
    }

    /**
     * Parses parts of the JSON object that are common to multiple concepts
     * within glTF.
     * 
     * @param content
     *            The object that represents this part of the JSON
     * @param json
     *            The raw JSON for this object
     * @throws ModelParsingException
     *             If a problem occurs during the parsing
     */
    private void parseCommonData(AbstractContent content, JsonValue json) throws ModelParsingException {
        // name defaults to null for every object passed here.
        content.setName(json.getString("name", null));
        JsonValue extJson = json.get("extensions");
        if (extJson != null) {
            // Each extension becomes a SimpleDictionaryExtension named by its key and holding that
            // extension's entries.
            for (JsonValue ext : extJson) {
                SimpleDictionaryExtension dictExt = new SimpleDictionaryExtension(ext.name);
                for (JsonValue dictEntry : ext) {
                    // Arrays take their first element's type: [0.5, 1] gives double[], [1, 2]
                    // gives long[] and ["a"] gives String[]. Boolean and empty arrays are not
                    // stored. A failure on one entry drops only that entry.
                    try {
                        if (dictEntry.isArray()) {
                            if (dictEntry.child != null) {
                                if (dictEntry.child.isDouble()) {
                                    dictExt.put(dictEntry.name, dictEntry.asDoubleArray());
                                } else if (dictEntry.child.isLong()) {
                                    dictExt.put(dictEntry.name, dictEntry.asLongArray());
                                } else if (dictEntry.child.isString()) {
                                    dictExt.put(dictEntry.name, dictEntry.asStringArray());
                                }
                            }
                        } else if (dictEntry.isObject()) {
                            // don't know how to process this yet - skip
                        } else {
                            // Nested objects are dropped, and any other scalar is stored in its
                            // string form, so true becomes "true" and 3 becomes "3".
                            dictExt.put(dictEntry.name, dictEntry.asString());
                        }
                    } catch (Throwable t) {
                        // no-op - skip
                    }
                }
                // The extension is added even if all of its entries were dropped.
                content.addExtension(dictExt);
            }
        }
    }

    /**
     * Parses any extensions that were declared as used.
     * 
     * @throws ModelParsingException
     *             If a problem occurs during the parsing
     */
    private void parseExtensionsUsed() throws ModelParsingException {
        // Declared extension names are copied as strings, and a non-array value is ignored.
        JsonValue extUsedJson = this.json.get("extensionsUsed");
        if (extUsedJson != null && extUsedJson.isArray()) {
            for (String ext : extUsedJson.asStringArray()) {
                this.content.addExtensionUsed(ext);
            }
        }
    }
}

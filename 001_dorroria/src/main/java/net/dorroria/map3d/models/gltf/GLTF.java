/*
 * Turns a parsed glTF scene into GPU draw states through a staged pipeline that prepareForRender
 * advances on each call, returning true only once drawables exist. Background work collects the
 * renderable primitives, programs, textures and node matrices, then decodes index and vertex data
 * into CPU buffers. Foreground work compiles shaders, uploads buffers, decodes textures and
 * finally builds one DrawState per primitive. The stages share maps keyed "meshId|primitiveIndex"
 * (plus "|programId" for shaders) and boolean flags that stop a stage from being queued twice.
 * Once drawables exist, the parsed content and loadables are released; dispose cancels pending
 * work and frees GPU objects.
 */
package net.dorroria.map3d.models.gltf;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.IndexBufferObject;
import com.badlogic.gdx.graphics.glutils.IndexData;
import com.badlogic.gdx.graphics.glutils.VertexBufferObject;
import com.badlogic.gdx.graphics.glutils.VertexData;
import com.badlogic.gdx.utils.BufferUtils;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.core.geometry.Mesh;
import net.dorroria.map3d.core.geometry.Sphere;
import net.dorroria.map3d.core.math.Transforms;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.core.math.vectors.Vector4d;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.models.AlphaProvider;
import net.dorroria.map3d.models.Model;
import net.dorroria.map3d.models.gltf.content.Accessor;
import net.dorroria.map3d.models.gltf.content.BufferView;
import net.dorroria.map3d.models.gltf.content.GLTFContent;
import net.dorroria.map3d.models.gltf.content.Image;
import net.dorroria.map3d.models.gltf.content.Material;
import net.dorroria.map3d.models.gltf.content.Node;
import net.dorroria.map3d.models.gltf.content.Program;
import net.dorroria.map3d.models.gltf.content.Sampler;
import net.dorroria.map3d.models.gltf.content.Scene;
import net.dorroria.map3d.models.gltf.content.SimpleDictionaryExtension;
import net.dorroria.map3d.models.gltf.content.Technique;
import net.dorroria.map3d.models.gltf.data.DataResolver;
import net.dorroria.map3d.models.gltf.data.URIDataResolver;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.drawables.MeshDrawable;
import net.dorroria.map3d.renderer.renderstate.RenderState;
import net.dorroria.map3d.renderer.scene.Camera;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.renderer.shaders.ShaderCommand;
import net.dorroria.map3d.renderer.shaders.ShaderProgram;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.resources.ReferenceCountedTexture;
import net.dorroria.map3d.resources.ResourceCallback;
import net.dorroria.map3d.resources.TextureFactory;
import net.dorroria.map3d.terrain.TerrainMeshDrawable;
import net.dorroria.map3d.workqueue.SequentialWorker;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

public class GLTF implements Model {

    private static final Logger LOG = LoggerFactory.getLogger(GLTF.class);
    /**
     * Extension names; if extensionsUsed lists either one, every shader is compiled with the
     * CityGML flag set (see _prepareShaders).
     */
    private static final String CITYGML_FLAG = "CSLT_citygml_tileset";
    private static final String INDOORGML_FLAG = "CSLT_indoorgml_tileset";

    /**
     * Parsed glTF document read by the background stages and by texture and uniform lookups; set
     * to null once prepareForRender succeeds.
     */
    private GLTFContent content;
    private GLTFUpAxis upAxis;
    /**
     * Defaults to 1; any value above 1 makes prepareIndexBuffers reverse the index order of every
     * primitive.
     */
    private long version = 1;
    private Matrix4d baseTransform;
    /**
     * A non-empty list turns on instancing: calculateModelMatrix runs once per entry for each
     * node, and shaders are compiled with the instancing flag.
     */
    private List<Matrix4d> instanceTransformations = new ArrayList<Matrix4d>();
    /**
     * Counts as instancing for shader compilation even when instanceTransformations is empty.
     */
    private boolean hasUniformBatchId = false;
    /**
     * Per-instance uniform values handed to drawables; a non-empty list forces the multi-matrix
     * path in handleMesh even for a single non-identity transform.
     */
    private List<Map<String, Object>> instanceUniforms = new ArrayList<Map<String, Object>>();
    /**
     * Supplies buffer-view, image and shader data to the stages; disposed once the model has been
     * prepared.
     */
    protected DataResolver dataResolver;
    /**
     * Scratch list filled by handleMesh during a drawable build and emptied after its contents are
     * copied into drawStates.
     */
    private List<DrawState> drawStateList;
    private DrawState[] drawStates;
    /**
     * Compiled programs keyed "meshId|primitiveIndex|programId", the key built both in
     * _prepareLoadables and getConfiguredShader; pickShaderPrograms uses the same keys for
     * programs that have a batch-id attribute.
     */
    private Map<String, ShaderProgram> shaderPrograms = new HashMap<String, ShaderProgram>();
    private Map<String, ShaderProgram> pickShaderPrograms = new HashMap<String, ShaderProgram>();
    /**
     * GPU vertex buffers keyed "meshId|primitiveIndex"; preparedVertexBuffers holds the CPU-side
     * data under the same key until binding.
     */
    private Map<String, VertexData> vertexBuffers = new HashMap<String, VertexData>();
    private Map<String, PreparedVertices> preparedVertexBuffers = new HashMap<String, PreparedVertices>();
    /**
     * GPU index buffers keyed by the indices accessor id, so primitives sharing one accessor share
     * one entry; preparedIndexBuffers is the CPU staging copy under the same id.
     */
    private Map<String, IndexData> indexBuffers = new HashMap<String, IndexData>();
    private Map<String, ShortBuffer> preparedIndexBuffers = new HashMap<String, ShortBuffer>();
    /**
     * Loaded textures keyed by glTF texture id, looked up when sampler uniforms are bound to
     * drawables.
     */
    private Map<String, Texture> textures = new HashMap<String, Texture>();
    /**
     * One render state per technique id, built during the loadables pass and switched to alpha
     * blending all together by setAlphaBlending.
     */
    private Map<String, RenderState> renderStates = new HashMap<String, RenderState>();
    /**
     * Every engine mesh created for a drawable, kept so dispose can release them.
     */
    private List<Mesh> meshes = new LinkedList<Mesh>();
    private GeodeticRectangle bounds;
    private AlphaProvider alphaProvider;

    /**
     * Working set gathered by the background pass; null before the first prepare and again after a
     * successful one.
     */
    private Loadables loadables;

    /**
     * The queued and preparing flags stop a stage from being queued twice across repeated
     * prepareForRender calls, while loadablesPrepared, vertexAndIndexBuffersPrepared and
     * texturesLoaded are set by the workers when their stage has finished. disposed makes running
     * background loops return early.
     */
    private boolean disposed = false;
    private boolean loadablesPrepared = false;
    private boolean vertexAndIndexBuffersPrepared = false;
    private boolean preparingVertexAndIndexBuffers = false;
    private boolean shadersQueued = false;
    private boolean buffersQueued = false;
    private boolean texturesQueued = false;
    private boolean texturesLoaded = false;
    private boolean preparingDrawables = false;
    /**
     * When true and the context has mesh collectors, handleMesh gives each drawable an explicit
     * transform that includes the RTC center.
     */
    private boolean isTerrain = false;

    /**
     * Set by the foreground drawable worker; prepareForRender returns this value.
     */
    private boolean isPrepared = false;
    /**
     * Handles of queued foreground work, cancelled by dispose.
     */
    private Set<Cancellable> cancellableWork = new HashSet<Cancellable>();
    /**
     * Base value sent to pick shaders as the cslt_pick_start uniform, converted to float.
     */
    private int pickStart = Integer.MIN_VALUE;
    /**
     * Value of the model_color uniform; only its alpha changes here, taken from alphaProvider each
     * time the shader command runs.
     */
    private Vector4d modelColor = new Vector4d(0, 0, 0, 1);
    /**
     * A null minimum or maximum means no constraint on that side; see getScale.
     */
    private Double minimumUnitSize;
    private Integer minimumPixelSize;
    private Double maximumScale;
    private Double maxScaleHint;
    private Double minScaleHint;
    /**
     * Bound of all POSITION ranges in model space with its centre converted to Z-up; computed on
     * first use inside the loadables worker and required by getScale.
     */
    private Sphere nativeBoundingSphere;
    private String uniqueIdentifer; // used to create unique caching key when multiple building models can reference the same texture

    /**
     * Package-private; data is resolved through URIs unless the protected dataResolver is
     * replaced.
     */
    GLTF() {
        dataResolver = new URIDataResolver();
    }

    /**
     * Sets the minimum pixel size for the model.
     */
    public void setMinimumPixelSize(Integer min) {
        this.minimumPixelSize = min;
    }

    /**
     * Returns the minimum pixel size value for the model. This may be null.
     */
    public Integer getMinimumPixelSize() {
        return minimumPixelSize;
    }

    /**
     * Sets the maximum scale for the model.
     */
    public void setMaximumScale(Double max) {
        this.maximumScale = max;
    }

    /**
     * Returns the maximum scale value of the model.
     */
    public Double getMaximumScale() {
        return maximumScale;
    }

    public boolean getIsPrepared() {
        // Set by the foreground drawable worker and cleared by dispose.
        return isPrepared;
    }

    public GLTFContent getContent() {
        return content;
    }

    void setContent(GLTFContent content) {
        this.content = content;
    }

    public GLTFUpAxis getUpAxis() {
        return upAxis;
    }

    public void setUpAxis(GLTFUpAxis upAxis) {
        // Passed to calculateModelMatrix for every node during the loadables pass.
        this.upAxis = upAxis;
    }

    public Matrix4d getBaseTransform() {
        return baseTransform;
    }

    public void setBaseTransform(Matrix4d baseTransform) {
        // Starting matrix for every root node's model matrix; the native bounding sphere ignores
        // it.
        this.baseTransform = baseTransform;
    }

    public GeodeticRectangle getBounds() {
        return bounds;
    }

    public void setBounds(GeodeticRectangle bounds) {
        // Assigned to every mesh created in handleMesh.
        this.bounds = bounds;
    }

    public long getVersion() {
        return version;
    }

    void setVersion(long version) {
        this.version = version;
    }

    /**
     * Prepares the model for rendering. To facilitate changes to a model post-preparation, call {@link #update()}.
     *
     * @return true if the model was prepared for rendering successfully, false if not
     */
    @Override
    public boolean prepareForRender() {
        // Delegates with clearBuffers true, so the staged CPU buffers are dropped after upload.
        return prepareForRender(true);
    }

    /**
     * Prepares the model for rendering. To facilitate changes to model data, call {@link #update()}.
     *
     * @param clearBuffers true to clear the data in CPU memory, false to retain it
     * @return true if the model was prepared for rendering successfully, false if not
     */
    public boolean prepareForRender(boolean clearBuffers) {
        // Each call queues whichever stages are not queued yet and returns false while a
        // background stage is still running. Example: the first call queues the loadables pass and
        // returns false; a later call finds loadablesPrepared true, queues buffer decoding and
        // returns false again; once decoding is done, the next call queues shaders, binding and
        // textures, and the drawable build is queued on a call where texturesLoaded is already
        // true.
        prepareLoadables(false);

        if (!loadablesPrepared) {
            return false;
        }

        prepareVertexAndIndexBuffers();

        if (!vertexAndIndexBuffersPrepared) {
            return false;
        }

        prepareShaders();
        bindVertexAndIndexBuffers(clearBuffers);
        prepareTextures();

        // Returns without queueing unless texturesLoaded is true, so drawables appear only after
        // every texture has been loaded, failed or skipped.
        buildDrawablesForScene(content.getDefaultScene(), false);

        // for now, dispose of the default scene download data and its possessed textures
        if (isPrepared) {
            // Once loadables is null, texture callbacks still arriving return at their loadables
            // == null check.
            dataResolver.dispose();
            content = null;
            loadables = null;
        }

        return isPrepared;
    }

    /**
     * Reprocesses the model to reflect changes to minimum pixel size and maximum scale, should these be set post-
     * preparation.
     */
    public void update() {
        // Re-runs the loadables pass in update mode, which empties the primitive map, clears node
        // model matrices and recomputes them with the current minimumUnitSize and instance
        // settings, then rebuilds drawables without the texture guard. Binding returns at its
        // buffersQueued guard after its first run, so the existing GPU buffers stay in place. The
        // rebuild reads content.getDefaultScene(), so content must still be set.
        prepareLoadables(true);
        bindVertexAndIndexBuffers(false);
        buildDrawablesForScene(content.getDefaultScene(), true);
    }

    /**
     * On the first call creates the Loadables and queues the background pass; later non-update
     * calls return at once because loadables is already non-null. In update mode only the
     * primitives map is emptied; programs, pick programs and textures keep their entries and are
     * replaced key by key.
     */
    private void prepareLoadables(final boolean isUpdate) {
        if (!isUpdate && loadables != null) {
            return;
        }

        if (!isUpdate) {
            loadables = new Loadables();
        } else {
            loadables.primitives.clear();
        }

        WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {
            @Override
            public void performWork() {
                if ( nativeBoundingSphere==null ) {
                    // ensure bounding sphere has been calculated to execute scaling
                    computeNativeBoundingSphere();
                }
                _prepareLoadables(isUpdate);
                // Set after the pass returns, including when it returned early because the model
                // was disposed.
                loadablesPrepared = true;
            }
        });
    }

    /**
     * Walks the default scene depth-first with an explicit stack: root nodes get their model
     * matrices first, then each popped node registers its primitives, programs, render states and
     * texture references and computes its children's matrices relative to itself before pushing
     * them. With instances, each node gets baseTransform × instanceTransform, followed by the RTC
     * translation when present; without instances a node uses baseTransform.
     */
    private void _prepareLoadables(boolean isUpdate) {
        Scene scene = content.getDefaultScene();
        List<Node> nodes = scene.getNodes();
        Stack<Node> nodeStack = new Stack<Node>();

        boolean hasInstances = instanceTransformations!=null && !instanceTransformations.isEmpty();
        // CESIUM_RTC supplies a center offset that is turned into a translation matrix only when
        // instance transforms exist. Example: center (10, 20, 30) gives a matrix translating by
        // (10, 20, 30), multiplied in after the instance transform.
        SimpleDictionaryExtension ext = (SimpleDictionaryExtension) getContent().getExtension("CESIUM_RTC");
        Matrix4d rtcTransform = null;
        if ( hasInstances==true && ext!=null ) {
            double[] center = (double[])ext.get("center");
            if ( center!=null ) {
                rtcTransform = new Matrix4d();
                rtcTransform.setTranslation(center[0],center[1],center[2]);
            }
        }

        // first, primitives that might be rendered should be pulled out of the scene
        if (nodes != null) {
            for (Node node : nodes) { // TODO: handle root sub-nodes
                // The same minimumUnitSize is pushed to every visited node, roots and children
                // alike.
                node.setMinimumUnitSize(minimumUnitSize);
                if (isUpdate) {
                    node.setModelMatrices(null); // clear model matrices on node
                }
                
                if ( hasInstances==true ) {
                    // calculateModelMatrix is called once per instance transform; handleMesh later
                    // reads the node's model matrix list and passes the whole list to the drawable
                    // unless it holds a single non-identity matrix and there are no instance
                    // uniforms.
                    for( Matrix4d instanceTransform : instanceTransformations ) {
                        Matrix4d baseTransformMatrix = new Matrix4d(baseTransform);
                        Matrix4d transform = baseTransformMatrix.mul(instanceTransform);
    
                        if ( rtcTransform!=null ) {
                            // probably should apply RTC transform at the highest node above root, but there should only be one node typically, and if we're instancing, there should be no nodes
                            transform.mul(rtcTransform);
                        }
                        // A null parent marks a root node; children pass their parent node
                        // instead.
                        node.calculateModelMatrix(null, transform, upAxis);
                    }
                } else if ( rtcTransform!=null ) {
                    Matrix4d baseTransformMatrix = new Matrix4d(baseTransform);
                    Matrix4d transform = baseTransformMatrix.mul(rtcTransform);
                    node.calculateModelMatrix(null, transform, upAxis);
                } else {
                    node.calculateModelMatrix(null, baseTransform, upAxis);
                }
                nodeStack.push(node);
            }
        }

        // Checked after the root pass so a model disposed meanwhile skips the heavier traversal.
        if (disposed) {
            return;
        }

        while (!nodeStack.isEmpty()) {
            Node node = nodeStack.pop();

            List<net.dorroria.map3d.models.gltf.content.Mesh> meshes = node.getMeshes();
            if (meshes != null) {
                for (net.dorroria.map3d.models.gltf.content.Mesh mesh : meshes) {
                    List<net.dorroria.map3d.models.gltf.content.Mesh.Primitive> primitives = mesh.getPrimitives();
                    if (primitives != null) {
                        int count = 0;
                        for (net.dorroria.map3d.models.gltf.content.Mesh.Primitive primitive : primitives) {
                            if (disposed) {
                                return;
                            }

                            // The index is the position within the mesh's primitive list, so the
                            // same mesh reached from two nodes yields the same keys and the later
                            // visit replaces the earlier entry.
                            loadables.primitives.put(mesh.getId() + "|" + count, primitive); // adds or replaces primitives

                            //  prepare the materials for any associated textures; this can't occur until the materials are needed
                            Material material = primitive.getMaterial();
                            if (material != null) {
                                Technique technique = material.getTechnique();
                                if (technique != null) {
                                    // Built for every primitive whose material has a technique,
                                    // before the program is checked, so render states exist even
                                    // where no shader gets compiled.
                                    prepareTechniqueRenderStates(technique);
                                    Program program = technique.getProgram();
                                    if (program != null) {
                                        // Stores the owning technique on the program before the
                                        // program is queued for compilation.
                                        program.setTechnique(technique);
                                        // Same key format as getConfiguredShader; without this
                                        // match a drawable would get no shader.
                                        String key = mesh.getId() + "|" + count + "|" + program.getId();
                                        loadables.programs.put(key, program); // adds or replaces programs

                                        for (String attr : program.getAttributes()) {
                                            // the first attribute with a BATCHID semantic gets a picking program
                                            Technique.Parameter param = technique.getAttribute(attr);
                                            // Accepts both BATCHID and _BATCHID; the break keeps
                                            // only the first matching attribute, so each program
                                            // gets at most one pick variant.
                                            if (param != null && ("BATCHID".equals(param.getSemantic()) || "_BATCHID".equals(param.getSemantic()))) {
                                                PickProgram pickProgram = new PickProgram();
                                                pickProgram.program = program;
                                                pickProgram.batchAttribute = attr;
                                                loadables.pickPrograms.put(key, pickProgram);
                                                break;
                                            }
                                        }
                                    }

                                    Map<String, Technique.Parameter> uniforms = technique.getUniforms();
                                    if (uniforms != null) {
                                        for (Technique.Parameter param : uniforms.values()) {
                                            // Only sampler uniforms pull textures in; the
                                            // material's own value under the parameter id wins
                                            // over the technique default, the same order
                                            // setUniformForParameter uses.
                                            if (param.getType() == GL20.GL_SAMPLER_2D) {
                                                Object paramValue = null;
                                                if (material.getValues() != null) {
                                                    paramValue = material.getValues().get(param.getId());
                                                }
                                                if (paramValue == null) {
                                                    paramValue = param.getValue();
                                                }

                                                if (paramValue != null) {
                                                    net.dorroria.map3d.models.gltf.content.Texture tex = content.getTexture(paramValue.toString());
                                                    if (tex != null && !loadables.textures.containsKey(tex.getId())) { // only add if not already added
                                                        // cache the image - once the display is built, this GLTF file is no longer necessary and can be discarded
                                                        try {
                                                            // If caching throws, the texture is not recorded and
                                                            // is not loaded later unless another material
                                                            // referencing it caches successfully on a later
                                                            // visit, since the containsKey check still fails.
                                                            cacheImage(tex.getSource());
                                                            loadables.textures.put(tex.getId(), tex); // add texture if not already added
                                                        }
                                                        catch (IOException e) {
                                                            LOG.error("Unable to retrieve texture. " + tex, e);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Counts every primitive, including those without material or program,
                            // so indices match the count kept in handleMesh.
                            count++;
                        }
                    }
                }
            }

            // push subnodes
            List<Node> childNodes = node.getChildren();
            // Children get the same base, instance and RTC composition as roots, but with their
            // parent node passed in.
            if (childNodes != null) {
                for (Node childNode : childNodes) {
                    childNode.setMinimumUnitSize(minimumUnitSize);
                    if (isUpdate) {
                        childNode.setModelMatrices(null); // clear model matrices on node
                    }
                    
                    if ( hasInstances==true ) {
                        for( Matrix4d instanceTransform : instanceTransformations ) {
                            Matrix4d baseTransformMatrix = new Matrix4d(baseTransform);
                            Matrix4d transform = baseTransformMatrix.mul(instanceTransform);
        
                            if ( rtcTransform!=null ) {
                                // probably should apply RTC transform at the highest node above root, but there should only be one node typically, and if we're instancing, there should be no nodes
                                transform.mul(rtcTransform);
                            }
                            childNode.calculateModelMatrix(node, transform, upAxis);
                        }
                    } else if ( rtcTransform!=null ) {
                        Matrix4d baseTransformMatrix = new Matrix4d(baseTransform);
                        Matrix4d transform = baseTransformMatrix.mul(rtcTransform);
                        childNode.calculateModelMatrix(node, transform, upAxis);
                    } else {
                        childNode.calculateModelMatrix(node, baseTransform, upAxis);
                    }
                    nodeStack.push(childNode);
                }
            }
        }
    }

    /**
     * Returns a size multiplier for the model at worldPosition. With neither minimum set it is 1;
     * with only minimumUnitSize it is minimumUnitSize divided by the native diameter, capped by
     * maximumScale; otherwise the on-screen diameter is compared with minimumPixelSize. Example:
     * minimumUnitSize 10 and radius 2 give 10 / 4 = 2.5, which a maximumScale of 2 reduces to 2.
     * nativeBoundingSphere must already be computed.
     */
    public double getScale(Vector3d worldPosition) {
        if( minimumPixelSize==null && minimumUnitSize==null ) {
            return 1;
        } else if ( minimumPixelSize==null ) {
            // cap the scale at the maximum scale, if one is set
            double unitOnlyScale = minimumUnitSize / (nativeBoundingSphere.getRadius() * 2);
            return maximumScale != null ? Math.min(unitOnlyScale, maximumScale) : unitOnlyScale;
        }

        // The viewport's larger side serves as a ceiling for the projected diameter.
        int maxPixelSize = Math.max(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

        // get a scratch position
        Vector3d scratchPosition = Vector3d.getPooledInstance().set(worldPosition);

        // translate the position per the RTC extension
        boolean hasInstances = instanceTransformations!=null && !instanceTransformations.isEmpty();
        SimpleDictionaryExtension ext = (SimpleDictionaryExtension) getContent().getExtension("CESIUM_RTC");
        if ( hasInstances==true && ext!=null ) {
            double[] center = (double[])ext.get("center");
            if ( center!=null ) {
                scratchPosition.add(center[0],center[1],center[2]);
            }
        }
        
        double radius = nativeBoundingSphere.getRadius(); // meters in native units
        double metersPerPixel = this.scaleInPixels(scratchPosition, radius); // meters per pixel
        double pixelsPerMeter = 1/metersPerPixel; // pixels per meter, assuming symmetric scaling
        double diameterInPixels = Math.min(pixelsPerMeter * (2 * radius), maxPixelSize); // largest scale diameter in pixels; cap this at the size of the viewport

        // compute the scale based on min dimension
        double unitScale = minimumUnitSize == null ? 1 : minimumUnitSize / (nativeBoundingSphere.getRadius() * 2);
        // Example: the camera reports 0.5 m per pixel for a radius-2 sphere, so pixelsPerMeter is
        // 2 and the 4 m diameter spans 8 pixels; with minimumPixelSize 20, pixelScale becomes 20 /
        // 8 = 2.5. A diameter already at or above the minimum keeps pixelScale at 1.
        double pixelScale = 1;
        if ( diameterInPixels < minimumPixelSize ) {
            pixelScale = minimumPixelSize / diameterInPixels;
        }

        // cap the scale at the maximum scale, if one is set
        if( minimumUnitSize == null ) {
            // Without minimumUnitSize only the pixel rule applies; otherwise the larger of
            // unitScale and pixelScale is taken, e.g. 1.2 versus 2.5 gives 2.5, before the
            // maximumScale cap.
            return maximumScale != null ? Math.min(maximumScale, pixelScale) : pixelScale;
        }

        // best of units or pixels scaling
        double largerMinimum = Math.max(unitScale, pixelScale);

        // cap the scale at the maximum scale, if one is set
        return maximumScale != null ? Math.min(maximumScale, largerMinimum) : largerMinimum;
    }
    
    /**
     * Asks the scene's current camera for the pixel size of a sphere of the given radius centred
     * at position; getScale treats the result as metres per pixel.
     */
    public double scaleInPixels(Vector3d position, double radius) {
        Sphere scratchSphere = new Sphere(position,radius);
        
        Camera cam = Context.getInstance().getSceneController().getSceneState().getCamera();
        return cam.getPixelSize(scratchSphere);
    }
    
    /**
     * Same camera query for an existing sphere.
     */
    public double scaleInPixels(Sphere boundingSphere) {
        Camera cam = Context.getInstance().getSceneController().getSceneState().getCamera();
        return cam.getPixelSize(boundingSphere);
    }
    
   /**
    * Computes a model-space bound from the min and max values declared on each POSITION accessor,
    * without reading vertex data. Each node's transformToRoot is its parent's transformToRoot
    * times its own local transform, and the two corner points of each primitive are transformed
    * and merged into one axis-aligned box. The sphere is built from that box's two corners and its
    * centre is then converted from Y-up to Z-up.
    */
   public void computeNativeBoundingSphere() {
        Scene scene = content.getDefaultScene();
        List<Node> nodes = scene.getNodes();
        Stack<Node> nodeStack = new Stack<Node>();
        
        // Start inverted so the first primitive's corners replace them; if no primitive has a
        // POSITION accessor the sphere is built from these extreme values.
        Vector3d modelMin = new Vector3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        Vector3d modelMax = new Vector3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        // pull out primitives
        if (nodes != null) {
            for(Node node : nodes) {
                // Roots start from their own local transform, independent of baseTransform and
                // instance transforms, so the sphere reflects the model's native size.
                node.setTransformToRoot(node.getLocalTransform());
            
                nodeStack.push(node);

                while (!nodeStack.isEmpty()) {
                    Node n = nodeStack.pop();
                    Matrix4d transformToRoot = n.getTransformToRoot();
                    List<net.dorroria.map3d.models.gltf.content.Mesh> meshes = n.getMeshes();
                    if ( meshes!=null ) {

                        for(net.dorroria.map3d.models.gltf.content.Mesh m :meshes) {
                            List<net.dorroria.map3d.models.gltf.content.Mesh.Primitive> primitives = m.getPrimitives();
                            if (primitives!=null ) {
                                for( net.dorroria.map3d.models.gltf.content.Mesh.Primitive p :primitives) {
                                    Accessor pos = (Accessor)p.getAttributes().get("POSITION");
                                    if ( pos!=null ) {
                                        Vector3d primitiveMin = new Vector3d(pos.getMin());
                                        Vector3d primitiveMax = new Vector3d(pos.getMax());
                                        // Only the accessor's min and max corners are transformed,
                                        // so each primitive costs two point transforms regardless
                                        // of vertex count.
                                        primitiveMin = Matrix4d.multiplyByPoint(transformToRoot, primitiveMin);
                                        primitiveMax = Matrix4d.multiplyByPoint(transformToRoot, primitiveMax);

                                        modelMax = Vector3d.maximumByComponent(primitiveMax, modelMax);
                                        modelMin = Vector3d.minimumByComponent(primitiveMin, modelMin);
                                    }
                                }
                            }
                        }
                    }

                    List<Node> children = n.getChildren();
                    if (children != null) {
                        for (Node child : children) {  // todo: handle root sub-nodes
                            // The child's transform is first set to its local matrix and then
                            // replaced by parent-to-root × local, giving root R, child C,
                            // grandchild G the chain R·C·G.
                            child.setTransformToRoot(child.getLocalTransform());
                            child.setTransformToRoot(Matrix4d.multiplyTransformation(transformToRoot, child.getTransformToRoot()));
                            nodeStack.push(child);
                        }
                    }
                }
            }
        }
        List<Vector3d> points = new ArrayList<Vector3d>();
        points.add(modelMax);
        points.add(modelMin);
        nativeBoundingSphere = Sphere.createSphereFromPoints(points);

        nativeBoundingSphere.transformCenter(Transforms.getYUpToZUp());
    }
    
    public Sphere getNativeBoundingSphere() {
        return this.nativeBoundingSphere;
    }

    /**
     * Asks the resolver to cache an image's data while the glTF source is still available; images
     * without a URI, or whose URI contains "cslt_", are not cached here and are requested later
     * through getImageData.
     */
    private void cacheImage(Image source) throws IOException {
        if (source != null) {
            String uri = source.getUri();
            if (uri != null && !uri.contains("cslt_")) { // todo - should only check for embedded uris since URI resources are not typically on the GLTF
                dataResolver.cacheImagedata(source);
            }
        }
    }

    /**
     * Translates a technique's states block into a fresh RenderState stored under the technique
     * id, replacing any earlier one for that id. Enable codes switch features on, and each
     * functions entry is applied only when its array has the expected length, e.g. blendColor
     * needs four values and depthRange two; any other length leaves the RenderState default.
     */
    private void prepareTechniqueRenderStates(Technique technique) {
        RenderState renderState = new RenderState();

        Technique.States states = technique.getStates();
        if (states != null) {
            int[] enableArray = states.getEnable();
            if (enableArray != null) {
                for (int enable : enableArray) {
                    switch (enable) {
                        // Enabling culling sets the face to front-and-back here; a cullFace
                        // function entry further down overrides it.
                        case 2884: // CULL_FACE
                            renderState.getCullState().setCullFace(GL20.GL_FRONT_AND_BACK);
                            break;
                        case 2929: // DEPTH_TEST
                            renderState.getDepthTest().setEnabled(true);
                            break;
                        case 3042: // BLEND
                            renderState.getBlendState().setEnabled(true);
                            break;
                        case 3089: // SCISSOR_TEST
                            renderState.getScissorTest().setEnabled(true);
                            break;
                        case 32823: // POLYGON_OFFSET_FILL
                            renderState.getPolygonOffset().setEnabled(true);
                            break;
                        default:
                            // Unknown enable codes are logged and otherwise ignored.
                            LOG.warn("Unhandled enable state: " + enable);
                    }
                }
            }

            Technique.Functions functions = states.getFunctions();
            if (functions != null) {
                double[] d = functions.getBlendColor();
                if (d != null && d.length == 4) {
                    Color color = renderState.getBlendState().getBlendColor();
                    color.r = (float) d[0];
                    color.g = (float) d[1];
                    color.b = (float) d[2];
                    color.a = (float) d[3];
                }
                int[] i = functions.getBlendEquationSeparate();
                if (i != null && i.length == 2) {
                    renderState.getBlendState().setEquationRgb(i[0]);
                    renderState.getBlendState().setEquationAlpha(i[1]);
                }
                i = functions.getBlendFuncSeparate();
                if (i != null && i.length == 4) {
                    renderState.getBlendState().setFuncSourceRgb(i[0]);
                    renderState.getBlendState().setFuncDestRgb(i[1]);
                    renderState.getBlendState().setFuncSourceAlpha(i[2]);
                    renderState.getBlendState().setFuncDestAlpha(i[3]);
                }
                boolean[] b = functions.getColorMask();
                if (b != null && b.length == 4) {
                    renderState.getColorMask()[0] = b[0]; // r
                    renderState.getColorMask()[1] = b[1]; // g
                    renderState.getColorMask()[2] = b[2]; // b
                    renderState.getColorMask()[3] = b[3]; // a
                }
                i = functions.getCullFace();
                if (i != null && i.length == 1) {
                    renderState.getCullState().setCullFace(i[0]);
                }
                i = functions.getDepthFunc();
                if (i != null && i.length == 1) {
                    renderState.getDepthTest().setDepthFunc(i[0]);
                }
                b = functions.getDepthMask();
                if (b != null && b.length == 1) {
                    renderState.setDepthMask(b[0]);
                }
                d = functions.getDepthRange();
                if (d != null && d.length == 2) {
                    renderState.getDepthTest().setNear((float) d[0]);
                    renderState.getDepthTest().setFar((float) d[1]);
                }
                i = functions.getFrontFace();
                if (i != null && i.length == 1) {
                    renderState.setFrontFace(i[0]);
                }
                d = functions.getLineWidth();
                if (d != null && d.length == 1) {
                    renderState.setLineWidth((float) d[0]);
                }
                d = functions.getPolygonOffset();
                if (d != null && d.length == 2) {
                    renderState.getPolygonOffset().setFactor((float) d[0]);
                    renderState.getPolygonOffset().setUnits((float) d[1]);
                }
                d = functions.getScissor();
                if (d != null && d.length == 4) {
                    // Scissor values arrive as doubles and are truncated to ints.
                    renderState.getScissorTest().setX((int) d[0]);
                    renderState.getScissorTest().setY((int) d[1]);
                    renderState.getScissorTest().setWidth((int) d[2]);
                    renderState.getScissorTest().setHeight((int) d[3]);
                }
            }
        }

        renderStates.put(technique.getId(), renderState);
    }

    /**
     * Queues compilation on the foreground queue only once; the returned handle goes into
     * cancellableWork so dispose can cancel it.
     */
    private void prepareShaders() {
        if (shadersQueued) {
            return;
        }

        cancellableWork.add(WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new SequentialWorker() {
            @Override
            public void performWork() {
                _prepareShaders();
            }

            @Override
            public String getGroup() {
                return "GLTF";
            }
        }));

        shadersQueued = true;
    }

    /**
     * Compiles one ShaderProgram per entry in loadables.programs and one pick variant per entry in
     * loadables.pickPrograms, passing the batch attribute name only for pick variants. The CityGML
     * flag and the instancing flag, true for instance transforms or a uniform batch id, are passed
     * to every compile. A program whose compile throws IOException is logged and left out of the
     * maps, so its primitives later get a null shader.
     */
    private void _prepareShaders() {
        
        final boolean isCityGML;
        boolean hasInstances = (instanceTransformations!=null && !instanceTransformations.isEmpty()) || hasUniformBatchId;
        if ( content.getExtensionsUsed()!=null && ( content.getExtensionsUsed().contains(CITYGML_FLAG) || content.getExtensionsUsed().contains(INDOORGML_FLAG)) ) {
            isCityGML = true;
        } else {
            isCityGML = false;
        }

        // A single primitive with BLEND alpha mode switches every technique render state of the
        // model to alpha blending, not only its own.
        for (final net.dorroria.map3d.models.gltf.content.Mesh.Primitive primitive : loadables.primitives.values()) {
            if ( primitive.getMaterial()!=null ) {
                Material material = primitive.getMaterial();
                if (Material.ALPHAMODE.BLEND.equals(material.getAlphaMode())) {
                    setAlphaBlending();
                }
            }
        }

        for (Map.Entry<String, Program> e : loadables.programs.entrySet()) {
            try {
                final Program p = e.getValue();
                final ShaderProgram sp = ShaderCompiler.compileShaderProgram(p, dataResolver, this, null, isCityGML, hasInstances);
                
                // model_color takes its alpha from alphaProvider when one is set, and any alpha
                // below 1 switches all render states to alpha blending; that switch stays in place
                // when alpha later returns to 1.
                sp.addShaderCommand(new ShaderCommand() {
                    @Override
                    public void execute(ShaderProgram shader, SceneState sceneState) {
                        if (sp.hasUniform("model_color")) {
                            if (alphaProvider != null) {
                                modelColor.w = alphaProvider.getAlpha();
                            }

                            if (modelColor.w < 1) {
                                setAlphaBlending();
                            }
                            sp.setUniform("model_color", modelColor);
                        }
                    }
                });

                // u_height, u_useVertexRGBA and u_test_color are set to fixed values, each only
                // when the compiled shader declares it.
                sp.addShaderCommand(new ShaderCommand() {
                    @Override
                    public void execute(ShaderProgram shader, SceneState sceneState) {
                        if (sp.hasUniform("u_height")) {
                            sp.setUniform("u_height", 0.0);
                        }
                    }
                });

                sp.addShaderCommand(new ShaderCommand() {
                    @Override
                    public void execute(ShaderProgram shader,SceneState sceneState) {
                        if ( sp.hasUniform("u_useVertexRGBA") ) {
                            sp.setUniform("u_useVertexRGBA", true);
                        }
                    }
                });

                sp.addShaderCommand(new ShaderCommand() {
                    @Override
                    public void execute(ShaderProgram shader,SceneState sceneState) {
                        if ( sp.hasUniform("u_test_color") ) {
                            sp.setUniform("u_test_color", new Vector4d(1,0,1,1));
                        }
                    }
                });

                // Stored under the loadables key so getConfiguredShader finds it for the same
                // mesh, primitive index and program.
                shaderPrograms.put(e.getKey(), sp);
            }
            catch (IOException ex) {
                LOG.error(ex.getMessage(), ex);
            }
        }

        for (Map.Entry<String, PickProgram> e : loadables.pickPrograms.entrySet()) {
            try {
                PickProgram p = e.getValue();
                ShaderProgram sp = ShaderCompiler.compileShaderProgram(p.program, dataResolver, this, p.batchAttribute, isCityGML, hasInstances);
                pickShaderPrograms.put(e.getKey(), sp);
            }
            catch (IOException ex) {
                LOG.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Applies to every render state gathered so far; states created later keep their own blend
     * settings.
     */
    private void setAlphaBlending() {
        for (RenderState state : renderStates.values()) {
            state.getBlendState().setToAlphaBlend();
        }
    }

    /**
     * Queues decoding on the background queue only once. vertexAndIndexBuffersPrepared is set
     * after decoding even when an IOException stopped it partway, so prepareForRender continues
     * with whatever buffers were produced; if the model was disposed before the worker ran, the
     * flag stays false.
     */
    private void prepareVertexAndIndexBuffers() {
        if (preparingVertexAndIndexBuffers) {
            return;
        }

        preparingVertexAndIndexBuffers = true;

        WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {
            @Override
            public void performWork() {
                if (disposed) {
                    return;
                }

                try {
                    _prepareVertexAndIndexBuffers();
                }
                catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                }

                vertexAndIndexBuffersPrepared = true;
            }
        });
    }

    /**
     * Decodes index and vertex data for every collected primitive; with loadables null nothing
     * happens.
     */
    private void _prepareVertexAndIndexBuffers() throws IOException {
        if (loadables != null) {
            for (Map.Entry<String, net.dorroria.map3d.models.gltf.content.Mesh.Primitive> e : loadables.primitives.entrySet()) {
                if (disposed) {
                    return;
                }

                net.dorroria.map3d.models.gltf.content.Mesh.Primitive primitive = e.getValue();
                prepareIndexBuffers(primitive);
                prepareVertexBuffers(primitive, e.getKey());
            }
        }
    }

    /**
     * Reads accessor.getCount() indices from the accessor's buffer view, converting each from its
     * component type to a short, into a direct buffer stored under the accessor id. When a byte
     * stride is declared, that many bytes are skipped between reads but not after the last one.
     */
    private void prepareIndexBuffers(net.dorroria.map3d.models.gltf.content.Mesh.Primitive primitive) throws IOException {
        Accessor accessor = primitive.getIndices();
        if (accessor != null) {
            int numIndices = accessor.getCount();
            ShortBuffer buffer = BufferUtils.newShortBuffer(numIndices);

            BinaryData data = dataResolver.getBufferViewData(accessor.getBufferView());
            BinaryDataReader reader = BinaryDataReader.create(data, BinaryDataReader.Endian.LITTLE);

            if (accessor.getByteOffset() != 0) {
                reader.skip(accessor.getByteOffset());
            }
            for (int i = 0; i < accessor.getCount(); i++) {
                buffer.put(reader.readShort(accessor.getComponentType()));
                if (i != accessor.getCount() - 1 && accessor.getByteStride() != 0) {
                    reader.skip(accessor.getByteStride());
                }
            }

            // reverse the windings ONLY for 2.0 models
            if (version > 1) {
                // Reversing the whole list flips every triangle's winding: indices 0,1,2,3,4,5
                // become 5,4,3,2,1,0, so triangle (0,1,2) is drawn as (2,1,0) and the triangle
                // order is reversed as well.
                ShortBuffer reverseBuffer = BufferUtils.newShortBuffer(numIndices);

                for (int i = buffer.limit()-1; i > -1; i--) {
                    reverseBuffer.put(buffer.get(i));
                }
                reverseBuffer.flip();

                preparedIndexBuffers.put(accessor.getId(), reverseBuffer);
            }
            else {
                // flip sets the limit to the number of indices written and rewinds to zero, ready
                // for upload.
                buffer.flip();

                preparedIndexBuffers.put(accessor.getId(), buffer);
            }
        }
    }

    /**
     * Builds one interleaved float buffer per primitive. With a technique, the layout follows the
     * program's attribute order, keeping only attributes whose technique parameter exists and
     * whose semantic the primitive supplies; without one, the primitive's attribute map is used in
     * its iteration order with the map keys as attribute names. Primitives lacking attributes, a
     * material, technique attributes, a program or program attributes get no buffer.
     */
    private void prepareVertexBuffers(net.dorroria.map3d.models.gltf.content.Mesh.Primitive primitive, String key) throws IOException {
        Map<String, Accessor> primitiveAttributes = primitive.getAttributes();
        if (primitiveAttributes != null && !primitiveAttributes.isEmpty()) {
            Material material = primitive.getMaterial();
            if (material == null) {
                return;
            }
            Technique technique = material.getTechnique();

            VertexAttribute[] vertexAttributes = null;
            Accessor[] vertexAccessors = null;
            PreparedVertices pv = null;
            int numVertices = 0;

            if (technique != null) {
                if (technique.getAttributes() == null) {
                    return;
                }

                Program program = technique.getProgram();
                if (program == null) {
                    return;
                }

                List<String> shaderAttributes = program.getAttributes();
                if (shaderAttributes == null || shaderAttributes.isEmpty()) {
                    return;
                }

                if (shaderAttributes != null) {
                    // First pass filters the attribute list so the arrays sized below match
                    // exactly the attributes that will be filled.
                    List<String> _shaderAttributes = new LinkedList<String>();
                    for (String shaderAttribute : shaderAttributes) {
                        Technique.Parameter parameter = technique.getAttributes().get(shaderAttribute);
                        if (parameter == null) {
                            continue;
                        }

                        Accessor accessor = primitiveAttributes.get(parameter.getSemantic());
                        if (accessor != null) {
                            _shaderAttributes.add(shaderAttribute);
                        }
                    }

                    shaderAttributes = _shaderAttributes;
                    numVertices = 0;

                    vertexAttributes = new VertexAttribute[shaderAttributes == null ? 0 : shaderAttributes.size()];
                    vertexAccessors = new Accessor[shaderAttributes == null ? 0 : shaderAttributes.size()];

                    int count = 0;
                    for (String shaderAttribute : shaderAttributes) {
                        Technique.Parameter parameter = technique.getAttributes().get(shaderAttribute);

                        Accessor accessor = primitiveAttributes.get(parameter.getSemantic());
                        if (accessor == null) {
                            LOG.error("Parameter " + parameter.getId() + " with semantic " + parameter.getSemantic() + " not found in primitive.");
                        }
                        else {
                            vertexAccessors[count] = accessor;

                            // The vertex count comes from the first kept attribute; shorter
                            // accessors are padded with zeros below and longer ones are read only
                            // up to this count.
                            if (numVertices == 0) {
                                numVertices = accessor.getCount();
                            }

                            // Usage is chosen from substrings of the shader attribute name,
                            // parameter id or semantic, tested in the order pos, normal, tex:
                            // a_normal becomes Normal, a_texcoord0 TextureCoordinates, and a name
                            // containing none of them stays Generic.
                            int usage = VertexAttributes.Usage.Generic;
                            if (shaderAttribute.toLowerCase().contains("pos")
                                    || parameter.getId().toLowerCase().contains("pos")
                                    || parameter.getSemantic().toLowerCase().contains("pos")) {
                                usage = VertexAttributes.Usage.Position;
                            }
                            else if (shaderAttribute.toLowerCase().contains("normal")
                                    || parameter.getId().toLowerCase().contains("normal")
                                    || parameter.getSemantic().toLowerCase().contains("normal")) {
                                usage = VertexAttributes.Usage.Normal;
                            }
                            else if (shaderAttribute.toLowerCase().contains("tex")
                                    || parameter.getId().toLowerCase().contains("tex")
                                    || parameter.getSemantic().toLowerCase().contains("tex")) {
                                usage = VertexAttributes.Usage.TextureCoordinates;
                            }

                            int numComponents = numComponentsForType(accessor.getType());
                            // An unsupported accessor type abandons the whole primitive, leaving
                            // no prepared buffer for it.
                            if (numComponents < 0) {
                                LOG.error("Unsupported type on accessor " + accessor.getId() + ": " + accessor.getType());
                                return;
                            }

                            vertexAttributes[count] = new VertexAttribute(usage, numComponents, shaderAttribute);
                            count++;
                        }
                    }

                    pv = new PreparedVertices(numVertices, vertexAttributes);
                }
            }
            else {
                // this primitive has no technique, so apply attributes in map order, picking the usage from the attribute name

                int count = 0;

                vertexAttributes = new VertexAttribute[primitiveAttributes.size()];
                vertexAccessors = new Accessor[primitiveAttributes.size()];

                // Map keys serve as attribute names, so a POSITION key is tagged Position and
                // TEXCOORD_0 TextureCoordinates.
                for (Map.Entry<String, Accessor> entry : primitiveAttributes.entrySet()) {
                    String shaderAttribute = entry.getKey();
                    Accessor accessor = entry.getValue();

                    vertexAccessors[count] = accessor;

                    if (numVertices == 0) {
                        numVertices = accessor.getCount();
                    }

                    int usage = VertexAttributes.Usage.Generic;
                    if (shaderAttribute.toLowerCase().contains("pos")) {
                        usage = VertexAttributes.Usage.Position;
                    }
                    else if (shaderAttribute.toLowerCase().contains("normal")) {
                        usage = VertexAttributes.Usage.Normal;
                    }
                    else if (shaderAttribute.toLowerCase().contains("tex")) {
                        usage = VertexAttributes.Usage.TextureCoordinates;
                    }

                    int numComponents = numComponentsForType(accessor.getType());
                    if (numComponents < 0) {
                        LOG.error("Unsupported type on accessor " + accessor.getId() + ": " + accessor.getType());
                        return;
                    }

                    vertexAttributes[count] = new VertexAttribute(usage, numComponents, shaderAttribute);
                    count++;
                }

                pv = new PreparedVertices(numVertices, vertexAttributes);
            }

            // pull out the data
            int[] numComponents = new int[vertexAttributes.length];
            int[] bytesPerComponent = new int[vertexAttributes.length];
            int[] strideOffset = new int[vertexAttributes.length];
            BinaryDataReader[] readers = new BinaryDataReader[vertexAttributes.length];

            // One reader per buffer view is opened and cached so accessors sharing a view reuse
            // it; each accessor then gets its own sub-view reader starting at its byte offset.
            Map<String, BinaryDataReader> readerMap = new HashMap<String, BinaryDataReader>();
            try {
                for (int i = 0; i < vertexAttributes.length; i++) {
                    Accessor accessor = vertexAccessors[i];
                    BufferView bufView = accessor.getBufferView();

                    BinaryDataReader reader = readerMap.get(bufView.getId());
                    if (reader == null) {
                        reader = BinaryDataReader.create(dataResolver.getBufferViewData(bufView), BinaryDataReader.Endian.LITTLE);
                        readerMap.put(bufView.getId(), reader);
                    }

                    numComponents[i] = numComponentsForType(accessor.getType());
                    bytesPerComponent[i] = bytesForComponentType(accessor.getComponentType());
                    // strideOffset is the gap between elements. Example: a float VEC3 takes 3 × 4
                    // = 12 bytes; with byteStride 20 the gap is 8 bytes, and with byteStride 0
                    // (tightly packed) it is 0.
                    strideOffset[i] = (accessor.getByteStride() == 0) ? 0 : accessor.getByteStride() - (bytesPerComponent[i] * numComponents[i]);

                    // The sub-view spans count elements plus count − 1 gaps, e.g. 100 VEC3 floats
                    // with an 8-byte gap need 100 × 12 + 99 × 8 = 1992 bytes, so no trailing gap
                    // after the last element is required.
                    BinaryData view = reader.createDataView(accessor.getByteOffset(), accessor.getCount() * (numComponents[i] * bytesPerComponent[i]) + (accessor.getCount() - 1) * strideOffset[i]);
                    readers[i] = BinaryDataReader.create(view, BinaryDataReader.Endian.LITTLE);
                }

                FloatBuffer buffer = pv.buffer;
                buffer.clear();
                // Interleaves by vertex: for each vertex every attribute's components are written
                // in layout order, e.g. position x, y, z then texcoord u, v.
                for (int vertex = 0; vertex < numVertices; vertex++) {
                    for (int i = 0; i < vertexAttributes.length; i++) {
                        // Accessors with fewer elements than numVertices contribute zeros for the
                        // missing vertices.
                        if (vertex >= vertexAccessors[i].getCount()) {
                            for (int c = 0; c < numComponents[i]; c++) {
                                buffer.put(0f);
                            }
                        }
                        else {
                            BinaryDataReader reader = readers[i];
                            for (int c = 0; c < numComponents[i]; c++) {
                                buffer.put(reader.readFloat(vertexAccessors[i].getComponentType()));
                            }

                            if (vertex < numVertices - 1 && strideOffset[i] != 0) {
                                reader.skip(strideOffset[i]);
                            }
                        }
                    }
                }

                // Leaves the buffer readable from zero up to the number of floats written, which
                // bindVertexBuffers copies.
                buffer.flip();
            }
            finally {
                // Sub-view readers and the cached per-view readers are closed even when reading
                // throws.
                for (BinaryDataReader reader : readers) {
                    if (reader != null) {
                        reader.close();
                    }
                }
                for (BinaryDataReader reader : readerMap.values()) {
                    reader.close();
                }
            }

            // Only reached when every attribute was set up; the earlier returns store nothing
            // under this key.
            preparedVertexBuffers.put(key, pv);
        }
    }

    /**
     * Queues GPU upload once on the foreground queue; later calls, including the one made by
     * update, return at the buffersQueued guard until dispose resets it.
     */
    private void bindVertexAndIndexBuffers(final boolean clearBuffers) {
        if (buffersQueued) {
            return;
        }

        cancellableWork.add(WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new SequentialWorker() {
            @Override
            public void performWork() {
                try {
                    _bindVertexAndIndexBuffers(clearBuffers);
                }
                catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                }
            }

            @Override
            public String getGroup() {
                return "GLTF";
            }
        }));

        buffersQueued = true;
    }

    /**
     * Uploads every collected primitive's indices and vertices. With clearBuffers true the CPU
     * copies are dropped afterwards, so a second upload would find nothing to copy.
     */
    private void _bindVertexAndIndexBuffers(boolean clearBuffers) throws IOException {
        for (Map.Entry<String, net.dorroria.map3d.models.gltf.content.Mesh.Primitive> e : loadables.primitives.entrySet()) {
            net.dorroria.map3d.models.gltf.content.Mesh.Primitive primitive = e.getValue();
            bindIndexBuffers(primitive);
            bindVertexBuffers(primitive, e.getKey());
        }

        if (clearBuffers) {
            preparedIndexBuffers.clear();
            preparedVertexBuffers.clear();
        }
    }

    /**
     * Creates a static index buffer sized by the accessor count and fills it from the buffer that
     * prepareIndexBuffers staged under the same accessor id.
     */
    private void bindIndexBuffers(net.dorroria.map3d.models.gltf.content.Mesh.Primitive primitive) throws IOException {
        Accessor accessor = primitive.getIndices();
        if (accessor != null) {
            ShortBuffer buffer = preparedIndexBuffers.get(accessor.getId());

            int numIndices = accessor.getCount();
            IndexData iBuffer = new IndexBufferObject(true, numIndices);
            iBuffer.setIndices(buffer);

            indexBuffers.put(accessor.getId(), iBuffer);
        }
    }

    /**
     * Primitives without staged vertices get no vertex buffer; otherwise a static
     * VertexBufferObject with the staged attribute layout is filled by copying the staged floats
     * into the buffer it owns.
     */
    private void bindVertexBuffers(net.dorroria.map3d.models.gltf.content.Mesh.Primitive primitive, String key) throws IOException {
        PreparedVertices pv = preparedVertexBuffers.get(key);

        if (pv != null) {
            VertexBufferObject vBuffer = new VertexBufferObject(true, pv.numVertices, pv.vertexAttributes);
            FloatBuffer buf = vBuffer.getBuffer(); // TODO: use GL30 and MappedByteBuffer for this so that memory mapping can be utilized
            buf.clear();
            buf.put(pv.buffer);
            buf.flip();

            vertexBuffers.put(key, vBuffer);
        }
    }

    /**
     * Number of scalar components per element for a glTF accessor type, e.g. VEC3 gives 3 and MAT3
     * gives 9; an unknown type returns -1, which the vertex code treats as unsupported. type must
     * not be null because equals is called on it.
     */
    public static int numComponentsForType(String type) {
        if (type.equals("SCALAR")) {
            return 1;
        }
        else if (type.equals("VEC2")) {
            return 2;
        }
        else if (type.equals("VEC3")) {
            return 3;
        }
        else if (type.equals("VEC4")) {
            return 4;
        }
        else if (type.equals("MAT2")) {
            return 4;
        }
        else if (type.equals("MAT3")) {
            return 9;
        }
        else if (type.equals("MAT4")) {
            return 16;
        }

        return -1;
    }

    /**
     * Maps an accessor type to the name of a matching math class; SCALAR and unknown types both
     * return "undefined".
     */
    public static String classForType(String type) {
        if (type.equals("SCALAR")) {
            return "undefined";
        }
        else if (type.equals("VEC2")) {
            return "Vector2d";
        }
        else if (type.equals("VEC3")) {
            return "Vector3d";
        }
        else if (type.equals("VEC4")) {
            return "Vector4d";
        }
        else if (type.equals("MAT2")) {
            return "Matrix2";
        }
        else if (type.equals("MAT3")) {
            return "Matrix3";
        }
        else if (type.equals("MAT4")) {
            return "Matrix4";
        }

        return "undefined";
    }

    /**
     * Byte size of one component for a GL component type, e.g. GL_UNSIGNED_SHORT gives 2 and
     * GL_FLOAT gives 4; other types return -1.
     */
    private int bytesForComponentType(int type) {
        if (type == GL20.GL_BYTE || type == GL20.GL_UNSIGNED_BYTE) {
            return 1;
        }
        else if (type == GL20.GL_SHORT || type == GL20.GL_UNSIGNED_SHORT) {
            return 2;
        }
        else if (type == GL20.GL_INT || type == GL20.GL_FLOAT) {
            return 4;
        }

        return -1;
    }

    /**
     * With no textures referenced, texturesLoaded is set at once so the drawable build is not held
     * back; otherwise decoding is queued once on the foreground queue and texturesLoaded is set
     * when the last texture completes.
     */
    private void prepareTextures() {
        if (texturesQueued) {
            return;
        }

        if (!loadables.textures.isEmpty()) {
            cancellableWork.add(WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new SequentialWorker() {
                @Override
                public void performWork() {
                    try {
                        _prepareTextures();
                    }
                    catch (IOException e) {
                        LOG.error(e.getMessage(), e);
                    }
                }

                @Override
                public String getGroup() {
                    return "GLTF";
                }
            }));

        }
        else {
            texturesLoaded = true;
        }

        texturesQueued = true;
    }

    /**
     * textureLoadCount is a one-element array so the callbacks can update it. Every texture path
     * (missing source, cache hit, decode success, decode failure, missing data) increments it
     * once, apart from callbacks that return because loadables was cleared, and texturesLoaded is
     * true only when the count equals the number of textures. Example: with three textures, one
     * cached and two decoded, the flag turns true after the second decode callback.
     */
    private void _prepareTextures() throws IOException {
        final int[] textureLoadCount = new int[1];

        for (final net.dorroria.map3d.models.gltf.content.Texture t : loadables.textures.values()) {

            final Image image = t.getSource();
            if (image == null) {
                LOG.warn("Texture source for " + t.getId() + " was null");
                // A missing source still counts as finished so the drawable build is not blocked.
                texturesLoaded = (++textureLoadCount[0] == loadables.textures.size());
                continue;
            }

            final String name = image.getName() == null ? image.getUri() : image.getName();
            // The cache key joins the image name, or the URI when there is no name, with
            // uniqueIdentifer: name wall.png and identifier 42 give wall.png-42.
            final String imgName = uniqueIdentifer==null ? name : name + "-" + uniqueIdentifer;

            // determine if we've already cached this texture
            if (imgName != null) {
                // A cache hit reuses the stored texture and skips decoding entirely.
                Texture texture = TextureFactory.loadTextureFromUrlIfCached(imgName);
                if (texture != null) {
                    textures.put(t.getId(), texture);
                    texturesLoaded = (++textureLoadCount[0] == loadables.textures.size());
                    continue;
                }
            }

            BinaryData data = dataResolver.getImageData(image);
            if (data != null) {
                Pixmap pixmap = null;
                try {
                    // The result is delivered through the callback below, so texturesLoaded may
                    // change after this method has returned.
                    TextureFactory.createPixmapFromBinaryData(data, toGdx2dPixmapFormat(t.getFormat()), new ResourceCallback<Pixmap>() {
                        @Override
                        public void retrievedResource(Pixmap pixmap) {
                            // Results arriving after loadables was cleared are dropped and not
                            // counted.
                            if (loadables == null) {
                                return;
                            }

                            Texture tex;
                            if (imgName != null) {
                                // Named textures are reference counted, tagged with the cache key
                                // and start with one reference held by this model; unnamed ones
                                // are plain libGDX textures with mipmaps.
                                ReferenceCountedTexture tex2 = new ReferenceCountedTexture(pixmap, true);
                                tex2.setUrl(imgName);
                                tex2.incrementRefCount();
                                tex = tex2;
                            }
                            else {
                                tex = new Texture(pixmap, true);
                            }

                            // use the sampler to setup filtering and wrapping for this texture
                            Sampler s = t.getSampler();

                            // Without a sampler the filters stay at the texture's defaults; only
                            // wrapping falls back to Repeat below.
                            if (s != null) {
                                Texture.TextureFilter magFilter;
                                // Magnification is Nearest only for GL_NEAREST and Linear
                                // otherwise; minification maps the named modes and falls back to
                                // MipMapNearestLinear for any other value.
                                if (s.getMagFilter() == GL20.GL_NEAREST) {
                                    magFilter = Texture.TextureFilter.Nearest;
                                }
                                else {
                                    magFilter = Texture.TextureFilter.Linear;
                                }

                                Texture.TextureFilter minFilter;
                                if (s.getMinFilter() == GL20.GL_NEAREST) {
                                    minFilter = Texture.TextureFilter.Nearest;
                                }
                                else if (s.getMinFilter() == GL20.GL_LINEAR) {
                                    minFilter = Texture.TextureFilter.Linear;
                                }
                                else if (s.getMinFilter() == GL20.GL_NEAREST_MIPMAP_NEAREST) {
                                    minFilter = Texture.TextureFilter.MipMapNearestNearest;
                                }
                                else if (s.getMinFilter() == GL20.GL_LINEAR_MIPMAP_NEAREST) {
                                    minFilter = Texture.TextureFilter.MipMapLinearNearest;
                                }
                                else if (s.getMinFilter() == GL20.GL_LINEAR_MIPMAP_LINEAR) {
                                    minFilter = Texture.TextureFilter.MipMapLinearLinear;
                                }
                                else {
                                    minFilter = Texture.TextureFilter.MipMapNearestLinear;
                                }

                                tex.setFilter(minFilter, magFilter);
                            }

                            // CLAMP_TO_EDGE and MIRRORED_REPEAT map directly; any other value, or
                            // no sampler, gives Repeat, and the same rule applies to T below.
                            Texture.TextureWrap wrapS;
                            if (s != null) {
                                if (s.getWrapS() == GL20.GL_CLAMP_TO_EDGE) {
                                    wrapS = Texture.TextureWrap.ClampToEdge;
                                }
                                else if (s.getWrapS() == GL20.GL_MIRRORED_REPEAT) {
                                    wrapS = Texture.TextureWrap.MirroredRepeat;
                                }
                                else {
                                    wrapS = Texture.TextureWrap.Repeat;
                                }
                            }
                            else {
                                wrapS = Texture.TextureWrap.Repeat;
                            }

                            Texture.TextureWrap wrapT;
                            if (s != null) {
                                if (s.getWrapT() == GL20.GL_CLAMP_TO_EDGE) {
                                    wrapT = Texture.TextureWrap.ClampToEdge;
                                }
                                else if (s.getWrapT() == GL20.GL_MIRRORED_REPEAT) {
                                    wrapT = Texture.TextureWrap.MirroredRepeat;
                                }
                                else {
                                    wrapT = Texture.TextureWrap.Repeat;
                                }
                            }
                            else {
                                wrapT = Texture.TextureWrap.Repeat;
                            }

                            tex.setWrap(wrapS, wrapT);

                            textures.put(t.getId(), tex);
                            texturesLoaded = (++textureLoadCount[0] == loadables.textures.size());


                            if (imgName != null) {
                                // Registered under the same key that loadTextureFromUrlIfCached
                                // looks up, so later models with that key reuse it.
                                TextureFactory.cacheTexture(tex, imgName);
                            }
                        }

                        @Override
                        public void resourceFailed() {
                            if (loadables == null) {
                                return;
                            }

                            texturesLoaded = (++textureLoadCount[0] == loadables.textures.size());
                        }
                    });
                }
                finally {
                    if (pixmap != null) {
                        pixmap.dispose();
                    }
                }
            }
            else {
                LOG.warn("Texture source for " + t.getId() + " was null");
                texturesLoaded = (++textureLoadCount[0] == loadables.textures.size());
            }
        }
    }

    /**
     * Maps a glTF texture format to the integer code passed to createPixmapFromBinaryData;
     * luminance and luminance-alpha share one code and any unlisted format yields 0.
     */
    private int toGdx2dPixmapFormat(int glFormat) {
        switch (glFormat) {
            case GL20.GL_ALPHA:
                return 1;
            case GL20.GL_RGB:
                return 3;
            case GL20.GL_RGBA:
                return 4;
            case GL20.GL_LUMINANCE:
            case GL20.GL_LUMINANCE_ALPHA:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Outside update mode this waits until a scene exists, textures are loaded and no build is
     * already queued; update mode skips all three checks and queues a fresh build. The worker
     * walks the scene, replaces drawStates with a new array and sets isPrepared, which
     * prepareForRender then reports.
     */
    private void buildDrawablesForScene(final Scene scene, final boolean isUpdate) {
        if (!isUpdate && (scene == null || !texturesLoaded || preparingDrawables)) {
            return;
        }

        cancellableWork.add(WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new SequentialWorker() {
            @Override
            public void performWork() {
                // A fresh list each run; drawStates is replaced only after the whole scene has
                // been handled.
                drawStateList = new LinkedList<DrawState>();

                // pull out primitives
                List<Node> nodes = scene.getNodes();
                if (nodes != null) {
                    for (Node node : nodes) { // TODO: handle root sub-nodes
                        handleNode(node);
                    }
                }

                drawStates = drawStateList.toArray(new DrawState[0]);
                drawStateList.clear();

                isPrepared = true;
            }

            @Override
            public String getGroup() {
                return "GLTF";
            }
        }));

        // Set after queueing so repeated prepareForRender calls do not queue a second build;
        // dispose clears it.
        preparingDrawables = true;
    }

    /**
     * Recursive depth-first walk: a node's meshes are handled before its children, so draw states
     * come out in parent-then-child order.
     */
    private void handleNode(Node node) {
        if (node == null) {
            return;
        }

        // add primitives in this node
        List<net.dorroria.map3d.models.gltf.content.Mesh> meshes = node.getMeshes();
        if (meshes != null) {
            for (net.dorroria.map3d.models.gltf.content.Mesh mesh : meshes) {
                handleMesh(mesh, node);
            }
        }

        // push subnodes
        List<Node> childNodes = node.getChildren();
        if (childNodes != null) {
            for (Node childNode : childNodes) {
                handleNode(childNode);
            }
        }
    }

    /**
     * Creates one drawable and draw state per primitive, using the same "meshId|index" key as the
     * decoding stages to find its buffers and shaders. Each primitive needs an indices accessor,
     * because createMesh reads its id, and the node needs at least one model matrix from the
     * loadables pass.
     */
    private void handleMesh(net.dorroria.map3d.models.gltf.content.Mesh mesh, Node node) {
        // make primitive objects
        List<net.dorroria.map3d.models.gltf.content.Mesh.Primitive> primitives = mesh.getPrimitives();
        if (primitives != null) {
            Context context = Context.getInstance();
            boolean hasMeshCollectors = isTerrain && context.hasMeshCollectors();
            Matrix4d collectorTransform = null;
            if ( hasMeshCollectors ) {
                // mesh collectors are expecting meshes without transforms, and rely on the transform
                // property of the mesh; manually specifying RTC at this point to set the mesh transform. normally, the
                // RTC extension is applied to a node (see calculateModelMatrix)
                SimpleDictionaryExtension ext = (SimpleDictionaryExtension) getContent().getExtension("CESIUM_RTC");
                if ( ext!=null ) {
                    double[] center = (double[])ext.get("center"); // center will move into place the mesh. might be a better way to do this.
                    if ( center!=null ) {
                        collectorTransform = new Matrix4d();
                        collectorTransform.setTranslation(center[0],center[1],center[2]);
                    }
                }
            }
            int count = 0;
            for (net.dorroria.map3d.models.gltf.content.Mesh.Primitive primitive : primitives) {
                String key = mesh.getId() + "|" + count;
                Mesh _mesh = createMesh(key, primitive);
                _mesh.setBounds(bounds);
                meshes.add(_mesh); // retain a reference so that we can dispose of these eternal meshes

                MeshDrawable drawable = new TerrainMeshDrawable(_mesh);
                boolean hasNonIdentityTransform = false;
                List<Matrix4d> modelMatrices = node.getModelMatrices();
                Matrix4d modelMatrix = modelMatrices.get(0);
                // A single non-identity matrix without instance uniforms is added directly;
                // otherwise, including the identity case, the whole matrix list and the instance
                // uniforms are handed to the drawable.
                if (!modelMatrix.equals(Matrix4d.IDENTITY) && modelMatrices.size()==1 && instanceUniforms.isEmpty() ) {
                    drawable.addModelMatrix(modelMatrix);
                    hasNonIdentityTransform = true;
                } else {
                    drawable.setModelMatrices(modelMatrices);
                    drawable.setInstanceUniforms(instanceUniforms);
                    hasNonIdentityTransform=true;
                }

                // The collector transform takes rotation and scale from the model matrix and adds
                // the RTC center to its translation, e.g. center (100, 0, 0) and model translation
                // (5, 5, 0) give translation (105, 5, 0). Without an RTC center the model matrix
                // itself is used.
                if ( hasMeshCollectors ) {                  
                    if ( hasNonIdentityTransform ) {
                        // combine the RTC translation with the model matrix
                        if ( collectorTransform==null ) {
                            collectorTransform = modelMatrix;
                        } else {
                            Vector3d t1 = Vector3d.getPooledInstance();
                            Vector3d t2 = Vector3d.getPooledInstance();
                            collectorTransform.getTranslation(t1);
                            modelMatrix.getTranslation(t2);
                            t1.add(t2);
                            collectorTransform.set(modelMatrix);
                            collectorTransform.setTranslation(t1);

                            t1.dispose();
                            t2.dispose();
                        }
                    }
                    
                    ((TerrainMeshDrawable)drawable).setTransform(collectorTransform);
                }

                // get the shader program, if any
                drawable.setShaderProgram(getConfiguredShader(mesh, drawable, primitive, count, false));
                // The pick variant exists only for programs with a batch-id attribute; for others
                // getConfiguredShader returns null.
                drawable.setPickingShaderProgram(getConfiguredShader(mesh, drawable, primitive, count, true));

                // this is going to be slow because it's a Map lookup for each primitive... see if we can optimize somehow
                RenderState renderState;
                // Primitives using the same technique share one render state object; primitives
                // without a technique, or whose technique has no stored state, get a default
                // RenderState.
                if (primitive.getMaterial() != null && primitive.getMaterial().getTechnique() != null) {
                    renderState = renderStates.get(primitive.getMaterial().getTechnique().getId());
                    if (renderState == null) {
                        renderState = new RenderState();
                    }
                }
                else {
                    renderState = new RenderState();
                }

                drawStateList.add(new DrawState(renderState, drawable));
                count++;
            }
        }
    }

    /**
     * Finds the compiled program for this mesh, primitive index and program id, then attaches
     * uniform commands for every uniform the shader declares that the technique also lists,
     * matching by shader uniform name. Returns null when the primitive has no material, technique,
     * program or compiled program. Pick variants also receive a command that sends pickStart.
     */
    private ShaderProgram getConfiguredShader(net.dorroria.map3d.models.gltf.content.Mesh mesh, MeshDrawable drawable, net.dorroria.map3d.models.gltf.content.Mesh.Primitive primitive, int primitiveCount, boolean pick) {
        Material material = primitive.getMaterial();
        if (material == null) {
            return null;
        }

        Technique technique = material.getTechnique();
        if (technique == null) {
            return null;
        }

        Program program = technique.getProgram();
        if (program == null) {
            return null;
        }

        String key = mesh.getId() + "|" + primitiveCount + "|" + program.getId();
        ShaderProgram sp = pick ? pickShaderPrograms.get(key) : shaderPrograms.get(key);
        if (sp != null) {
            for (String uniform : sp.getUniforms()) {

                Technique.Parameter parameter = technique.getUniforms().get(uniform); // technique uniforms are keyed off of the uniform's name in the shader, NOT its id
                if (parameter != null) {
                    setUniformForParameter(sp, uniform, parameter, material, drawable);
                }
            }

            if (pick && sp.hasUniform("cslt_pick_start")) {
                sp.addShaderCommand(new ShaderCommand() {
                    @Override
                    public void execute(ShaderProgram shader, SceneState sceneState) {
                        // pickStart is read each time the command executes, so later
                        // setPickStartValue calls take effect.
                        shader.setUniform("cslt_pick_start", (float) pickStart); // todo: pick start and stop should ignore float vs double distinction, think about this
                    }
                });
            }
        }

        return sp;
    }

    /**
     * The material's value under the parameter id wins, then the technique default. Sampler
     * parameters bind the loaded texture to the drawable under the uniform name; numbers, booleans
     * and double arrays become constant uniform commands chosen by the GL type, e.g. a double[4]
     * with GL_FLOAT_VEC4 becomes a vec4 command. With no value, the semantic is resolved through
     * SemanticUniforms; unsupported combinations are logged and skipped.
     */
    private void setUniformForParameter(final ShaderProgram sp, final String uniformName, Technique.Parameter parameter, Material material, MeshDrawable drawable) {
        // TODO: use semantic to set values where appropriate

        // skip uniforms the shader doesn't declare
        if (!sp.hasUniform(uniformName)) {
            return;
        }

        Object paramValue = null;
        if (material.getValues() != null) {
            paramValue = material.getValues().get(parameter.getId());
        }
        if (paramValue == null) {
            paramValue = parameter.getValue();
        }

        if (paramValue != null) {
            // A sampler whose texture failed to load leaves the drawable without a texture for
            // that uniform.
            if (parameter.getType() == GL20.GL_SAMPLER_2D) {
                net.dorroria.map3d.models.gltf.content.Texture t = content.getTexture(paramValue.toString());
                if (t != null) {
                    Texture tex = textures.get(t.getId());

                    if (tex != null) {
                        drawable.setTexture(uniformName, tex);
                    }
                }
            }
            else if (paramValue instanceof Number) {
                sp.addShaderCommand(ShaderCommand.Factory.doubleUniformCommand(uniformName, ((Number) paramValue).doubleValue()));
            }
            else if (paramValue instanceof Boolean) {
                sp.addShaderCommand(ShaderCommand.Factory.booleanUniformCommand(uniformName, (Boolean) paramValue));
            }
            else if (paramValue instanceof double[]) {
                int type = parameter.getType();
                if (type == GL20.GL_FLOAT_VEC2) {
                    sp.addShaderCommand(ShaderCommand.Factory.vec2UniformCommand(uniformName, (double[]) paramValue));
                }
                else if (type == GL20.GL_FLOAT_VEC3) {
                    sp.addShaderCommand(ShaderCommand.Factory.vec3UniformCommand(uniformName, (double[]) paramValue));
                }
                else if (type == GL20.GL_FLOAT_VEC4) {
                    sp.addShaderCommand(ShaderCommand.Factory.vec4UniformCommand(uniformName, (double[]) paramValue));
                }
                else if (type == GL20.GL_FLOAT_MAT2) {
                    sp.addShaderCommand(ShaderCommand.Factory.mat2UniformCommand(uniformName, (double[]) paramValue));
                }
                else if (type == GL20.GL_FLOAT_MAT3) {
                    sp.addShaderCommand(ShaderCommand.Factory.mat3UniformCommand(uniformName, (double[]) paramValue));
                }
                else if (type == GL20.GL_FLOAT_MAT4) {
                    sp.addShaderCommand(ShaderCommand.Factory.mat4UniformCommand(uniformName, (double[]) paramValue));
                }
                else {
                    LOG.warn("Unsupported uniform type " + type);
                }
            }
            else {
                LOG.warn("Uniform of type " + paramValue.getClass() + " not supported.");
            }
        }
        else {
            String semantic = parameter.getSemantic();
            if (semantic != null) {
                ShaderCommand listener = SemanticUniforms.getCommandForSemantic(semantic, uniformName, this);
                if (listener != null) {
                    sp.addShaderCommand(listener);
                }
                else {
                    LOG.debug("Semantic '" + semantic + "' not handled.");
                }
            }
        }
    }

    /**
     * Wraps the primitive's GPU buffers in an engine Mesh drawn with the primitive's mode; the
     * vertex entry may be absent when decoding skipped the primitive, and primitive.getIndices()
     * must not be null.
     */
    private Mesh createMesh(String key, net.dorroria.map3d.models.gltf.content.Mesh.Primitive primitive) {
        VertexData vertices = vertexBuffers.get(key);
        IndexData indices = indexBuffers.get(primitive.getIndices().getId());

        ExtendedMesh extMesh = new ExtendedMesh(vertices, indices);
        Mesh mesh = new Mesh(extMesh);
        mesh.setPrimitiveType(primitive.getMode());

        return mesh;
    }

    public int getPickStartValue() {
        return pickStart;
    }

    public void setPickStartValue(int pickStart) {
        this.pickStart = pickStart;
    }

    /**
     * Null until the drawable build has run, and null again after dispose.
     */
    @Override
    public DrawState[] getDrawStates() {
        return drawStates;
    }

    public void setIsTerrain(boolean isTerrain) {
        this.isTerrain = isTerrain;
    }

    public void setMinimumUnitSize(Double minimumUnitSize) {
        this.minimumUnitSize = minimumUnitSize;
    }

    public Double getMinimumUnitSize() {
        return minimumUnitSize;
    }

    /**
     * Cancels queued foreground work, drops staged buffers, resets the queue flags and frees every
     * shader, buffer, texture and mesh. Setting disposed makes a running background pass return at
     * its next check, while loadablesPrepared and vertexAndIndexBuffersPrepared keep their values.
     */
    @Override
    public void dispose() {
        for (Cancellable c : cancellableWork) {
            c.cancel();
        }
        cancellableWork.clear();

        preparedIndexBuffers.clear();
        preparedVertexBuffers.clear();

        shadersQueued = false;
        buffersQueued = false;
        texturesQueued = false;

        preparingDrawables = false;

        drawStates = null;

        for (ShaderProgram sp : shaderPrograms.values()) {
            sp.dispose();
        }
        shaderPrograms.clear();

        for (ShaderProgram sp : pickShaderPrograms.values()) {
            sp.dispose();
        }
        pickShaderPrograms.clear();

        for (IndexData buffer : indexBuffers.values()) {
            buffer.dispose();
        }
        indexBuffers.clear();

        for (VertexData buffer : vertexBuffers.values()) {
            buffer.dispose();
        }
        vertexBuffers.clear();

        for (Texture t : textures.values()) {
            t.dispose();
        }
        textures.clear();

        for (Mesh mesh : meshes) {
            mesh.disposeLite();
        }
        meshes.clear();

        isPrepared = false;
        disposed = true;
    }

    /**
     * Read by the model_color shader command on each execution, so a provider set after
     * preparation still takes effect.
     */
    public void setAlphaProvider(AlphaProvider alphaProvider) {
        this.alphaProvider = alphaProvider;
    }

    public List<Matrix4d> getInstanceTransformations() {
        return instanceTransformations;
    }

    /**
     * Read by the loadables pass, the shader compile and getScale, so it has to be set before
     * preparation to affect all three.
     */
    public void setInstanceTransformations(List<Matrix4d> instanceTransformations) {
        this.instanceTransformations = instanceTransformations;
    }

    public List<Map<String,Object>> getInstanceUniforms() {
        return instanceUniforms;
    }

    public void setInstanceUniforms(List<Map<String,Object>> instanceUniforms) {
        this.instanceUniforms = instanceUniforms;
    }

    public boolean isHasUniformBatchId() {
        return hasUniformBatchId;
    }

    public void setHasUniformBatchId(boolean hasUniformBatchId) {
        this.hasUniformBatchId = hasUniformBatchId;
    }

    public void setScaleHints(Double minScaleHint, Double maxScaleHint) {
        this.minScaleHint = minScaleHint;
        this.maxScaleHint = maxScaleHint;
    }

    public Double getMaxScaleHint() {
        return maxScaleHint;
    }

    public void setMaxScaleHint(Double maxScaleHint) {
        this.maxScaleHint = maxScaleHint;
    }

    public Double getMinScaleHint() {
        return minScaleHint;
    }

    public void setMinScaleHint(Double minScaleHint) {
        this.minScaleHint = minScaleHint;
    }

    public String getUniqueIdentifer() {
        return uniqueIdentifer;
    }

    public void setUniqueIdentifer(String uniqueIdentifer) {
        this.uniqueIdentifer = uniqueIdentifer;
    }

    /**
     * Background-pass results consumed by the later stages: programs and pickPrograms keyed
     * "meshId|index|programId", primitives keyed "meshId|index", and textures keyed by glTF
     * texture id so each is loaded once.
     */
    private class Loadables {
        private Map<String, Program> programs = new HashMap<String, Program>();
        private Map<String, PickProgram> pickPrograms = new HashMap<String, PickProgram>();
        private Map<String, net.dorroria.map3d.models.gltf.content.Mesh.Primitive> primitives = new HashMap<String, net.dorroria.map3d.models.gltf.content.Mesh.Primitive>();
        private Map<String, net.dorroria.map3d.models.gltf.content.Texture> textures = new HashMap<String, net.dorroria.map3d.models.gltf.content.Texture>();
    }

    /**
     * Reaches libGDX's protected Mesh constructor that takes ready-made VertexData and IndexData;
     * false selects buffer objects rather than vertex arrays.
     */
    private class ExtendedMesh extends com.badlogic.gdx.graphics.Mesh {
        private ExtendedMesh(VertexData vertexData, IndexData indexData) {
            super(vertexData, indexData, false);
        }
    }

    /**
     * CPU-side interleaved vertices and their layout, produced on the background queue and copied
     * into a VertexBufferObject on the foreground queue.
     */
    private class PreparedVertices {
        private int numVertices;
        private VertexAttribute[] vertexAttributes;
        private FloatBuffer buffer;

        private PreparedVertices(int numVertices, VertexAttribute[] vertexAttributes) {
            this.numVertices = numVertices;
            this.vertexAttributes = vertexAttributes;
            // vertexSize is in bytes and every attribute here is stored as 4-byte floats, so the
            // float count is bytes × vertices / 4: a VEC3 position plus a VEC2 texcoord make 20
            // bytes, and 100 vertices need 500 floats.
            this.buffer = BufferUtils.newFloatBuffer(new VertexAttributes(vertexAttributes).vertexSize * numVertices / 4);
        }
    }

    /**
     * Pairs a program with the name of its batch-id attribute, which _prepareShaders passes to the
     * compiler for the pick variant.
     */
    private class PickProgram {

        private Program program;
        private String batchAttribute;
    }
}

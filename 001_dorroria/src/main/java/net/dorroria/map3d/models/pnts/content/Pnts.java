/*
 * Turns a point-cloud tile's feature table into one GPU point mesh and the draw state that renders
 * it. The constructor resolves the point count, fixes the per-vertex float layout (point id, a
 * high and a low position triple, RGBA, and a normal triple only when the content has normals) and
 * checks the count against the binary. prepareForRender drives loading in stages: the first call
 * allocates the vertex array and queues a background job that fills positions, colours and
 * normals. Once that job marks the data ready, later calls queue shader creation and then mesh
 * building on the foreground queue, each once until dispose. Positions are moved to world space in
 * double precision and stored as two floats per axis.
 */
package net.dorroria.map3d.models.pnts.content;

import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTilesDataset;
import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.core.geometry.Mesh;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.models.Model;
import net.dorroria.map3d.models.gltf.GLTFUpAxis;
import net.dorroria.map3d.models.gltf.ShaderCompiler;
import net.dorroria.map3d.models.gltf.data.NativeBinaryData;
import net.dorroria.map3d.models.tables.BinaryBodyReference;
import net.dorroria.map3d.models.tables.FeatureProperty;
import net.dorroria.map3d.models.tables.FeatureTable;
import net.dorroria.map3d.models.tiles3d.Tiles3dException;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.drawables.MeshDrawable;
import net.dorroria.map3d.renderer.renderstate.RenderState;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.renderer.shaders.ShaderCommand;
import net.dorroria.map3d.renderer.shaders.ShaderFactory;
import net.dorroria.map3d.renderer.shaders.ShaderProgram;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.terrain.TerrainMeshDrawable;
import net.dorroria.map3d.workqueue.SequentialWorker;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

public class Pnts implements Model {
    private static final Logger LOG = LoggerFactory.getLogger(Pnts.class);

    private PntsContent content;

    /**
     * Forced to Z when positions come from POSITION; the quantized path uses whatever setUpAxis
     * stored.
     */
    private GLTFUpAxis upAxis;
    private ShaderProgram pointShader;
    private ShaderProgram pickShaderProgram;
    private RenderState pointRenderState;
    /**
     * Starting pick value; the pick shader's command reads this field each time it runs, so a
     * later setPickStartValue affects later draws.
     */
    private int pickId = Integer.MIN_VALUE;

    /**
     * baseMatrix is the model matrix built from baseTransform and upAxis, plus the RTC_CENTER
     * translation when present, and is recomputed on each position load.
     */
    private Matrix4d baseTransform,baseMatrix;
    private GeodeticRectangle bound;

    /**
     * Null until _buildDrawablesForScene runs, so getDrawStates returns null before the mesh
     * exists.
     */
    private DrawState[] drawStates;
    private List<DrawState> drawStateList;

    /**
     * Stays -1 until the constructor resolves POINTS_LENGTH, and is forced to 0 when the count
     * does not fit the binary.
     */
    private int pointsLength = -1;
    /**
     * Interleaved vertex data, vertexLength floats per point: slot 0 id, 1-3 high position, 4-6
     * low position, 7-10 colour, 11-13 normal. Being non-null also marks that loading has been
     * queued.
     */
    private float[] verticesArray;
    private short[] indicesArray;
    private VertexAttribute[] vertexAttributes;
    private Vector3d rtcCenter;

    private boolean loadablesPrepared = false;
    private int pntsId = 0;
    /**
     * Holds the queued foreground shader and drawable jobs so dispose can cancel them.
     */
    private Set<Cancellable> cancellableWork = new HashSet<>();
    private boolean shadersQueued = false;

    /**
     * Floats per vertex: 11 without normals and 14 with them.
     */
    private int vertexLength = 0;
    private boolean preparingDrawables = false;

    public Pnts(PntsContent content) {
        this.content = content;

        if(content.hasRTCCenter){
            rtcCenter = (Vector3d) content.getGlobalPropertyCartesian("RTC_CENTER").getContent();
        }
        GlobalPropertyScalar pointsLengthGPS = content.getGlobalPropertyScalar("POINTS_LENGTH");
        // A value of -1 means the count lives in the feature-table binary, so four bytes at the
        // property's offset are read as a little-endian int. If that read fails the count stays
        // -1, which pointsLengthFitsBinary rejects, leaving 0 points.
        if(pointsLengthGPS.getValue() == -1){
            try {
                pointsLength = getBinaryData(pointsLengthGPS.getByteOffset(),pointsLengthGPS).readInt();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            pointsLength = pointsLengthGPS.getValue();
        }

        List<VertexAttribute> vertexAttributeList = new ArrayList<>();

        // Attribute order fixes the slot offsets that the load methods hard-code; reordering or
        // inserting an attribute shifts every index they write.
        vertexAttributeList.add(new VertexAttribute(VertexAttributes.Usage.Generic, 1, "a_pointId"));


            // doubleToTwoFloats splits each world coordinate into two floats, which are stored in
            // these two attributes.
            vertexAttributeList.add(new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_positionHigh"));
            vertexAttributeList.add(new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_positionLow"));

        vertexAttributeList.add(new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "a_color"));
        // Only with normals does the vertex grow to 14 floats, giving slots 11-13.
        if(this.content.hasNormals){
            vertexAttributeList.add(new VertexAttribute(VertexAttributes.Usage.Normal, 3, "a_normal"));
        }

        vertexAttributes = new VertexAttribute[vertexAttributeList.size()];
        vertexAttributes = vertexAttributeList.toArray(vertexAttributes);
        // vertexSize is in bytes, so dividing by 4 gives floats per vertex, e.g. (1+3+3+4)*4 = 44
        // bytes gives 11.
        vertexLength = new VertexAttributes(vertexAttributes).vertexSize / 4;
        // Needs vertexLength set above. A bad count is logged and replaced by 0, which later
        // yields an empty vertex array and no drawable.
        if (!pointsLengthFitsBinary()) {
            LOG.error("POINTS_LENGTH " + pointsLength + " does not fit the feature table binary",
                    new Tiles3dException("Invalid POINTS_LENGTH in pnts content"));
            pointsLength = 0;
        }
        pointRenderState = new RenderState();
        pointRenderState.setDepthMask(true);
        pointRenderState.getDepthTest().setEnabled(true);
        pointRenderState.setLineWidth(5);

        drawStateList = new ArrayList<>();
    }

    public PntsContent getContent() {
        return content;
    }

    public void setUpAxis(GLTFUpAxis upAxis) { this.upAxis = upAxis; }

    /**
     * Returns Z after a POSITION load, whatever setUpAxis set.
     */
    public GLTFUpAxis getUpAxis(){
        return upAxis;
    }

    /**
     * Read by position loading to build baseMatrix, so it should be set before prepareForRender.
     */
    public void setBaseTransform(Matrix4d baseTransform) {
        this.baseTransform = baseTransform;
    }

    /**
     * Returns the transform given to setBaseTransform, not the derived baseMatrix.
     */
    public Matrix4d getTransform() {
        return baseTransform;
    }

    public void setBounds(GeodeticRectangle bound) { this.bound = bound; }

    public GeodeticRectangle getBounds() {
        return this.bound;
    }

    @Override
    public void dispose() {
        // Cancels pending foreground jobs and clears the guards so a later prepareForRender queues
        // them again; nulling verticesArray also makes it reload the binary.
        for (Cancellable c : cancellableWork) {
            c.cancel();
        }
        cancellableWork.clear();
        drawStateList.clear();
        shadersQueued = false;
        preparingDrawables = false;
        drawStates = null;
        verticesArray = null;
        indicesArray = null;
    }

    @Override
    public boolean prepareForRender() {
        // Returns false while the background load is pending; once it is done, each call asks for
        // shaders and drawables, whose guards make repeat calls no-ops.
        prepareLoadables();
        if (!loadablesPrepared) {
            return false;
        }else{
            preparShaders();
            buildDrawablesForScene();
        }
        return true;
    }

    private void buildDrawablesForScene() {
        // Guard so the mesh build is queued only once per load.
        if (preparingDrawables) {
            return;
        }
        // Queued after the shader job from prepareForRender; the mesh build reads pointShader and
        // pickShaderProgram, which that job sets.
        cancellableWork.add(WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new SequentialWorker() {
            @Override
            public void performWork() {
                _buildDrawablesForScene();
            }

            @Override
            public String getGroup() {
                return "Pnts";
            }
        }));
        preparingDrawables = true;
    }


    private void _buildDrawablesForScene() {
            // Empty when pointsLength is 0, in which case no draw state is created.
            if(verticesArray.length != 0){
                // One vertex per point, drawn as GL_POINTS with identity indices 0 to
                // pointsLength-1.
                Mesh pointMesh = new Mesh(true,pointsLength,(pointsLength*2)-2,vertexAttributes);
                pointMesh.setPrimitiveType(GL30.GL_POINTS);
                indicesArray = new short[pointsLength];
                int index = 0;
                for (int i = 0; i < pointsLength; i++) {
                    indicesArray[index++] = (short) i;
                }
                pointMesh.setVertices(verticesArray);
                pointMesh.setIndices(indicesArray);
                MeshDrawable pointMeshDrawable = new TerrainMeshDrawable(pointMesh);
                pointMeshDrawable.setShaderProgram(pointShader);
                pointMeshDrawable.setPickingShaderProgram(pickShaderProgram);
                DrawState drawState = new DrawState(pointRenderState,pointMeshDrawable);
                drawStateList.add(drawState);
                // Rebuilt from the list each time, so getDrawStates returns an array matching the
                // list.
                drawStates = drawStateList.toArray(new DrawState[0]);
            }
    }

    private void preparShaders() {
        // Guard so shader creation is queued only once per load.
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

    private void _prepareShaders() {
        // Display shader for the points, with depth-shader setup applied to it.
        pointShader = ShaderFactory.getShaderProgramFromAssets("PointCloud/pointCloud.vert","PointCloud/pointCloud.frag");
        pointShader.configureDepthShader();

        String fsString = null, vsString = null;
        try {
            // The pick shader sources are wrapped with the pointCloud_Id header while the static
            // log-depth option is off, and the option is set back on afterwards.
            ShaderCompiler.setLogDepthBuffer(false);
            vsString = ShaderCompiler.getShaderWithHeader(pointShader.getInnerShader().getVertexShaderSource(), true, "pointCloud_Id");
            fsString = ShaderCompiler.getShaderWithHeader(pointShader.getInnerShader().getFragmentShaderSource(), false, "pointCloud_Id");
            ShaderCompiler.setLogDepthBuffer(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If wrapping failed, pickShaderProgram stays null.
        if (fsString != null && vsString != null) {
            pickShaderProgram = ShaderFactory.getShaderProgramFromGLSL(vsString, fsString);
            // The command reads the pickId field at execution time and passes it as a float.
            if (pickShaderProgram.hasUniform("cslt_pick_start")) {
                pickShaderProgram.addShaderCommand(new ShaderCommand() {
                    @Override
                    public void execute(ShaderProgram shader, SceneState sceneState) {
                        shader.setUniform("cslt_pick_start", (float) pickId);
                    }
                });
            }
        }
    }

    private void prepareLoadables() {
        // Nothing to load without content; a non-null verticesArray means loading was already
        // queued, so repeat calls do nothing.
        if (content == null) {
            return;
        }
        if (verticesArray != null) {
            return;
        }
        // Allocated before queueing, which marks the load as started; sized vertexLength *
        // pointsLength, e.g. 11 * 1000 = 11000 floats.
        verticesArray = new float[vertexLength * pointsLength];
        WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {
            @Override
            public void performWork()
            {
                _prepareLoadables();
                // Set even when _prepareLoadables logged an error, so a partially filled array is
                // still drawn.
                loadablesPrepared = true;
            }
        });
    }


    private void _prepareLoadables() {
        // dispose may have nulled the array before this job ran; then nothing is loaded.
        if(verticesArray == null) {
            return;
        }
        try {
            // All three share one catch, so a throw in positions skips colours and normals, and a
            // throw in colours skips normals.
            preparePositionLoadables();
            prepareColorLoadables();
            prepareNormalLoadables();

        } catch (IOException | Tiles3dException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    private void preparePositionLoadables() throws IOException,Tiles3dException {
        // POSITION holds three little-endian floats per point; the reference's byte length is used
        // as the per-point stride.
        if (content.getBinaryBodyReference("POSITION") != null) {
            BinaryBodyReference positionBBR = content.getBinaryBodyReference("POSITION");
            int positionStart = positionBBR.getByteOffset();
            upAxis = GLTFUpAxis.Z;
            // The RTC_CENTER translation is applied on top of the model matrix, so stored
            // positions are relative to that centre.
            if (content.hasRTCCenter) {
                baseMatrix = FeatureTable.calculateModelMatrix(
                        baseTransform,
                        upAxis).mulByTranslation(rtcCenter);
            } else {
                baseMatrix = FeatureTable.calculateModelMatrix(
                        baseTransform,
                        upAxis);
            }
            for (int index = 0; index < pointsLength; index++) {
                // A fresh reader over just this point's bytes; positionStart then advances by one
                // stride.
                BinaryDataReader positionReader = getBinaryData(positionStart,positionBBR);
                positionStart += positionBBR.getByteLength();
                double x = positionReader.readFloat();
                double y = positionReader.readFloat();
                double z = positionReader.readFloat();
                // Transformed to world space in double precision before splitting, e.g. point 2
                // with 11 floats per vertex writes slots 22 to 28.
                Vector3d pointPosition = Vector3d.getPooledInstance().set(x, y, z).mul(baseMatrix);
                Vector3[] twoFloats = MathUtilsD.doubleToTwoFloats(pointPosition);
                Vector3 hightPrecision = twoFloats[0];
                Vector3 lowPrecision = twoFloats[1];
                // Reallocated if dispose nulled the array during this job, so the writes below do
                // not fail.
                if (verticesArray == null){
                    verticesArray = new float[vertexLength * pointsLength];
                }
                // Slot 0 feeds the a_pointId attribute.
                verticesArray[index * vertexLength] = pntsId;
                verticesArray[index * vertexLength + 1] = hightPrecision.x;
                verticesArray[index * vertexLength + 2] = hightPrecision.y;
                verticesArray[index * vertexLength + 3] = hightPrecision.z;
                verticesArray[index * vertexLength + 4] = lowPrecision.x;
                verticesArray[index * vertexLength + 5] = lowPrecision.y;
                verticesArray[index * vertexLength + 6] = lowPrecision.z;
                pointPosition.dispose();
                positionReader.close();
            }
            }
            else {
            // Without POSITION, quantized positions are required; missing both throws, which
            // _prepareLoadables logs.
            if (content.getBinaryBodyReference("POSITION_QUANTIZED") == null) {
                throw new Tiles3dException("Either POSITION or POSITION_QUANTIZED must be defined in pnts content");
            }
            BinaryBodyReference positionBBR = content.getBinaryBodyReference("POSITION_QUANTIZED");
            GlobalPropertyCartesian volumeOffsetGPC = content.getGlobalPropertyCartesian("QUANTIZED_VOLUME_OFFSET");
            GlobalPropertyCartesian volumeScaleGPC = content.getGlobalPropertyCartesian("QUANTIZED_VOLUME_SCALE");
            // Unlike the POSITION branch, upAxis is left as set by setUpAxis.
            int positionStart = positionBBR.getByteOffset();
                if (content.hasRTCCenter) {
                    baseMatrix = FeatureTable.calculateModelMatrix(
                            baseTransform,
                            upAxis).mulByTranslation(rtcCenter);
                } else {
                    baseMatrix = FeatureTable.calculateModelMatrix(
                            baseTransform,
                            upAxis);
                }
                for (int index = 0; index < pointsLength; index++) {
                    BinaryDataReader positionReader = getBinaryData(positionStart,positionBBR);
                    positionStart += positionBBR.getByteLength();

                /*
                    0 <= qi <= 65535
                    Xi = (qi / 65535) * QUANTIZED_VOLUME_SCALE - QUANTIZED_VOLUME_OFFSET
                 */
                    Vector3d volumeOffset = (Vector3d) volumeOffsetGPC.getContent();
                    Vector3d volumeScale = (Vector3d) volumeScaleGPC.getContent();
                    // Three little-endian shorts per point, e.g. a stored 32767 with scale 100 and
                    // offset 10 gives 32767/65535*100-10, about 39.999.
                    double x = (((double) positionReader.readShort() / 65535) * volumeScale.x) - volumeOffset.x;
                    double y = (((double) positionReader.readShort() / 65535) * volumeScale.y) - volumeOffset.y;
                    double z = (((double) positionReader.readShort() / 65535) * volumeScale.z) - volumeOffset.z;
                    Vector3d pointPosition = Vector3d.getPooledInstance().set(x, y, z).mul(baseMatrix);
                    Vector3[] twoFloats = MathUtilsD.doubleToTwoFloats(pointPosition);
                    Vector3 hightPrecision = twoFloats[0];
                    Vector3 lowPrecision = twoFloats[1];
                    if (verticesArray == null){
                        verticesArray = new float[vertexLength * pointsLength];
                    }
                    verticesArray[index * vertexLength] = pntsId;
                    verticesArray[index * vertexLength + 1] = hightPrecision.x;
                    verticesArray[index * vertexLength + 2] = hightPrecision.y;
                    verticesArray[index * vertexLength + 3] = hightPrecision.z;
                    verticesArray[index * vertexLength + 4] = lowPrecision.x;
                    verticesArray[index * vertexLength + 5] = lowPrecision.y;
                    verticesArray[index * vertexLength + 6] = lowPrecision.z;
                    pointPosition.dispose();
                    volumeOffset.dispose();
                    volumeScale.dispose();
                    positionReader.close();
                }
            }
        }

    private void prepareColorLoadables() throws IOException, Tiles3dException {
        if(content.hasColors) {
            // RGBA takes priority over RGB, which takes priority over RGB565; like positions, each
            // point gets its own reader over one stride of bytes.
            if (content.getBinaryBodyReference("RGBA") != null) {
                BinaryBodyReference colorBBR = content.getBinaryBodyReference("RGBA");
                int colorStart = colorBBR.getByteOffset();
                for(int index = 0;index < pointsLength;index++){
                    BinaryDataReader colorReader = getBinaryData(colorStart,colorBBR);
                    colorStart += colorBBR.getByteLength();

                    float r = (float) colorReader.readByte();
                    float g = (float) colorReader.readByte();
                    float b = (float) colorReader.readByte();
                    float a = (float) colorReader.readByte();
                    if(verticesArray == null) {
                        verticesArray = new float[vertexLength * pointsLength];
                    }
                    // Channels are scaled toward 0..1, e.g. byte 102 gives 0.4.
                    verticesArray[index * vertexLength + 7] = Math.abs(r) / 255;
                    verticesArray[index * vertexLength + 8] = Math.abs(g) / 255;
                    verticesArray[index * vertexLength + 9] = Math.abs(b) / 255;
                    verticesArray[index * vertexLength + 10] = Math.abs(a) / 255;
                    colorReader.close();
                }
            } else if (content.getBinaryBodyReference("RGB") != null) {
                BinaryBodyReference colorBBR = content.getBinaryBodyReference("RGB");
                int colorStart = colorBBR.getByteOffset();
                for(int index = 0;index < pointsLength;index++){
                    BinaryDataReader colorReader = getBinaryData(colorStart,colorBBR);
                    colorStart += colorBBR.getByteLength();
                    float r = (float) colorReader.readByte();
                    float g = (float) colorReader.readByte();
                    float b = (float) colorReader.readByte();
                    if (verticesArray == null){
                        verticesArray = new float[vertexLength * pointsLength];
                    }
                    verticesArray[index * vertexLength + 7] = Math.abs(r) / 255;
                    verticesArray[index * vertexLength + 8] = Math.abs(g) / 255;
                    verticesArray[index * vertexLength + 9] = Math.abs(b) / 255;
                    // RGB has no alpha, so points are written fully opaque.
                    verticesArray[index * vertexLength + 10] = 1;
                    colorReader.close();
                }
            }else if (content.getBinaryBodyReference("RGB565") != null){
                BinaryBodyReference colorBBR = content.getBinaryBodyReference("RGB565");
                int colorStart = colorBBR.getByteOffset();
                for(int index = 0;index < pointsLength;index++){
                    byte[] color565Byte = Arrays.copyOfRange(content.getFTBinary(),colorStart,colorStart + colorBBR.getByteLength());
                    int k = 0;
                    byte[] completeColorByte = new byte[color565Byte.length + 8];
                    for (int j = 0; j < completeColorByte.length; j++) {
                        if(j%8 == 0 || j%8 == 1 || j == 2 || j == 18) {
                            completeColorByte[j] = 0;
                        } else {
                            completeColorByte[j] = color565Byte[k];
                            k++;
                        }
                    }
                    NativeBinaryData colorData = new NativeBinaryData(completeColorByte);
                    BinaryDataReader colorReader = BinaryDataReader.create(colorData, BinaryDataReader.Endian.LITTLE);
                    colorStart += colorBBR.getByteLength();
                    float r = (float) colorReader.readByte();
                    float g = (float) colorReader.readByte();
                    float b = (float) colorReader.readByte();
                    if(verticesArray == null) {
                        verticesArray = new float[vertexLength * pointsLength];
                    }
                    verticesArray[index * vertexLength + 7] = Math.abs(r) / 255;
                    verticesArray[index * vertexLength + 8] = Math.abs(g) / 255;
                    verticesArray[index * vertexLength + 9] = Math.abs(b) / 255;
                    verticesArray[index * vertexLength + 10] = 255;
                    colorReader.close();
                }
            }else {
                // hasColors with none of the three colour properties is an error, logged by
                // _prepareLoadables.
                throw new Tiles3dException("The content has color but did not find color properties");
            }
        }
        else {
            // Without colours every point gets opaque red, (1, 0, 0, 1).
            if (verticesArray == null) {
                verticesArray = new float[vertexLength * pointsLength];
            }

            for (int index = 0; index < pointsLength; index++) {
                verticesArray[index * vertexLength + 7] = 1;
                verticesArray[index * vertexLength + 8] = 0;
                verticesArray[index * vertexLength + 9] = 0;
                verticesArray[index * vertexLength + 10] = 1;
            }

        }
    }

    private void prepareNormalLoadables() throws Tiles3dException, IOException {
        if(content.hasNormals){
            // NORMAL takes priority over NORMAL_OCT16P; normals fill slots 11-13, which exist only
            // when vertexLength is 14.
            if (content.getBinaryBodyReference("NORMAL") != null) {
                BinaryBodyReference normalBBR = content.getBinaryBodyReference("NORMAL");
                int normalStart = normalBBR.getByteOffset();
                for(int index = 0;index < pointsLength;index++){
                    BinaryDataReader normalReader = getBinaryData(normalStart,normalBBR);
                    normalStart += normalBBR.getByteLength();

                    // Three little-endian floats per point, copied without normalizing.
                    float x = normalReader.readFloat();
                    float y = normalReader.readFloat();
                    float z = normalReader.readFloat();
                    if(verticesArray == null) {
                        verticesArray = new float[vertexLength * pointsLength];
                    }
                    verticesArray[index * vertexLength + 11] = x;
                    verticesArray[index * vertexLength + 12] = y;
                    verticesArray[index * vertexLength + 13] = z;
                    normalReader.close();
                }
            }
            else if (content.getBinaryBodyReference("NORMAL_OCT16P") != null){
                BinaryBodyReference normalBBR = content.getBinaryBodyReference("NORMAL_OCT16P");
                int normalStart = normalBBR.getByteOffset();
                for(int index = 0;index < pointsLength;index++){
                    BinaryDataReader normalReader = getBinaryData(normalStart,normalBBR);
                    normalStart += normalBBR.getByteLength();

                    // Two bytes per point, decoded by octDecode over the range 0..255.
                    int octEncoded_x = (int) normalReader.readByte();
                    int octEncoded_y = (int) normalReader.readByte();
                    Vector3d decode = octDecode(octEncoded_x,octEncoded_y,255);
                    if (verticesArray == null){
                        verticesArray = new float[vertexLength * pointsLength];
                    }
                    verticesArray[index * vertexLength + 11] = (float) decode.x;
                    verticesArray[index * vertexLength + 12] = (float) decode.y;
                    verticesArray[index * vertexLength + 13] = (float) decode.z;
                    normalReader.close();
                }
            }else {
                throw new Tiles3dException("content has normal but did not find normal properties");
            }
        }
    }


    private boolean pointsLengthFitsBinary() {
        // Rejects a negative count and one whose float array size would overflow an int; the long
        // cast keeps the product exact.
        if (pointsLength < 0 || (long) vertexLength * pointsLength > Integer.MAX_VALUE) {
            return false;
        }
        // Zero points need no position data, so the checks below are skipped.
        if (pointsLength == 0) {
            return true;
        }
        // Same lookup order as preparePositionLoadables: POSITION first, then POSITION_QUANTIZED.
        BinaryBodyReference positionBBR = content.getBinaryBodyReference("POSITION");
        if (positionBBR == null) {
            positionBBR = content.getBinaryBodyReference("POSITION_QUANTIZED");
        }
        if (positionBBR == null || positionBBR.getByteOffset() < 0 || positionBBR.getByteLength() <= 0) {
            return false;
        }
        byte[] ftBinary = content.getFTBinary();
        // Every point's position must lie inside the binary, e.g. offset 0, stride 12 and 100
        // points need at least 1200 bytes; long math avoids int overflow.
        long end = positionBBR.getByteOffset() + (long) pointsLength * positionBBR.getByteLength();
        return ftBinary != null && end <= ftBinary.length;
    }

    public Vector3d getRTCCenter(){
        return rtcCenter;
    }

    @Override
    public DrawState[] getDrawStates() {
        return drawStates;
    }

    public int getPickStartValue() {
        return pickId;
    }
    public void setPickStartValue(int pickId) { this.pickId = pickId; }
    public void setIsTerrain(boolean terrainDataset) {
    }
    public void setAlphaProvider(Cslt3DTilesDataset dataset) {
    }

    /**
     * Decodes an oct-encoded unit vector from two integers in 0..rangeMax; a rangeMax outside
     * 1..255 falls back to 255, and inputs outside the range throw.
     */
    public Vector3d octDecode(int x, int y,int rangeMax) throws Tiles3dException {
        Vector3d result = new Vector3d();
        if (rangeMax < 1 || rangeMax > 255) {
            rangeMax = 255;
        }
        if (x < 0 || x > rangeMax || y < 0 || y > rangeMax) {
            throw new Tiles3dException("the input values must be unsigned normalized integers between 0 and " + rangeMax);
        }
        // Maps each input linearly to -1..1, e.g. 0 gives -1 and rangeMax gives 1.
        result.x = MathUtils.clamp(x, 0.0, rangeMax) / rangeMax * 2.0 - 1.0;
        result.y = MathUtils.clamp(y, 0.0, rangeMax) / rangeMax * 2.0 - 1.0;
        // z is what remains after the x and y magnitudes; a negative z means the point lies on the
        // folded lower half of the octahedron.
        result.z = 1.0 - (Math.abs(result.x) + Math.abs(result.y));
        if (result.z < 0.0) {
            // oldX is kept because x is overwritten before y needs it. E.g. x = y = 255 gives (1,
            // 1, -1), which folds to (0, 0, -1) and normalizes to (0, 0, -1).
            double oldX = result.x;
            result.x = (1.0 - Math.abs(result.y)) * (oldX < 0.0 ? -1.0 : 1.0);
            result.y = (1.0 - Math.abs(oldX)) * (result.y < 0.0 ? -1.0 : 1.0);
        }
        result.normalize();
        return result;
    }

    public BinaryDataReader getBinaryData(int startPosition,FeatureProperty property){

        // Copies property.getByteLength() bytes from the feature-table binary, starting at
        // startPosition, into a new little-endian reader; only the length comes from property.
        // Arrays.copyOfRange pads with zeros past the end of the binary and throws when the start
        // lies beyond it.
        byte[] byteData = Arrays.copyOfRange(content.getFTBinary(),startPosition,startPosition + property.getByteLength());
        NativeBinaryData binaryData = new NativeBinaryData(byteData);
        BinaryDataReader binaryReader = BinaryDataReader.create(binaryData, BinaryDataReader.Endian.LITTLE);
        return binaryReader;
    }
}

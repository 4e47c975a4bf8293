/*
 * Holds the camera, viewport, lighting and per-frame flags for one rendered scene, and derives
 * from them the matrices and vectors the renderer reads. Each derived value lives in a
 * TimeBasedObject whose timestamp is sceneUpdated. Their computeObject methods chain through the
 * public getters: view and perspective feed view-perspective and its inverse, and view and model
 * feed model-view, which in turn feeds its inverse-transpose, the model-view-perspective variants
 * and the orthographic product. Within this class sceneUpdated changes only in updateCamera and in
 * update, which copies it from another state. A copy shares camera, viewport, model matrix and
 * lighting with its source but keeps its own holders. getView2DBounds and getView2D project screen
 * corners onto the globe from Context to bound the visible area in degrees.
 */
package net.dorroria.map3d.renderer.scene;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.TimeUtils;

import net.dorroria.map3d.caching.TimeBasedObject;
import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.geometry.Geodetic3d;
import net.dorroria.map3d.core.geometry.Rectangle;
import net.dorroria.map3d.core.math.matrices.Matrix3d;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.quaternions.Quaternion;
import net.dorroria.map3d.core.math.vectors.Vector3d;

public class SceneState {
    /**
     * Frame counter, raised only by incrementFrameNumber and overwritten by update. updateCamera
     * copies its current value into sceneUpdateFrame.
     */
    private long frameNum;
    private Camera camera;
    private Viewport viewport;
    private LightingCoefficients lightingCoefficients;

    /**
     * The derived values below are TimeBasedObject holders built in init. Each one reports
     * sceneUpdated as its timestamp and computes its value from the camera or from other holders
     * through the public getters.
     */
    private TimeBasedObject<Matrix4d> orthographicMatrix;
    private TimeBasedObject<Matrix4d> perspectiveMatrix;
    /**
     * A plain reference rather than a holder: setModelMatrix swaps it, and a SceneState built with
     * the copy constructor shares the same object.
     */
    private Matrix4d modelMatrix;
    private TimeBasedObject<Matrix4d> viewMatrix;
    private TimeBasedObject<Matrix4d> viewPerspectiveMatrix;
    private TimeBasedObject<Matrix4d> inverseViewPerspectiveMatrix;
    private TimeBasedObject<Matrix4d> modelViewMatrix;
    private TimeBasedObject<Matrix3d> modelViewInverseTransposeMatrix;
    private TimeBasedObject<Matrix4d> modelViewMatrixRTE;
    private TimeBasedObject<Matrix4d> modelViewPerspectiveMatrix;
    private TimeBasedObject<Matrix4d> modelViewPerspectiveMatrixRTE;
    private TimeBasedObject<Matrix4d> modelViewOrthographicMatrix;
    /**
     * Only stored, exposed and carried across by update. It stays null until
     * set3dTilesModelTransformMatrix is called.
     */
    private Matrix4d tiles3dModelTransformMatrix;

    private TimeBasedObject<Matrix4d> viewRotation;
    /**
     * A constant vector created once in init with no timestamp. sunDirectionRTE derives the
     * view-rotated direction from it.
     */
    private Vector3d sunDirection;
    private TimeBasedObject<Vector3d> sunDirectionRTE;

    private TimeBasedObject<Geodetic3d> cameraGeodetic3d;

    // field for storing the timestamp when the scene was last updated
    private long sceneUpdated = 0;
    /**
     * Takes the same nanoTime value as sceneUpdated, but only when updateCamera runs with
     * isUserInput true. Updates flagged as not user input leave it at the earlier time.
     */
    private long userInitiatedSceneUpdated = 0;
    /**
     * Frame number of the last updateCamera call. It is -1 until the first call, which differs
     * from every frame number counted up from 0.
     */
    private long sceneUpdateFrame = -1;

    // Provide an alternate frustum which will be set when using the camera
    // This provides a way to make the culling volume larger than the surf surface so we can
    // see data outside the viewing frustum, but near the edges
    private PerspectiveFrustum customFrustum;
    /**
     * The picking flags are only stored here and copied by update; this class never reads them
     * itself.
     */
    private boolean isPicking;
    private boolean isDepthPicking;

    /**
     * Both flags are only stored and exposed. clearDepthBuffer starts true, from its initializer
     * and again in the root constructor.
     */
    private boolean viewportChanged;
    private boolean clearDepthBuffer = true;

    /**
     * Package-private root constructor, so states with their own viewport and camera come from
     * this package, as SceneController does. The viewport is built first because the camera is
     * constructed around it.
     */
    SceneState() {
        this.viewport = new Viewport();
        this.camera = new Camera(this.viewport);
        this.modelMatrix = new Matrix4d();
        this.isPicking = false;
        this.isDepthPicking = false;

        // Default coefficients, passed to LightingCoefficients as given. setLightingCoefficients
        // can replace the whole object.
        this.lightingCoefficients = new LightingCoefficients(
            0.25f,
            0.05f,
            0.75f,
            12.0f
        );
        this.viewportChanged = false;
        this.clearDepthBuffer = true;

        // init runs last so that camera and modelMatrix already exist before any holder reads
        // them.
        this.init();
    }

    /**
     * Shares viewport, camera, model matrix and lighting with s by reference, so camera changes
     * made through either state are seen by both. Frame counters start at 0, 0, 0 and -1 and
     * picking flags at false until update(s) copies them.
     */
    public SceneState(SceneState s) {
        this.viewport = s.viewport;
        this.camera = s.camera;
        this.modelMatrix = s.modelMatrix;
        this.lightingCoefficients = s.lightingCoefficients;

        // Fresh holders are created for this instance, so they report this state's own
        // sceneUpdated rather than that of s.
        this.init();
    }

    /**
     * Creates one holder per derived value; sunDirection alone is set directly as a plain vector.
     */
    private void init() {
        this._initOrthographicMatrix();
        this._initPerspectiveMatrix();
        this._initViewMatrix();
        this._initViewPerspectiveMatrix();
        this._initInverseViewPerspectiveMatrix();
        this._initModelViewMatrix();
        this._initModelViewInverseTransposeMatrix();
        this._initModelViewMatrixRTE();
        this._initModelViewPerspectiveMatrix();
        this._initModelViewPerspectiveMatrixRTE();
        this._initModelViewOrthographicMatrix();

        this._initViewRotation();
        this._initSunDirection();
        this._initSunDirectionRTE();
        this._initCameraGeodetic3d();
    }

    public Camera getCamera() {
        return this.camera;
    }

    /**
     * The nanoTime of the latest updateCamera call, or a value copied by update; 0 before either
     * happens.
     */
    public long getSceneUpdated () {
        return this.sceneUpdated;
    }

    /**
     * Equals getSceneUpdated only when the latest updateCamera call was flagged as user input.
     */
    public long getUserInitiatedSceneUpdated() {
        return this.userInitiatedSceneUpdated;
    }

    public Vector3d getCameraLightPosition() {
        // The light is placed at the camera's eye position
        return this.camera.getEye();
    }

    public Viewport getViewport() {
        return this.viewport;
    }

    public Matrix4d getModelMatrix() {
        return this.modelMatrix;
    }

    /**
     * Replacing the model matrix does not change sceneUpdated, the timestamp every model-view
     * holder reports. Only a later updateCamera or update call gives them a new one.
     */
    public void setModelMatrix(Matrix4d m) {
        this.modelMatrix = m;
    }

    public LightingCoefficients getLightingCoefficients() {
        return this.lightingCoefficients;
    }

    public void setLightingCoefficients(LightingCoefficients l) {
        this.lightingCoefficients = l;
    }

    public Matrix4d computeViewportTransformationMatrix(int viewportLeft,
                                                        int viewportTop,
                                                        int viewportWidth,
                                                        int viewportHeight,
                                                        double depthRangeNear,
                                                        double depthRangeFar) {
        // Each axis is scaled by half its range and shifted to the range's centre, so -1 to 1 maps
        // onto the viewport and depth range. Example: viewport 0, 0, 800, 600 with depth 0 to 1
        // gives halfWidth 400, halfHeight 300, halfDepth 0.5 and centre (400, 300, 0.5). With the
        // rows as written, x = -1 maps to 400 * -1 + 400 = 0 and x = 1 maps to 800.
        double halfWidth = viewportWidth * 0.5;
        double halfHeight = viewportHeight * 0.5;
        double halfDepth = (depthRangeFar - depthRangeNear) * 0.5;
        double x = viewportLeft + halfWidth;
        double y = viewportTop + halfHeight;
        double z = depthRangeNear + halfDepth;

        return new Matrix4d(
            new double[] {
                halfWidth, 0.0, 0.0, x,
                0.0, halfHeight, 0.0, y,
                0.0, 0.0, halfDepth, z,
                0.0, 0.0, 0.0, 1.0
            }
        );
    }

    public Matrix4d computeViewportOrthographicMatrix(int viewportLeft,
                                                      int viewportTop,
                                                      int viewportWidth,
                                                      int viewportHeight) {

        // A thin wrapper over setToOrtho2D that returns a new matrix on every call; nothing is
        // cached or tied to sceneUpdated.
        return new Matrix4d().setToOrtho2D(viewportLeft, viewportTop, viewportWidth, viewportHeight);
    }

    public Matrix4d getOrthographicMatrix() {
        return this.orthographicMatrix.get();
    }

    private void _initOrthographicMatrix() {
        this.orthographicMatrix = new TimeBasedObject<Matrix4d>() {
            @Override
            public long getTimestamp() {
                return SceneState.this.sceneUpdated;
            }

            @Override
            public Matrix4d computeObject() {
                // Orthographic projection built from the camera's six orthographic bounds, read
                // again on each computation.
                return new Matrix4d()
                    .setToOrtho(
                        SceneState.this.camera.getOrthographicLeft(),
                        SceneState.this.camera.getOrthographicRight(),
                        SceneState.this.camera.getOrthographicBottom(),
                        SceneState.this.camera.getOrthographicTop(),
                        SceneState.this.camera.getOrthographicNear(),
                        SceneState.this.camera.getOrthographicFar()
                    );
            }
        };
    }

    public Matrix4d getPerspectiveMatrix() {
        return this.perspectiveMatrix.get();
    }


    private void _initPerspectiveMatrix() {
        this.perspectiveMatrix = new TimeBasedObject<Matrix4d>() {
            @Override
            public long getTimestamp() {
                return SceneState.this.sceneUpdated;
            }

            @Override
            public Matrix4d computeObject() {
                // Perspective projection built from the camera's near and far planes, vertical
                // field of view and aspect ratio, handed to setToProjectionRad in that order.
                double near = SceneState.this.camera.getPerspectiveNear();
                double far = SceneState.this.camera.getPerspectiveFar();
                double fovY = SceneState.this.camera.getFieldOfViewY();
                double aspectRatio = SceneState.this.camera.getAspectRatio();
                return new Matrix4d()
                    .setToProjectionRad(
                        near,
                        far,
                        fovY,
                        aspectRatio
                    );
            }
        };
    }

    public Matrix4d getViewMatrix() {
        return this.viewMatrix.get();
    }

    private void _initViewMatrix() {
        this.viewMatrix = new TimeBasedObject<Matrix4d>() {
            @Override
            public long getTimestamp() {
                return SceneState.this.sceneUpdated;
            }

            @Override
            public Matrix4d computeObject() {
                Vector3d eye = SceneState.this.camera.getEye();
                Vector3d center = SceneState.this.camera.getTarget();
                Vector3d normUp = SceneState.this.camera.getUp();
                // A look-at matrix from the camera eye toward its target, using the camera's up
                // vector.
                return new Matrix4d().setToLookAt(eye, center, normUp);
            }
        };
    }

    public Matrix4d getViewPerspectiveMatrix() {
        return this.viewPerspectiveMatrix.get();
    }

    private void _initViewPerspectiveMatrix() {
        this.viewPerspectiveMatrix = new TimeBasedObject<Matrix4d>() {
            @Override
            protected long getTimestamp() {
                return SceneState.this.sceneUpdated;
            }

            @Override
            protected Matrix4d computeObject() {
                Matrix4d perspectiveMatrix = SceneState.this.getPerspectiveMatrix();
                Matrix4d viewMatrix = SceneState.this.getViewMatrix();

                // Perspective times view: a new Matrix4d built from the perspective matrix
                // receives mul with the view matrix. Reading this holder pulls both source
                // holders.
                return new Matrix4d(perspectiveMatrix)
                    .mul(viewMatrix);
            }
        };
    }

    public Matrix4d getInverseViewPerspectiveMatrix() {
        return this.inverseViewPerspectiveMatrix.get();
    }

    private void _initInverseViewPerspectiveMatrix() {
        this.inverseViewPerspectiveMatrix = new TimeBasedObject<Matrix4d>() {
            @Override
            protected long getTimestamp() {
                return SceneState.this.sceneUpdated;
            }

            @Override
            protected Matrix4d computeObject() {
                Matrix4d viewPerspectiveMatrix = SceneState.this.getViewPerspectiveMatrix();
                // Inverse of the view-perspective product, computed by inv on a new matrix built
                // from it. Reading it in turn pulls the perspective and view holders.
                return new Matrix4d(viewPerspectiveMatrix).inv();
            }
        };
    }

    public Matrix4d getModelViewMatrix() {
        return this.modelViewMatrix.get();
    }

    private void _initModelViewMatrix() {
        this.modelViewMatrix = new TimeBasedObject<Matrix4d>() {
            @Override
            public long getTimestamp() {
                return SceneState.this.sceneUpdated;
            }

            @Override
            public Matrix4d computeObject() {
                Matrix4d viewMatrix = SceneState.this.getViewMatrix();
                Matrix4d modelMatrix = SceneState.this.getModelMatrix();
                // View times model, with the view matrix as the receiver. The model matrix is read
                // through getModelMatrix, so a matrix set by setModelMatrix is used when this
                // computes.
                return new Matrix4d(viewMatrix).mul(modelMatrix);
            }
        };
    }

    public Matrix3d getModelViewInverseTransposeMatrix() {
        return this.modelViewInverseTransposeMatrix.get();
    }

    private void _initModelViewInverseTransposeMatrix() {
        this.modelViewInverseTransposeMatrix = new TimeBasedObject<Matrix3d>() {
            // The scratch matrices are allocated once per holder and overwritten on each
            // computation instead of allocating new ones.
            private Matrix3d scratch3 = new Matrix3d();
            private Matrix4d scratch4 = new Matrix4d();

            @Override
            public long getTimestamp() {
                return SceneState.this.sceneUpdated;
            }

            @Override
            public Matrix3d computeObject() {
                Matrix4d modelView = SceneState.this.getModelViewMatrix();

                // The model-view matrix is loaded into scratch4 and inverted, its rotation is
                // taken into the 3x3 scratch3, and that is transposed to give the result.
                scratch4.set(modelView).inv().getRotation(scratch3);
                return scratch3.transpose();
            }
        };
    }

    public Matrix4d getModelViewMatrixRTE() {
        return this.modelViewMatrixRTE.get();
    }

    private void _initModelViewMatrixRTE() {
        this.modelViewMatrixRTE = new TimeBasedObject<Matrix4d>() {
            @Override
            public long getTimestamp() {
                return SceneState.this.sceneUpdated;
            }

            @Override
            public Matrix4d computeObject() {
                Matrix4d mv = SceneState.this.getModelViewMatrix();

                // The array repeats mv.val[0] through mv.val[11], puts zeros where mv.val[12] to
                // mv.val[14] stood and keeps mv.val[15]. Example: val[12..14] = (5, 6, 7) with
                // val[15] = 1 yields the same first twelve entries, then 0, 0, 0, 1.
                Matrix4d temp =  new Matrix4d(new double[] {
                    mv.val[0], mv.val[1], mv.val[2],  mv.val[3],
                    mv.val[4], mv.val[5], mv.val[6],  mv.val[7],
                    mv.val[8], mv.val[9], mv.val[10], mv.val[11],
                    0.0,      0.0,      0.0,       mv.val[15]
                });

                return temp;
            }
        };
    }

    public Matrix4d getModelViewPerspectiveMatrix() {
        return this.modelViewPerspectiveMatrix.get();
    }

    private void _initModelViewPerspectiveMatrix() {
        this.modelViewPerspectiveMatrix = new TimeBasedObject<Matrix4d>() {
            @Override
            public long getTimestamp() {
                return SceneState.this.sceneUpdated;
            }

            @Override
            public Matrix4d computeObject() {
                Matrix4d perspectiveMatrix = SceneState.this.getPerspectiveMatrix();
                Matrix4d modelViewMatrix = SceneState.this.getModelViewMatrix();

                // Perspective times model-view, with a new matrix built from the perspective one
                // as the receiver.
                return new Matrix4d(perspectiveMatrix).mul(modelViewMatrix);
            }
        };
    }

    public Matrix4d getModelViewPerspectiveMatrixRTE() {
        return this.modelViewPerspectiveMatrixRTE.get();
    }

    private void _initModelViewPerspectiveMatrixRTE() {
        this.modelViewPerspectiveMatrixRTE = new TimeBasedObject<Matrix4d>() {
            @Override
            public long getTimestamp() {
                return SceneState.this.sceneUpdated;
            }

            @Override
            public Matrix4d computeObject() {
                Matrix4d perspectiveMatrix = SceneState.this.getPerspectiveMatrix();
                Matrix4d modelViewMatrixRTE = SceneState.this.getModelViewMatrixRTE();

                // The same product as getModelViewPerspectiveMatrix, but with the model-view
                // variant whose entries 12 to 14 are zeroed.
                return new Matrix4d(perspectiveMatrix).mul(modelViewMatrixRTE);
            }
        };
    }

    public Matrix4d getModelViewOrthographicMatrix() {
        return this.modelViewOrthographicMatrix.get();
    }

    private void _initModelViewOrthographicMatrix() {
        this.modelViewOrthographicMatrix = new TimeBasedObject<Matrix4d>() {
            @Override
            public long getTimestamp() {
                return SceneState.this.sceneUpdated;
            }

            @Override
            public Matrix4d computeObject() {
                Matrix4d modelViewMatrix = SceneState.this.getModelViewMatrix();
                Matrix4d orthographicMatrix = SceneState.this.getOrthographicMatrix();

                // Unlike the perspective products, the receiver here is the model-view matrix and
                // the orthographic matrix is the argument.
                return new Matrix4d(modelViewMatrix).mul(orthographicMatrix);
            }
        };
    }

    public Matrix4d getViewRotation() {
        return this.viewRotation.get();
    }

    private void _initViewRotation() {
        this.viewRotation = new TimeBasedObject<Matrix4d>() {
            Quaternion q = new Quaternion();
            Matrix4d m = new Matrix4d();

            @Override
            public long getTimestamp() {
                return SceneState.this.sceneUpdated;
            }

            @Override
            public Matrix4d computeObject() {
                Matrix4d viewMatrix = SceneState.this.getViewMatrix();
                // getRotation fills quaternion q, which then writes itself into m.val. The holder
                // returns its own m, the same object on every computation, so a reference kept by
                // a caller changes when the value is recomputed.
                viewMatrix.getRotation(this.q).toMatrix(this.m.val);

                return this.m;
            }
        };
    }

    public Vector3d getSunDirection() {
        return this.sunDirection;
    }

    // Fixed sun direction vector
    private void _initSunDirection() {
        // The constants are used as given. getSunDirection returns this object itself, so a caller
        // changing it alters what sunDirectionRTE later reads.
        this.sunDirection = new Vector3d(
				0.10035795734112019664356567428852,
				-0.94235772241954318088250546990187,
				0.31920244891693635224314438994947
				);
    }

    public Vector3d getSunDirectionRTE() {
        return this.sunDirectionRTE.get();
    }

    private void _initSunDirectionRTE() {
        this.sunDirectionRTE = new TimeBasedObject<Vector3d>() {
            @Override
            public long getTimestamp() {
                return SceneState.this.sceneUpdated;
            }

            @Override
            public Vector3d computeObject() {
                Vector3d sunDir = SceneState.this.getSunDirection();
                Matrix4d viewRotation = SceneState.this.getViewRotation();

                // A new vector made from sunDirection is multiplied by the view rotation and then
                // normalized.
                return new Vector3d(sunDir).mul(viewRotation).nor();
            }
        };
    }

    public Geodetic3d getCameraGeodetic3d() {
        return this.cameraGeodetic3d.get();
    }

    private void _initCameraGeodetic3d() {
        this.cameraGeodetic3d = new TimeBasedObject<Geodetic3d>() {
            @Override
            public long getTimestamp() {
                return SceneState.this.sceneUpdated;
            }

            @Override
            public Geodetic3d computeObject() {
                // Returns null while Context has no globe. The check runs on each computation, so
                // a globe set later is picked up.
                if(Context.getInstance().getGlobe() == null){
                    return null;
                }
                return Context.getInstance().getGlobe().toGeodetic3d(
                    SceneState.this.camera.getEye()
                );
            }
        };
    }

    public CullingVolume getCullingVolume() {
        // A custom frustum, when set, wins over the camera's perspective frustum.
        return this.customFrustum != null ?
            this.customFrustum.getCullingVolume() : this.camera.getPerspectiveFrustum().getCullingVolume();
    }

    public void setCustomFrustum(PerspectiveFrustum customFrustum) {
        // Passing null returns culling to the camera's own frustum. update also copies this value
        // across from another state.
        this.customFrustum = customFrustum;
    }

    public void updateCamera() {
        this.updateCamera(true);
    }

    public void updateCamera(boolean isUserInput) {
        // sceneUpdated gets the current nanoTime, which every holder reports as its timestamp, and
        // sceneUpdateFrame records the current frame number. The no-argument form passes true, so
        // it also moves userInitiatedSceneUpdated.
        this.sceneUpdated = TimeUtils.nanoTime();
        this.sceneUpdateFrame = this.frameNum;
        if (isUserInput) {
            this.userInitiatedSceneUpdated = this.sceneUpdated;
        }
        // The perspective frustum is refreshed after the timestamp is set, so getCullingVolume
        // reflects the current camera.
        this.camera.updatePerspectiveFrustum();
    }

    public long getFrameNumber() {
        return this.frameNum;
    }

    public void incrementFrameNumber() {
        // Comparing getFrameNumber with getSceneUpdateFrame shows whether updateCamera ran during
        // the current frame.
        this.frameNum++;
    }

    public long getSceneUpdateFrame() {
        return this.sceneUpdateFrame;
    }

    public void update(SceneState s) {
        // Copies counters, timestamps, the custom frustum, picking flags and the tiles transform
        // from s. It does not copy camera, viewport, model matrix, lighting, viewportChanged or
        // clearDepthBuffer. Copying sceneUpdated makes this state's holders report the source's
        // timestamp.
        this.frameNum = s.frameNum;
        this.sceneUpdated = s.sceneUpdated;
        this.sceneUpdateFrame = s.sceneUpdateFrame;
        this.userInitiatedSceneUpdated = s.userInitiatedSceneUpdated;
        this.customFrustum = s.customFrustum;
        this.isPicking = s.isPicking;
        this.isDepthPicking = s.isDepthPicking;
        this.tiles3dModelTransformMatrix = s.tiles3dModelTransformMatrix;
    }

    public boolean isPicking() {
        return this.isPicking;
    }

    public void setPicking(boolean isPicking) {
        this.isPicking = isPicking;
    }

    public boolean isDepthPicking() {
        return isDepthPicking;
    }

    public void setDepthPicking(boolean isDepthPicking) {
        this.isDepthPicking = isDepthPicking;
    }

    // This method acquires a 2D rectangle (in degrees) that bounds the current 3D view
    public Rectangle getView2DBounds() {
        // Projects the four viewport corners onto the ellipsoid and takes the smallest and largest
        // longitude and latitude. It converts them to degrees and widens the result to include the
        // point under the camera. Returns null when a bottom corner misses the globe, or when any
        // corner still misses after the search.
        Geodetic2d bl, br, tl, tr;
        
        Ellipsoid globe = Context.getInstance().getGlobe();
        SceneState state = this;
    
        int viewHeight = state.getViewport().getHeight();

        int viewWidth = state.getViewport().getWidth();

        // make a backup of the bottom line points.
        Vector3d bottomRight3d = state.getCamera().getPointOnEllipsoid(viewWidth, viewHeight, globe);
        // Row viewHeight is the bottom edge and row 0 the top. If either bottom corner misses the
        // globe, no bound can be formed and null is returned.
        Vector3d bottomLeft3d = state.getCamera().getPointOnEllipsoid(0, viewHeight, globe);
        
        if (bottomLeft3d == null || bottomRight3d == null ){
        	return null;
        }
        Vector3d topLeft3d = state.getCamera().getPointOnEllipsoid(0, 0, globe);
        Vector3d topRight3d = state.getCamera().getPointOnEllipsoid(viewWidth, 0, globe);


        // When a top corner misses, the search below looks for the highest row whose left and
        // right ends both hit the globe and uses that row as the top edge.
        if (topLeft3d == null || topRight3d == null) {
            // The search tolerance is one thirty-second of the height, at least one pixel.
            // Example: viewHeight 600 gives 18, and viewHeight 20 gives max(1, 0) = 1.
            int castHeight = Math.max(1, viewHeight/32);
            // binary search for the highest point along the top line and use that point as the upper bound
            {
            	//Set variables to start the binary search on the line from the top
                int lastHeight = 0;
                int currentHeight = viewHeight/2;
                  
                Vector3d lastLeftPoint, lastRightPoint = null; 

                int heightDelta = Math.abs(currentHeight-lastHeight);
                // Starts at the bottom row, already known to hit, so if no tested row hits, the
                // bottom line is also used as the top.
                int highestPoint = viewHeight;
                // Example with viewHeight 600 and castHeight 18: test 300 (hit, move to 150), 150
                // (miss, move to 225), 225 (hit, move to 188), 188 (miss, move to 206), then 206
                // (hit). The step then shrinks to 9 and the loop stops, so the top edge is row
                // 206.
                while (heightDelta>=castHeight)//cast height is the tolerance
                {
                    lastLeftPoint = state.getCamera().getPointOnEllipsoid(0, currentHeight, globe);
                    lastRightPoint = state.getCamera().getPointOnEllipsoid(viewWidth, currentHeight, globe);
                     
                    // The step is the distance from the previously tested row and is halved after
                    // each move, narrowing toward the boundary between hits and misses.
                    heightDelta = Math.abs(currentHeight-lastHeight);
                    lastHeight = currentHeight;
                    	
                    // If both edges hit, the search moves up to smaller row numbers; otherwise it
                    // moves down toward the bottom.
                    if (lastLeftPoint != null && lastRightPoint != null)
                    {
                    	if(currentHeight < highestPoint)
                    	{
                    		highestPoint = currentHeight;
                    	}
                    	currentHeight -= (heightDelta/2);
                    }
                    else {
                    	currentHeight += (heightDelta/2);
                    }
                    heightDelta /= 2;
               	}
                // Re-projects at the chosen row. These points can still be null, which the check
                // below catches.
                topLeft3d  = state.getCamera().getPointOnEllipsoid(0, highestPoint, globe);
                topRight3d = state.getCamera().getPointOnEllipsoid(viewWidth, highestPoint, globe);
            }
        }
        // declare all 2d vectors
        tl = new Geodetic2d(0, 0);
        br = new Geodetic2d(0, 0);
        tr = new Geodetic2d(0, 0);
        bl = new Geodetic2d(0, 0);
        
        if(topLeft3d == null || topRight3d == null || bottomRight3d == null || bottomLeft3d == null)
        	return null;
        

        // toGeodetic2d fills the given Geodetic2d objects. The code treats the values as radians,
        // as the degree conversion further down shows.
        globe.toGeodetic2d(topLeft3d, tl);
        globe.toGeodetic2d(bottomRight3d, br);
        globe.toGeodetic2d(topRight3d, tr);
        globe.toGeodetic2d(bottomLeft3d, bl);

        // Starting at opposite extremes lets the first corner compared set each bound.
        double largestLong = -Double.MAX_VALUE;
        double smallestLong = Double.MAX_VALUE;
        double largestLat = -Double.MAX_VALUE;
        double smallestLat = Double.MAX_VALUE;

        // get furthest extremes in each direction
        if (tl.longitude > largestLong)  largestLong = tl.longitude;
        if (tr.longitude > largestLong)  largestLong = tr.longitude;
        if (bl.longitude > largestLong)  largestLong = bl.longitude;
        if (br.longitude > largestLong)  largestLong = br.longitude;

        if (tl.latitude > largestLat)  largestLat = tl.latitude;
        if (tr.latitude > largestLat)  largestLat = tr.latitude;
        if (bl.latitude > largestLat)  largestLat = bl.latitude;
        if (br.latitude > largestLat)  largestLat = br.latitude;
        if (tl.latitude < smallestLat)  smallestLat = tl.latitude;
        if (tr.latitude < smallestLat)  smallestLat = tr.latitude;
        if (bl.latitude < smallestLat)  smallestLat = bl.latitude;
        if (br.latitude < smallestLat)  smallestLat = br.latitude;
        if (tl.longitude < smallestLong)  smallestLong = tl.longitude;
        if (tr.longitude < smallestLong)  smallestLong = tr.longitude;
        if (bl.longitude < smallestLong)  smallestLong = bl.longitude;
        if (br.longitude < smallestLong)  smallestLong = br.longitude;

        // The arguments are the minimum longitude and latitude followed by the maximum ones, each
        // converted from radians to degrees.
        Rectangle rect = new Rectangle( smallestLong * MathUtils.radiansToDegrees, smallestLat * MathUtils.radiansToDegrees, 
				   largestLong * MathUtils.radiansToDegrees, largestLat * MathUtils.radiansToDegrees );

        // Widens the rectangle to contain the camera's own position on the globe. Example: corners
        // spanning longitudes 10 to 20, with the camera above longitude 22, raise east to 22.
        Geodetic3d camSurface = Context.getInstance().getGlobe().toGeodetic3d(this.getCamera().getEye());
        if (rect!=null){
	        if(rect.east < camSurface.getLongitudeDeg())
	        	rect.east = camSurface.getLongitudeDeg();
	        if(rect.west > camSurface.getLongitudeDeg())
	        	rect.west = camSurface.getLongitudeDeg();
	        if(rect.north < camSurface.getLatitudeDeg())
	        	rect.north = camSurface.getLatitudeDeg();
	        if(rect.south > camSurface.getLatitudeDeg())
	        	rect.south = camSurface.getLatitudeDeg();
        }
        return rect;
    }

    // This method acquires a 2D rectangle (in degrees) spanning the top-left
    // and bottom-right corners of the current 3D view
    public Rectangle getView2D() {

        // Only the top-left and bottom-right projections feed the result. The rectangle runs from
        // the top-left longitude and bottom-right latitude to the bottom-right longitude and
        // top-left latitude, in degrees. It is null when the top-left corner misses the globe.
        Ellipsoid globe = Context.getInstance().getGlobe();
        SceneState state = this;

        // used to get scene viewport width and height
        int width = state.getViewport().getWidth();
        int height = state.getViewport().getHeight();
        Vector3d topLeft3d = state.getCamera().getPointOnEllipsoid(0, 0, globe);
        Vector3d bottomRight3d = state.getCamera().getPointOnEllipsoid(width, height, globe);
        Vector3d topRight3d = state.getCamera().getPointOnEllipsoid(width, 0, globe);
        Vector3d bottomLeft3d = state.getCamera().getPointOnEllipsoid(0, height, globe);

        Geodetic2d tl = new Geodetic2d(0, 0);
        Geodetic2d br = new Geodetic2d(0, 0);

        if (topLeft3d != null) {
            globe.toGeodetic2d(topLeft3d, tl);
            globe.toGeodetic2d(bottomRight3d, br);

            Rectangle rect = new Rectangle( tl.longitude * MathUtils.radiansToDegrees, br.latitude * MathUtils.radiansToDegrees,
                     br.longitude * MathUtils.radiansToDegrees, tl.latitude * MathUtils.radiansToDegrees );
            return rect;
        } else {
            return null;
        }
    }

    public boolean isViewportChanged() {
        return viewportChanged;
    }

    public void setViewportChanged(boolean viewportChanged) {
        this.viewportChanged = viewportChanged;
    }

    public boolean isClearDepthBuffer() {
        return clearDepthBuffer;
    }

    public void setClearDepthBuffer(boolean clearDepthBuffer) {
        this.clearDepthBuffer = clearDepthBuffer;
    }

    public Matrix4d get3dTilesModelTransformMatrix() {
        return tiles3dModelTransformMatrix;
    }

    public void set3dTilesModelTransformMatrix(Matrix4d tiles3dModelTransformMatrix) {
        this.tiles3dModelTransformMatrix = tiles3dModelTransformMatrix;
    }

}

/*
 * Represents one point feature as a single GL point vertex, plus an optional label and icon
 * sprite, with picking support. prepareForRender is polled repeatedly. It first queues a
 * background job that packs the coordinate, split into high and low floats, together with the
 * stroke color into one vertex. Then a foreground job builds the drawing and picking shader
 * programs, and a second foreground job builds the point mesh and draw state; only that last job
 * sets isPrepared. The jobs pass results through shared fields (verticesArray, featureShader,
 * pickShaderProgram) and progress flags, and dispose cancels the tracked jobs and marks the
 * instance disposed. The identifier and heading come from fixed keys in the attribute map, and the
 * style can override the heading.
 */
package net.dorroria.map3d.models;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.math.Vector3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.map3d.context.layers.Feature3DStyle;
import net.dorroria.map3d.core.geometry.Mesh;
import net.dorroria.map3d.core.geometry.Sphere;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.Transforms;
import net.dorroria.map3d.core.math.quaternions.Quaternion;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.models.gltf.ShaderCompiler;
import net.dorroria.map3d.models.model2d.Feature2D;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.drawables.MeshDrawable;
import net.dorroria.map3d.renderer.picking.EntityWithPickableModels;
import net.dorroria.map3d.renderer.picking.PickedFeature;
import net.dorroria.map3d.renderer.renderstate.RenderState;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.renderer.shaders.ShaderCommand;
import net.dorroria.map3d.renderer.shaders.ShaderFactory;
import net.dorroria.map3d.renderer.shaders.ShaderProgram;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.terrain.TerrainMeshDrawable;
import net.dorroria.map3d.ui.components.FeatureSprites;
import net.dorroria.map3d.workqueue.SequentialWorker;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

public class Feature3D implements EntityWithPickableModels, Model {
	
	/**
	 * Static, so the GL point setup in preparePoints runs once per process, shared by all features
	 * rather than repeated per instance.
	 */
	static boolean pointSizePrepare = false;
    private String identifier;
    
	// A point feature only knows the coordinates where it should be placed.
	protected Vector3d coordinates;
    protected Vector3d headingPitchRoll;
    protected Quaternion orientation;
    
	protected RenderState featureRenderState;
	protected DrawState[] drawStates;
	protected List<DrawState> drawStateList;

	/**
	 * _prepareColor loops over this count, while the position and mesh code write and draw exactly
	 * one vertex.
	 */
	protected int pointsLength = 1;
    private Map<String, String> featureData;
	protected boolean loadablesPrepared = false;
	protected boolean shaderPrepared = false;
    protected boolean isPrepared = false;
    protected boolean preparingShader = false;
	protected boolean preparingDrawables = false;
	protected boolean preparingLoadables = false; 
	protected boolean shouldRenderSprites = true;
    protected VertexAttribute[] vertexAttributes;
	//The vertex stride in floats
    protected int vertexLength = 0;
	
	public int index;
	/*
	 * Pending work is stored here
	 */
	protected Set<Cancellable> cancellableWork = new HashSet<Cancellable>();
	/*
	 * Loadables are stored here 
	 */
    protected float[] verticesArray;
    protected short[] indicesArray;
    
    /*
     * Shader is held here
     */
    protected ShaderProgram featureShader;
    protected ShaderProgram pickShaderProgram;

    protected FeatureSprites label; // handles label and icon together
    protected Feature3DStyle style;
    protected Feature2D feature;
	protected boolean disposed = false;
	
	/**
	 * Stays Integer.MIN_VALUE until setPickStartValue assigns a value. The pick shader command
	 * reads the current value on every execute, so later changes take effect without rebuilding
	 * the shader.
	 */
	int pickStart = Integer.MIN_VALUE;
    /**
     * Stays -1 until setBatchId is called, and is read on every execute by the u_batchId shader
     * command, in the same way as pickStart.
     */
    private int batchId = -1;
	protected Sphere boundingSphere;
	/**
	 * The signature also specifies the style of this feature.
	 */
	public Feature3D(Feature2D feature, Map<String, String> data, Feature3DStyle style) {
		// This constructor leaves coordinates, headingPitchRoll, orientation and boundingSphere
		// null; only the four-argument constructor fills them.
		this.style = style;
        this.featureData = data;
        this.feature = feature;
        // Points are depth-tested, write depth, and use standard alpha blending, so a stroke
        // opacity below 1 lets what is behind show through.
        featureRenderState = new RenderState();
		featureRenderState.setDepthMask(true);
		featureRenderState.getDepthTest().setEnabled(true);
		featureRenderState.getBlendState().setToAlphaBlend();
		
		List<VertexAttribute> vertexAttributeList = new ArrayList<VertexAttribute>();
        vertexAttributeList.add(new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_positionHigh"));
        vertexAttributeList.add(new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_positionLow"));
        vertexAttributeList.add(new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "a_color"));
        vertexAttributes = new VertexAttribute[vertexAttributeList.size()];
        vertexAttributes = vertexAttributeList.toArray(vertexAttributes);
        // vertexSize is in bytes, so dividing by 4 gives the stride in floats: (3 + 3 + 4) floats
        // × 4 bytes = 40 bytes, which gives 10. This matches offsets 0–2, 3–5 and 6–9 written by
        // _prepareLoadables and _prepareColor.
        vertexLength = (new VertexAttributes(vertexAttributes).vertexSize / 4);

		drawStateList = new ArrayList<DrawState>();

        parseIdentifier();
	}
	
	public Feature3D(Feature2D feature, Vector3d coordinates, Map<String, String> dataMap, Feature3DStyle style) {
		this(feature, dataMap, style);
		this.coordinates = coordinates;
		
        // Without coordinates no sphere is built, and getBoundingSphere returns null.
        if (this.coordinates != null) {
            initializeBoundingSphere();
        }
        
        parseHeadingPitchRoll();
	}
	
    /**
     * Keys are tried in a fixed order and the first one present wins: a map holding both "ID" and
     * "Label" yields the "ID" value. If none is present, identifier stays null.
     */
    private void parseIdentifier() {
    	// hard coded list here
    	if (featureData.containsKey("id")) {
    		identifier = featureData.get("id");
    	} else if (featureData.containsKey("ID")) {
            identifier = featureData.get("ID");
        } else if (featureData.containsKey("call_sign")) {
            identifier = featureData.get("call_sign");
        } else if (featureData.containsKey("Flight_ID")) {
            identifier = featureData.get("Flight_ID");
        } else if (featureData.containsKey("Label")) {
            identifier = featureData.get("Label");
        }
    }

	/**
	 * Only the heading is derived; pitch and roll stay 0.
	 */
	private void parseHeadingPitchRoll() {
    	double heading = 0;
    	double pitch = 0;
    	double roll = 0;

        Double rotation = null;
    	// adjust rotation based on style rotation property
        if (style != null) {
            rotation = style.getRotation(feature);
        }

        // The style's rotation takes precedence over every attribute key. Both are read as
        // degrees, so a value of 90 becomes π/2 ≈ 1.5708 rad.
        if (rotation != null) {
    		heading = Math.toRadians(rotation);
    	} else { // default to our feature normal attributes
    		// A non-numeric attribute value makes Double.parseDouble throw NumberFormatException
    		// out of the constructor.
    		if (featureData.containsKey("heading")) {
    			heading = Math.toRadians(Double.parseDouble(featureData.get("heading")));
    		} else if (featureData.containsKey("true_heading")) {
    			heading = Math.toRadians(Double.parseDouble(featureData.get("true_heading")));
    		} else if (featureData.containsKey("Heading")) {
    			heading = Math.toRadians(Double.parseDouble(featureData.get("Heading")));
    		}
    	}
    	
        headingPitchRoll = new Vector3d(heading, pitch, roll);
        // The orientation depends on the coordinates, which is why the second constructor assigns
        // them before this runs.
        orientation = Transforms.headingPitchRollQuaternion(coordinates, headingPitchRoll);
    }
    
    protected void initializeBoundingSphere() {
        // Uses a fixed radius of 0.01 around the point, in the same units as the coordinates.
        boundingSphere = new Sphere(coordinates, 0.01);      
    }
	
	/**
	 * Builds the sprite only once, so later calls do nothing while label is non-null, even if
	 * addIcon differs. Textures are ordered with the style's own image first and then each child
	 * style's image; the list stays null when no style yields an image.
	 */
	public void prepareSprites(boolean addIcon) {
		if (label == null) {
			List<Texture> textures = null;
			
			if (addIcon) {
				// see if img from style has content... if so, use for facing texture
				Texture texture = style.getImageAsTexture(feature);
				if (texture != null) {
					if (textures == null) {
						textures = new ArrayList<Texture>();
					}
					textures.add(texture);
				}
				
				if (style.getChildStyles() != null) {
					for (Feature3DStyle childStyle : style.getChildStyles()) {
						Texture childTexture = childStyle.getImageAsTexture(feature);
						if (childTexture != null) {
							if (textures == null) {
								textures = new ArrayList<Texture>();
							}
							textures.add(childTexture);
						}
					}
				}
			}
			
			// With a label expression, the style's text color is applied as RGB with alpha 1.
			// Otherwise the identifier becomes the text and the font color is not set here.
			if (style.getLabelExpression() != null) {
				label = new FeatureSprites(coordinates, style.getLabelExpression(), textures);
				int[] textColor = style.getTextColor();
				label.setFontColor(textColor[0], textColor[1], textColor[2], 1);
			} else {
				label = new FeatureSprites(coordinates, identifier, textures);
			}
		}
	}
	
	@Override
	public void dispose() {
		// cancellableWork holds only the foreground shader and drawable jobs. The background
		// loadables job is not tracked, so the disposed check in _prepareLoadables is what stops
		// it writing positions.
		for (Cancellable c : cancellableWork) {
			c.cancel();
		}
		
		if (label != null) {
		    label.dispose();
		}

		cancellableWork.clear();
		
		drawStateList.clear();
		preparingShader = false;
		preparingDrawables = false;
		disposed = true;
		
		verticesArray = null;
        indicesArray = null;
        
	}
	
	@Override
	public boolean prepareForRender() {
		
		// Once the drawable job has run, every later call returns true at once.
		if (isPrepared){return isPrepared;} 
		
		preparePoints();
		
		// preparingLoadables is never reset, so the background packing job is queued at most once
		// per instance.
		if (!preparingLoadables){
			preparingLoadables = true;
			prepareLoadables();
		}

		// The background job sets loadablesPrepared, so every call returns false here until it
		// finishes, and no GL-side work is queued before then.
		if (!loadablesPrepared){return false;}
		
		// buildDrawablesForScene returns early until the shader job has produced
		// pickShaderProgram, so usually several calls are needed before this returns true.
		prepareShaders();
		buildDrawablesForScene();
		
		return isPrepared;	
	}

	/**
	 * Issues GL calls directly on the calling thread; the static flag limits them to the first
	 * feature that gets here.
	 */
	private void preparePoints() {
		if (!pointSizePrepare) {
			// let the vertex shader set the point size
			Gdx.gl.glEnable(34370);
			// The second capability is enabled only for desktop applications.
			if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
				// point sprites
				Gdx.gl.glEnable(34913);
			}
			pointSizePrepare = true;
		}
	}
	
	/**
	 * Allocates the single-vertex buffer before queuing. The worker fills positions, then color,
	 * and only then sets the flag that prepareForRender polls.
	 */
	private void prepareLoadables() {
		/*
		 * Build the points and store in an array
		 * so render thread can push to GPU
		 */
		verticesArray = new float[vertexLength * 1];
		
        WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {
            @Override
            public void performWork() {
            	_prepareLoadables();
            	_prepareColor();
            	loadablesPrepared = true;
            }
        });
	}

	public void setStyle(Feature3DStyle style3d) {
		this.style = style3d;
	}
	
    private void _prepareLoadables() {
    	// Element 0 (the high part) goes to floats 0–2 and element 1 (the low part) to floats 3–5,
    	// matching the a_positionHigh and a_positionLow order set in the constructor.
    	Vector3[] twoFloats = MathUtilsD.doubleToTwoFloats(coordinates);
        Vector3 hightPrecision = twoFloats[0];
        Vector3 lowPrecision = twoFloats[1];
		// A job that runs after dispose stops here without writing any position.
		if (disposed) {return;}
		
    	if (verticesArray == null) {
		    verticesArray = new float[vertexLength];
    	}
    	
		// populate position info - high and low precision
		verticesArray[vertexLength * 0] = hightPrecision.x;
		verticesArray[vertexLength * 0 + 1] = hightPrecision.y;
		verticesArray[vertexLength * 0 + 2] = hightPrecision.z;
		
		verticesArray[vertexLength * 0 + 3] = lowPrecision.x;
		verticesArray[vertexLength * 0 + 4] = lowPrecision.y;
		verticesArray[vertexLength * 0 + 5] = lowPrecision.z;
	}
	
	/**
	 * Returns only while a shader job is queued and unfinished; the worker clears preparingShader
	 * and sets shaderPrepared when it completes.
	 */
	private void prepareShaders() {
		if (preparingShader && !shaderPrepared) {
			return;
		} 
		preparingShader = true;
		
		Worker shaderSetupWorker = new SequentialWorker() {
			@Override
			public void performWork() {
				_prepareShaders();
				preparingShader = false;
				shaderPrepared = true;
			}
			@Override
			public String getGroup() {
				return "GLTF";
			}
		};
		// Queued on the foreground queue and recorded so that dispose can cancel it.
		cancellableWork.add(WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(shaderSetupWorker));
	}
	
	private void _prepareShaders() {
		// featureShader draws the point. The picking program is generated from the same vertex and
		// fragment sources through ShaderCompiler, with "u_batchId" passed in.
		featureShader = ShaderFactory.getShaderProgramFromAssets("Feature/feature3d.vert", "Feature/feature3d.frag");
		featureShader.configureDepthShader();
		
		String fsString = null;
		String vsString = null;
		
		try {
			// Log-depth is switched off only while the two picking sources are generated, and
			// switched back on afterwards.
			ShaderCompiler.setLogDepthBuffer(false);
			vsString = ShaderCompiler.getShaderWithHeader(
					null, featureShader.getInnerShader().getVertexShaderSource(), true, "u_batchId", false, true);
			fsString = ShaderCompiler.getShaderWithHeader(
					null, featureShader.getInnerShader().getFragmentShaderSource(), false, "u_batchId", false, true);
			ShaderCompiler.setLogDepthBuffer(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// If either source is missing, pickShaderProgram stays null and buildDrawablesForScene
		// keeps returning early.
		if (fsString == null || vsString == null) {return;}
        	
		pickShaderProgram = ShaderFactory.getShaderProgramFromGLSL(vsString, fsString);
        
		// Each uniform is bound only if the compiled program declares it. The commands read
		// pickStart and getBatchId() at execute time and pass them as floats.
		if (pickShaderProgram.hasUniform("cslt_pick_start")) {
			pickShaderProgram.addShaderCommand(new ShaderCommand() {
				
				@Override
				public void execute(ShaderProgram shader, SceneState sceneState) {
					shader.setUniform("cslt_pick_start", (float)pickStart);
				}
			});
		} 
		
        if (pickShaderProgram.hasUniform("u_batchId")) {
            pickShaderProgram.addShaderCommand(new ShaderCommand() {
                @Override
                public void execute(ShaderProgram shader, SceneState sceneState) {
                    shader.setUniform("u_batchId", (float)getBatchId());
                }
            });
        }
        
    }
	
    private void buildDrawablesForScene() {
		
		// preparingDrawables stops a second build job from being queued. A null pickShaderProgram
		// means the shader job has not finished or produced no picking program.
		if (preparingDrawables || pickShaderProgram == null) {
			return;
		}
		
		SequentialWorker buildAndPositionModelsWorker = new SequentialWorker() {
			@Override
			public void performWork() {
				_buildDrawablesForScene();
				
				if (!isPrepared){
				}
				// Set only after the mesh and draw state exist, so when prepareForRender returns
				// true, getDrawStates is non-null.
				isPrepared = true;

			}
			@Override
			public String getGroup() {
				return "Feature3D";
			}
		};
		cancellableWork.add(WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(buildAndPositionModelsWorker));
		preparingDrawables = true;
	}
    
    /**
     * Writes RGBA at floats 6–9 of each vertex. The 0–255 stroke components are divided by 255
     * (255 gives 1.0, 51 gives 0.2), and stroke opacity becomes alpha. With no stroke color, those
     * floats keep Java's default of 0.
     */
    protected void _prepareColor() {
    	if (verticesArray == null) {
		    verticesArray = new float[vertexLength * pointsLength];
    	}
    	
        int[] outlineColor = style.getStrokeColor();
        if (outlineColor != null) {
	    	for (int i = 0; i < pointsLength; i++) {
    			verticesArray[vertexLength * i + 6] = outlineColor[0] / 255.0f;
    			verticesArray[vertexLength * i + 7] = outlineColor[1] / 255.0f;
    			verticesArray[vertexLength * i + 8] = outlineColor[2] / 255.0f;
                verticesArray[vertexLength * i + 9] = (float) style.getStrokeOpacity();
    		}
        }
	}
    
	private void _buildDrawablesForScene() {
		// One vertex and one index, drawn as GL_POINTS; the loop fills the single index 0.
		Mesh pointMesh = new Mesh(true, 1, 1, vertexAttributes);
        pointMesh.setPrimitiveType(GL20.GL_POINTS);

        indicesArray = new short[1];

        int index = 0;
        for (int i = 0; i < 1; i++) {
            indicesArray[index++] = (short) i;
        }

        pointMesh.setVertices(verticesArray);
        pointMesh.setIndices(indicesArray);
		
        MeshDrawable pointMeshDrawable = new TerrainMeshDrawable(pointMesh);
        pointMeshDrawable.setShaderProgram(featureShader);
        pointMeshDrawable.setPickingShaderProgram(pickShaderProgram);

        // Each call appends to drawStateList and rebuilds drawStates from the whole list.
        DrawState drawState = new DrawState(featureRenderState, pointMeshDrawable);
		drawStateList.add(drawState);
		drawStates = drawStateList.toArray(new DrawState[0]);
	}
	
    public Vector3d getCentroidCoordinates() {
        return coordinates;
    }
    
    public Sphere getBoundingSphere() {
        return boundingSphere;
    }

    public Vector3d getHeadingPitchRoll() {
        return headingPitchRoll;
    }
    
    public Quaternion getOrientation() {
        return orientation;
    }
    
	@Override
	public DrawState[] getDrawStates() {
		return drawStates;
	}

    public Map<String, String> getFeatureData() {
        return featureData;
    }
    
    public String getIdentifier() {
        return identifier;
    }
    
    public void setIdentifier(String identifier) {
    		this.identifier = identifier;
    }
    
    public FeatureSprites getFeatureSprites() {
        return label;
    }
    
    public void setFeatureSprites(FeatureSprites label) {
    	this.label = label;
    }
    
    public void setShouldRenderSprites(boolean shouldRenderSprites) {
    	this.shouldRenderSprites = shouldRenderSprites;
    }
    
	@Override
	public boolean equals(Object obj) {
		// basic equality
		if (!(obj instanceof Feature3D)) {
			return false;
		}
		
		Feature3D other = (Feature3D)obj;
		// Only coordinates and style are compared, so two features at the same point with equal
		// styles are equal whatever their attributes or identifier.
		return other.coordinates.equals(coordinates) && style.equals(other.style);
	}

	@Override
	public int getNumberOfPickables() {
		// A single point counts as one pickable, identified by pickStart.
		return 1;
	}

	@Override
	public int getPickStartValue() {
		return pickStart;
	}

	@Override
	public void setPickStartValue(int pickStart) {
		this.pickStart = pickStart;
	}

	@Override
	public PickedFeature getFeatureWithId(int featureId) {
		return null;
	}

	public int getBatchId() {
		return batchId;
	}

	public void setBatchId(int batchId) {
		this.batchId = batchId;
	}
	
	public Feature2D getFeature() {
		return feature;
	}
	public void setFeature(Feature2D feature) {
		this.feature = feature;
	}

    public boolean matchesPixelCoordinates(int pixelX, int pixelY) {
        // Hit testing is done only against the sprite; without a sprite the feature does not match
        // any pixel.
        if (label != null) {
            return label.matchesPixelCoordinates(pixelX, pixelY);
        } else {
            return false;
        }
    }

    public double getDensity() {
        return style.getDensity();
    }
}

/*
 * Reads a batched 3D model file from disk, scans the POSITION data of its mesh primitives for the
 * per-axis minimum and maximum, then converts both corner points in place from Earth-centred
 * Cartesian coordinates to longitude, latitude and altitude on the WGS84 ellipsoid. start drives
 * the run: readModel's result goes to calculateBoundingVolume, which accumulates into the
 * minBounds and maxBounds fields through updateBounds before transformBoundingVolume converts
 * them. The static block installs the thread-local factory and precomputes the ellipsoid constants
 * used by every conversion. A separate main only parses a point cloud file and prepares it for
 * rendering.
 */
package net.dorroria.map3d;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.core.binary.NativeBinaryDataReader;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.models.ModelFactory;
import net.dorroria.map3d.models.ModelParsingException;
import net.dorroria.map3d.models.Type;
import net.dorroria.map3d.models.b3dm.Batched3DModel;
import net.dorroria.map3d.models.gltf.content.Accessor;
import net.dorroria.map3d.models.gltf.content.BufferView;
import net.dorroria.map3d.models.gltf.content.Mesh;
import net.dorroria.map3d.models.gltf.data.NativeBinaryData;
import net.dorroria.map3d.models.pnts.PointCloud;
import net.dorroria.map3d.util.threads.JavaThreadLocalFactory;
import net.dorroria.map3d.util.threads.ThreadLocalFactory;

public class B3DMToTileset {
	private File modelLoc;
	/**
	 * Null until the first position arrives; afterwards holds the running per-axis minimum, and
	 * after transformBoundingVolume it holds longitude and latitude in radians plus altitude.
	 */
	private Vector3d minBounds;
	private Vector3d maxBounds;
	
	/**
	 * Largest WGS84 radius and eccentricity, with their squares cached so ecef2lla need not
	 * recompute them per call.
	 */
	private static final double maxRadius, eccentricity, asq, esq;
	
	static {
		// Runs once when the class loads, so the factory is in place before any model code runs.
		ThreadLocalFactory.IMPL = new JavaThreadLocalFactory();
		
		maxRadius = Ellipsoid.WGS84.getMaxRadius();
		eccentricity = Ellipsoid.WGS84.getEccentricity();
		asq = Math.pow(maxRadius, 2);
		esq = Math.pow(eccentricity, 2);
	}
	
	/**
	 * Maps glTF componentType codes to the byte size used to work out one attribute's size and how
	 * many bytes each component read takes.
	 */
	protected static enum ComponentType {
		/**
		 * Type = BYTE
		 * Size in bytes = 1
		 */
		BYTE(5120, 1),
		/**
		 * Type = UNSIGNED_BYTE
		 * Size in bytes = 2
		 */
		UNSIGNED_BYTE(5121, 2),
		/**
		 * Type = SHORT
		 * Size in bytes = 3
		 */
		SHORT(5122, 3),
		/**
		 * Type = UNSIGNED_SHORT
		 * Size in bytes = 4
		 */
		UNSIGNED_SHORT(5123, 4),
		/**
		 * Type = FLOAT
		 * Size in bytes = 4
		 */
		FLOAT(5126, 4);
		
		private int typeCode;
		private int size;
		
		private ComponentType(int typeCode, int numOfComponents) {
			this.typeCode = typeCode;
			this.size = numOfComponents;
		}
		
		protected int getTypeCode() {
			return typeCode;
		}
		
		protected int getSize() {
			return size;
		}
		
		/*
		 * Get the ComponentType from the supplied code; can be null if not found
		 */
		protected static ComponentType getTypeFromCode(int code) {
			// Linear scan over the constants; for example, code 5126 returns FLOAT, while a code
			// with no constant leaves ret null.
			ComponentType ret = null;
			
			for(ComponentType t : ComponentType.values()) {
				if(code == t.typeCode) {
					ret = t;
					break;
				}
			}
			
			return ret;
		}
	}
	
	public B3DMToTileset(File modelLoc) {
		super();
		
		this.modelLoc = modelLoc;
		
		// The native reader is initialised before any file is parsed.
		NativeBinaryDataReader.init();
	}
	
	public void start() throws Exception {
		Batched3DModel b3dm = readModel();
		
		calculateBoundingVolume(b3dm);
	}
	
	/**
	 * Returns null, after printing the stack trace, when reading the file or parsing it throws;
	 * start then passes that null to calculateBoundingVolume.
	 */
	private Batched3DModel readModel() {
		Batched3DModel ret = null;
		
		try {
			NativeBinaryData data = new NativeBinaryData(Files.readAllBytes(modelLoc.toPath()));
			data.setMimeType("b3dm");
			
			// The "b3dm" mime type set above lets the factory pick the batched-model parser, so
			// the cast matches what it builds.
			ret = (Batched3DModel)ModelFactory.parseModel(data, null);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ModelParsingException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Visits only primitives that carry a POSITION attribute, feeds each decoded vertex to
	 * updateBounds, and converts the bounds once after every mesh is done.
	 */
	private void calculateBoundingVolume(Batched3DModel b3dm) throws Exception {
		for(Map.Entry<String, Mesh> entry : b3dm.getBgltf().getContent().getMeshes().entrySet()) {
			Mesh mesh = entry.getValue();
			
			for(Mesh.Primitive prim : mesh.getPrimitives()) {
				if(prim.getAttributes().containsKey("POSITION")) {
					Accessor accessor = (Accessor)prim.getAttributes().get("POSITION");
					BufferView buffView = accessor.getBufferView();
					
					//Get array type
					Type type = Type.getTypeFromString(accessor.getType());
					//Get array component type
					ComponentType compType = ComponentType.getTypeFromCode(accessor.getComponentType());
					//Get attribute size
					int attributeSize = type.getNumOfComponents() * compType.size;
					
					//Get accessor and buffer view byte offset
					int accByteOffset = accessor.getByteOffset();
					// Worked example for a VEC3 FLOAT accessor: attributeSize is 3 * 4 = 12; with
					// accessor offset 0 and buffer view offset 24, offset is 24, and the check
					// passes because 0 % 12 is 0. It throws only when both the accessor offset and
					// the combined offset are off a multiple of attributeSize.
					int buffByteOffset = buffView.getByteOffset();
					
					//Get byte offset of position data
					int offset = accByteOffset + buffByteOffset;
					
					//Make sure the offset is byte aligned
					if(accByteOffset % attributeSize != 0 && offset % attributeSize != 0)
						throw new Exception("Accessor and BufferView byte alignment is incorrect");
					
					//Get length of the buffer view
					int byteLength = buffView.getByteLength();
					//Get byte stride of data points
					int byteStride = accessor.getByteStride();
					
					byte[] bytes = null;
					
					ByteArrayInputStream bais = null;
					
					BinaryData data = b3dm.getBgltf().getBody();
					
					// A fresh stream over the whole binary body is opened for each primitive;
					// reads below take bytes from it in sequence.
					bais = (ByteArrayInputStream)data.asStream();
					
					switch(type) {
						default:
							// The counter only sets how many vertices are read: with offset 0,
							// byteLength 36 and stride 12, curr takes 0, 12, 24 and 36, giving
							// four vertices.
							for(int curr=offset; curr<=byteLength; curr+=byteStride) {
								//Create array to hold attribute values
								double[] vals = new double[type.getNumOfComponents()];
								
								//Read in each component of the attribute
								for(int i=0; i<vals.length; i++) {
									bytes = new byte[compType.size];
									// The count returned by read is not checked.
									bais.read(bytes, 0, compType.size);
									
									// Each component is decoded as a little-endian float whatever
									// compType is; getFloat needs four bytes in the array.
									vals[i] = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
								}
								
								//Update the bounds
								updateBounds(new Vector3d(vals));
							}
							
							break;
					}
				}
			}
		}
		
		// Needs at least one position to have been read, since both bounds are still null
		// otherwise.
		transformBoundingVolume();
	}
	
	/**
	 * The first vertex seeds both bounds with copies of its coordinates, so the extremes start
	 * from real data rather than from zero.
	 */
	private void updateBounds(Vector3d vec) {
		if(minBounds == null) {
			minBounds = new Vector3d();
			
			minBounds.x = vec.x;
			minBounds.y = vec.y;
			minBounds.z = vec.z;
		}
		
		if(maxBounds == null) {
			maxBounds = new Vector3d();
			
			maxBounds.x = vec.x;
			maxBounds.y = vec.y;
			maxBounds.z = vec.z;
		}
		
		minBounds.x = Math.min(minBounds.x, vec.x);
		minBounds.y = Math.min(minBounds.y, vec.y);
		minBounds.z = Math.min(minBounds.z, vec.z);
		
		maxBounds.x = Math.max(maxBounds.x, vec.x);
		maxBounds.y = Math.max(maxBounds.y, vec.y);
		maxBounds.z = Math.max(maxBounds.z, vec.z);
	}
	
	/**
	 * Overwrites both Cartesian corners with their geodetic form.
	 */
	private void transformBoundingVolume() {
		ecef2lla(minBounds, minBounds);
		ecef2lla(maxBounds, maxBounds);
	}
	
	/**
	 * Closed-form conversion without iteration: derives the semi-minor axis b from a and e, the
	 * second eccentricity ep, the distance p from the polar axis and an auxiliary angle th, then
	 * latitude, the prime vertical radius N and altitude.
	 */
	private void ecef2lla(Vector3d in, Vector3d out) {
		//Create Vector3d to hold remapped result if not supplied
		if(out == null)
			out = new Vector3d();
		
	    double x = in.x;
	    double y = in.y;
	    double z = in.z;

	    // Calculate conversion constants
	    double b  = Math.sqrt(asq * (1 - esq));
	    double bsq = Math.pow(b, 2);
	    // ep is the second eccentricity, sqrt((a² − b²) / b²).
	    double ep = Math.sqrt((asq - bsq) / bsq);
	    double p  = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
	    // th is an auxiliary angle used to approximate latitude in one step.
	    double th = Math.atan2(maxRadius * z, b * p);
	    
	    // Perform coordinate conversion
	    double lon = Math.atan2(y, x);
	    // Longitude and latitude are in radians.
	    double lat = Math.atan2(
                z + Math.pow(ep, 2) * b * Math.pow(Math.sin(th), 3),
                p - esq * maxRadius * Math.pow(Math.cos(th), 3)
                );
	    // N is the radius of curvature in the prime vertical at the computed latitude.
	    double N   = maxRadius / Math.sqrt(1 - esq * Math.pow(Math.sin(lat), 2));
	    
	    //Calculate altitude
	    double alt = (p / Math.cos(lat)) - N;
	    
	    lon = lon % (2 * Math.PI);
	    
	    // Stored as x = longitude, y = latitude, z = altitude, in the same length unit as
	    // maxRadius.
	    out.set(lon, lat, alt);
	}
	
	/**
	 * Parses a point cloud instead of a batched model and never calls start.
	 */
	public static void main(String[] args) {
		File file = new File("/opt/user/cesium/Apps/SampleData/Cesium3DTiles/PointCloud/PointCloudWithPerPointProperties/pointCloudWithPerPointProperties.pnts");
	    
	    NativeBinaryDataReader.init();
		
		try {
			NativeBinaryData data = new NativeBinaryData(Files.readAllBytes(file.toPath()));
			data.setMimeType("pnts");
			
			PointCloud pc = (PointCloud)ModelFactory.parseModel(data, null);
			pc.getPnts().prepareForRender();
		} catch (ModelParsingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		System.out.println("Done at " + new Date(System.currentTimeMillis()));
	}
}

/*
 * Wraps a libGDX shader program and can build a second, depth-only program from the same vertex
 * source. begin chooses which of the two becomes the active program sp for the current SceneState,
 * binds it, then runs the default uniform commands followed by the user-added ones. Every
 * setUniform variant writes to sp, so calls belong between begin and end, and end unbinds sp and
 * clears it. getUniforms, hasUniform and getInnerShader fall back to the main program when nothing
 * is active, and dispose frees both programs.
 */
package net.dorroria.map3d.renderer.shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.dorroria.map3d.core.Disposable;
import net.dorroria.map3d.core.geometry.Rectangle;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.matrices.Matrix3d;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.core.math.vectors.Vector4d;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.renderer.scene.SceneState;

public class ShaderProgram implements Disposable {

	private static final Logger LOG = LoggerFactory.getLogger(ShaderProgram.class);

	/**
	 * Fragment source used by configureDepthShader: it scales gl_FragCoord.z by four factors,
	 * keeps the fractional parts, then subtracts from each channel the share held by the next one,
	 * so the depth is spread over RGBA.
	 */
	private static final String DEPTH_FRAG = "#version 300 es\n" +
			"precision highp float;\n" +
			"out vec4 o_fragColor;\n" +
			"void main() {\n" +
			"\tvec4 enc = vec4(1.0, 255.0, 65025.0, 16581375.0) * gl_FragCoord.z;\n" +
			"\tenc = fract(enc);\n" +
			"\tenc -= enc.yzww * vec4(1.0 / 255.0, 1.0 / 255.0, 1.0 / 255.0, 0.0);\n" +
			"\to_fragColor = enc;\n" +
			"}";

	/**
	 * Fragment source used by configureDepthShaderWithFrag: it copies the raw depth into R, G and
	 * B and sets alpha to 1.
	 */
	private static final String TILE_DEPTH_FRAG = "#version 300 es\n" +
			"precision highp float;\n" +
			"out vec4 o_fragColor;\n" +
			"void main() {\n" +
			"\to_fragColor = vec4(gl_FragCoord.z, gl_FragCoord.z, gl_FragCoord.z, 1.);\n" +
			"}";

	private com.badlogic.gdx.graphics.glutils.ShaderProgram shader;
	private com.badlogic.gdx.graphics.glutils.ShaderProgram depthSp;

	/**
	 * Program bound by the latest begin. It is null before the first begin and after end.
	 */
	private com.badlogic.gdx.graphics.glutils.ShaderProgram sp;

	Set<ShaderCommand> defaultUniformCommands = new LinkedHashSet<>();
	/**
	 * Created on the first addShaderCommand. LinkedHashSet keeps commands in insertion order and
	 * drops any command equal to one already added.
	 */
	private Set<ShaderCommand> shaderCommands;

	ShaderProgram(String vs, String fs) {
		this(new com.badlogic.gdx.graphics.glutils.ShaderProgram(vs, fs));
	}

	ShaderProgram(com.badlogic.gdx.graphics.glutils.ShaderProgram sp) {
		this.shader = sp;
		// On a compile failure only the log is written and DefaultUniforms is skipped, so the
		// object still exists but holds a broken program.
		if (!sp.isCompiled()) {
			LOG.error("Error compiling shaders.");
			LOG.error(sp.getLog());
		} else {
			DefaultUniforms.setDefaultUniforms(this);
		}
	}

	/**
	 * Builds the depth shader with a fragment shader that packs the depth into all four color channels.
	 */
	public void configureDepthShader() {
		// Both configure methods check this same field, so the first one called decides which
		// depth fragment is used and later calls do nothing.
		if (depthSp == null) {
			String vs = shader.getVertexShaderSource();
			// Replace the logarithmic depth function with a pass-through
			int idx = vs.indexOf("vec4 applyLogarithmicDepth");
			// When the marker is absent, the vertex source is used unchanged. When it is present,
			// the text up to the first '}' after it is replaced, so the original function body
			// must contain no inner closing brace.
			if (idx != -1) {
				StringBuilder sb = new StringBuilder();
				sb.append(vs.substring(0, idx));
				sb.append("\nvec4 applyLogarithmicDepth(vec4 a, float b, float c) { return a; }\n");
				// find end of that function
				for (int i = idx; i < vs.length(); ++i) {
					if (vs.charAt(i) == '}') {
						idx = i + 1;
						break;
					}
				}
				sb.append(vs.substring(idx));
				vs = sb.toString();
			}

			depthSp = ShaderFactory.getShaderProgramFromGLSL(vs, DEPTH_FRAG)
					.getInnerShader();
		}
	}

	/**
	 * Builds the depth shader with a fragment shader that writes gl_FragCoord.z to the RGB channels.
	 */
	public void configureDepthShaderWithFrag() {
		if (depthSp == null) {
			String vs = shader.getVertexShaderSource();
			// Replace the logarithmic depth function with a pass-through
			int idx = vs.indexOf("vec4 applyLogarithmicDepth");
			if (idx != -1) {
				StringBuilder sb = new StringBuilder();
				sb.append(vs.substring(0, idx));
				sb.append("\nvec4 applyLogarithmicDepth(vec4 a, float b, float c) { return a; }\n");
				// find end of that function
				for (int i = idx; i < vs.length(); ++i) {
					if (vs.charAt(i) == '}') {
						idx = i + 1;
						break;
					}
				}
				sb.append(vs.substring(idx));
				vs = sb.toString();
			}
			depthSp = ShaderFactory.getShaderProgramFromGLSL(vs, TILE_DEPTH_FRAG)
					.getInnerShader();
		}
	}


	public void begin(SceneState sceneState) {
		//Check for a depth operation
		if (sceneState.isDepthPicking()) {
			// If no depth program exists, sp falls back to the main program but the method returns
			// before binding it or running any commands.
			sp = depthSp;
			if (depthSp == null) {
				sp = shader;
				LOG.warn("Attempting to perform a depth render without a depth shader configured.");
				return;
			}
		} else {
			sp = shader;
		}

		sp.begin();

		//Apply the default commands
		for (ShaderCommand command : defaultUniformCommands) {
			command.execute(this, sceneState);
		}

		//Apply the user defined commands
		if (shaderCommands != null) {
			for (ShaderCommand command : shaderCommands) {
				command.execute(this, sceneState);
			}
		}
	}

	public void end() {
		if (sp != null) {
			sp.end();
		}
		sp = null;
	}

	public void addShaderCommand(ShaderCommand shaderCommand) {
		if (shaderCommands == null) {
			shaderCommands = new LinkedHashSet<>();
		}
		shaderCommands.add(shaderCommand);
	}

	public void removeShaderCommand(ShaderCommand shaderCommand) {
		if (shaderCommands == null) {
			return;
		}
		shaderCommands.remove(shaderCommand);
	}
	
	public void clearShaderCommands() {
		if (shaderCommands == null) {
			return;
		}
		shaderCommands.clear();
	}

	public String[] getUniforms() {
		return sp != null ? sp.getUniforms() : shader.getUniforms();
	}

	public boolean hasUniform(String uniformName) {
		return sp != null ? sp.hasUniform(uniformName) : shader.hasUniform(uniformName);
	}

	public void setUniform(String name, int val) {
		sp.setUniformi(name, val);
	}

	public void setUniform(String name, int[] val) {
		// Passing true for the pedantic flag makes libGDX throw IllegalArgumentException for an
		// unknown uniform name. The element count is val.length.
		int location = sp.fetchUniformLocation(name, true);
		Gdx.gl.glUniform1iv(location, val.length, val, 0);
	}

	public void setUniform(String name, double val) {
		// The double is narrowed to float, so precision beyond float is lost.
		sp.setUniformf(name, (float) val);
	}

	public void setUniform(String name, boolean val) {
		sp.setUniformi(name, val ? 1 : 0);
	}

	public void setUniform(String name, Vector3d v3d) {
		sp.setUniform3fv(name, new float[] {(float) v3d.x, (float) v3d.y, (float) v3d.z}, 0, 3);
	}

	public void setUniform(String name, Vector3 v3f) {
		sp.setUniform3fv(name, new float[] {v3f.x, v3f.y, v3f.z}, 0, 3);
	}

	public void setUniform(String name, Vector4d v4d) {
		sp.setUniform4fv(name, new float[] {(float) v4d.x, (float) v4d.y, (float) v4d.z, (float) v4d.w}, 0, 4);
	}

	public void setUniform(String name, Rectangle r) {
		// The rectangle is packed into a vec4 in west, south, east, north order.
		sp.setUniform4fv(name,
				new float[] { (float) r.west, (float) r.south, (float) r.east, (float) r.north },
				0, 4);
	}

	public void setUniform2fv(String name, float[] values, int length) {
		// length counts vec2 elements, not floats: for example, length 3 reads 6 floats from
		// values starting at index 0.
		sp.setUniform2fv(name, values, 0, length * 2);
	}

	public void setUniform3fv(String name, float[] values, int length) {
		sp.setUniform3fv(name, values, 0, length * 3);
	}

	public void setUniform4fv(String name, float[] values, int length) {
		sp.setUniform4fv(name, values, 0, length * 4);
	}

	public void setUniform(String name, Matrix4d m) {
		// The matrix is converted to 16 floats and sent as a single mat4.
		sp.setUniformMatrix4fv(name, MathUtilsD.toFloatArray(m.val), 0, 16);
	}

	public void setUniform(String name, Matrix3d m) {
		int location = sp.fetchUniformLocation(name, true);
		Gdx.gl.glUniformMatrix3fv(location, 1, false, MathUtilsD.toFloatArray(m.val), 0);
	}

	public void setUniformMatrix2fv(String name, float[] values, int length) {

		int location = sp.fetchUniformLocation(name, true);

		// Here length is the number of mat2 values passed straight to GL, with transpose false.
		Gdx.gl.glUniformMatrix2fv(location, length, false, values, 0);
	}

	public void setUniformMatrix3fv(String name, float[] values, int length) {
		int location = sp.fetchUniformLocation(name, true);
		Gdx.gl.glUniformMatrix3fv(location, length, false, values, 0);
	}

	public void setUniformMatrix4fv(String name, float[] values, int length) {
		// length counts matrices: length 2 reads 32 floats.
		sp.setUniformMatrix4fv(name, values, 0, length * 16);
	}

	public void setUniformRects(String name, Collection<Rectangle> rects) {
		// Four floats per rectangle: two rectangles give 8 floats, which is two vec4 entries.
		float[] f = new float[rects.size() * 4];
		int i = 0;
		for (Rectangle r : rects) {
			f[i++] = (float) r.west;
			f[i++] = (float) r.south;
			f[i++] = (float) r.east;
			f[i++] = (float) r.north;
		}
		// When the depth program is active, the array is written through the main program instead,
		// and sp is then set back to the depth program.
		if (sp.equals(depthSp)) {
			sp = shader;
			sp.setUniform4fv(name, f, 0, f.length);
			sp = depthSp;
		} else {
			sp.setUniform4fv(name, f, 0, f.length);
		}
	}

	public void setUniformVec4s(String name, Collection<Vector4d> vectors) {
		float[] f = new float[vectors.size() * 4];
		int i = 0;
		for (Vector4d v : vectors) {
			f[i++] = (float) v.x;
			f[i++] = (float) v.y;
			f[i++] = (float) v.z;
			f[i++] = (float) v.w;
		}
		if (sp.equals(depthSp)) {
			sp = shader;
			sp.setUniform4fv(name, f, 0, f.length);
			sp = depthSp;
		} else {
			sp.setUniform4fv(name, f, 0, f.length);
		}
	}

	public com.badlogic.gdx.graphics.glutils.ShaderProgram getInnerShader() {
		// Outside begin and end this returns the main program.
		return sp != null ? sp : shader;
	}

	@Override
	public void dispose() {
		shader.dispose();
		// The depth program is freed only if a configure method built it.
		if (depthSp != null) {
			depthSp.dispose();
		}
	}

}

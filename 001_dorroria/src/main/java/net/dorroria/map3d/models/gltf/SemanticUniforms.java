/*
 * Maps a glTF uniform semantic to a ShaderCommand that, each time it runs with a shader and the
 * scene state, writes the matching matrix into the named uniform if the shader declares it. Three
 * semantics copy a matrix straight from SceneState. The relative-to-center semantic builds its own
 * model-view matrix from the model's CESIUM_RTC center and caches it until the scene changes.
 * Unknown semantics, a missing extension or a missing center give null, so callers must handle
 * null.
 */
package net.dorroria.map3d.models.gltf;

import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.models.gltf.content.SimpleDictionaryExtension;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.renderer.shaders.ShaderCommand;
import net.dorroria.map3d.renderer.shaders.ShaderProgram;

public class SemanticUniforms {

	static ShaderCommand getCommandForSemantic(String semantic, final String uniformName, final GLTF gltf) {

		if ("PROJECTION".equals(semantic)) {

			return new ShaderCommand() {
				@Override
				public void execute(ShaderProgram shader, SceneState sceneState) {
					if (shader.hasUniform(uniformName))
						shader.setUniform(uniformName, sceneState.getPerspectiveMatrix());
				}
			};

		} else if ("MODELVIEWINVERSETRANSPOSE".equals(semantic)) {

			return new ShaderCommand() {
				@Override
				public void execute(ShaderProgram shader, SceneState sceneState) {
					if (shader.hasUniform(uniformName))
						shader.setUniform(uniformName, sceneState.getModelViewInverseTransposeMatrix());
				}
			};

		} else if ("MODELVIEW".equals(semantic)) {

			return new ShaderCommand() {
				@Override
				public void execute(ShaderProgram shader, SceneState sceneState) {
					if (shader.hasUniform(uniformName))
						shader.setUniform(uniformName, sceneState.getModelViewMatrix());
				}
			};

		} else if ("CESIUM_RTC_MODELVIEW".equals(semantic)) {

			// The cast needs the CESIUM_RTC extension to have been parsed as a
			// SimpleDictionaryExtension, and a model without this extension makes the method
			// return null here.
			SimpleDictionaryExtension ext = (SimpleDictionaryExtension) gltf.getContent().getExtension("CESIUM_RTC");
			if (ext == null)
				return null;

			double[] centerValue = (double[]) ext.get("center");
			if (centerValue == null)
				return null;

			final double[] center = centerValue;

			return new ShaderCommand() {

				private Matrix4d rtcModelViewMatrix = new Matrix4d();
				// Holds the scene update counter from the last rebuild, and the matrix is rebuilt
				// only when that counter changes, so one command reuses its matrix across draws
				// within the same scene update.
				private long cameraUpdated = -1;

				@Override
				public void execute(ShaderProgram shader, SceneState sceneState) {
					if (!shader.hasUniform(uniformName))
						return;
					if (cameraUpdated != sceneState.getSceneUpdated()) {
						// The rotation part comes from the model-view matrix and only the
						// translation is replaced. For example, a model translation of (10,0,0)
						// plus a center of (100,200,300) gives (110,200,300), which is then moved
						// into eye space by the view matrix.
						Vector3d v = Vector3d.getPooledInstance();
						sceneState.getModelMatrix().getTranslation(v);
						v.add(center[0], center[1], center[2]);
						v.mul(sceneState.getViewMatrix());
						rtcModelViewMatrix.set(sceneState.getModelViewMatrix()).setTranslation(v);
						// The pooled vector goes back to the pool only after its value has been
						// copied into the cached matrix.
						v.dispose();
						cameraUpdated = sceneState.getSceneUpdated();
					}
					shader.setUniform(uniformName, rtcModelViewMatrix);
				}

			};
		}

		return null;

	}
}

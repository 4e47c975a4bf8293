/*
 * Wraps a libGDX mesh and adds what the renderer keeps beside it: a primitive type, a geographic
 * bounds rectangle and an optional height exaggeration. Vertex and index uploads pass straight
 * through to the wrapped mesh. The two disposal paths differ only in whether that mesh is released
 * as well.
 */
package net.dorroria.map3d.core.geometry;

import com.badlogic.gdx.graphics.VertexAttribute;

import net.dorroria.map3d.core.Disposable;
import net.dorroria.map3d.core.DisposableWithListeners;

public class Mesh extends DisposableWithListeners implements Disposable {

	private com.badlogic.gdx.graphics.Mesh mesh;
	/**
	 * Triangles unless setPrimitiveType is called.
	 */
	private int primitiveType = com.badlogic.gdx.graphics.GL20.GL_TRIANGLES; // default

	private GeodeticRectangle bounds;

	/**
	 * Stays null until setHeightExaggeration is called.
	 */
	private Float heightExaggeration;

	public Mesh(boolean isStatic, int maxVertices, int maxIndices, VertexAttribute... attributes) {
		mesh = new com.badlogic.gdx.graphics.Mesh(isStatic, maxVertices, maxIndices, attributes);
	}

	public Mesh(com.badlogic.gdx.graphics.Mesh mesh) {
		this.mesh = mesh;
	}

	public void setVertices(float[] vertices) {
		setVertices(vertices, 0, vertices.length);
	}

	public void setVertices(float[] vertices, int offset, int count) {
		mesh.setVertices(vertices, offset, count);
	}

	public void setIndices(short[] indices) {
		setIndices(indices, 0, indices.length);
	}

	public void setIndices(short[] indices, int offset, int count) {
		mesh.setIndices(indices, offset, count);
	}

	public int getPrimitiveType() {
		return primitiveType;
	}

	public void setPrimitiveType(int primitiveType) {
		this.primitiveType = primitiveType;
	}

	public int getNumIndices() {
		// Returns 0 once either disposal method has cleared the wrapped mesh, instead of failing
		// on the null reference.
		return mesh == null ? 0 : mesh.getNumIndices();
	}

	public int getOffset() {
		return 0;
	}

	public GeodeticRectangle getBounds() {
		return bounds;
	}

	public void setBounds(GeodeticRectangle bounds) {
		this.bounds = bounds;
	}

	public Float getHeightExaggeration() {
		return heightExaggeration;
	}

	public void setHeightExaggeration(Float heightExaggeration) {
		this.heightExaggeration = heightExaggeration;
	}

	public com.badlogic.gdx.graphics.Mesh getInnerMesh() {
		return mesh;
	}

	/**
	 * Clears out all internal references to the injected mesh
	 */
	public void disposeLite() {
		// Runs the base disposal and drops the reference without disposing the wrapped mesh, so
		// its resources must be released by whoever else holds it; setVertices and setIndices must
		// not be called afterwards.
		super.dispose();
		mesh = null;
	}

	@Override
	public void dispose() {
		super.dispose();
		// The null check means a second dispose, or dispose after disposeLite, leaves the wrapped
		// mesh alone.
		if (mesh != null) {
			mesh.dispose();
			mesh = null;
		}
	}

}

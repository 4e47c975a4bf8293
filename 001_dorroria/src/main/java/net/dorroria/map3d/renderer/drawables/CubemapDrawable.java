/*
 * Draws a cube-map background. The constructor builds a two-triangle quad and uploads six Pixmaps
 * as the faces of a GL cube-map texture. It needs a live GL context and leaves that texture bound
 * to GL_TEXTURE_CUBE_MAP when it returns. draw renders the quad with a cubemap shader whose world
 * transform cancels the camera's rotation.
 */
package net.dorroria.map3d.renderer.drawables;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.VertexAttribute;

import net.dorroria.map3d.core.Disposable;
import net.dorroria.map3d.core.geometry.Mesh;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.quaternions.Quaternion;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.renderer.shaders.ShaderFactory;
import net.dorroria.map3d.renderer.shaders.ShaderProgram;

public class CubemapDrawable implements Drawable, Disposable {
    private Pixmap[] pixmaps;
    private ShaderProgram shader;
    private Mesh mesh;
    private Matrix4d worldTrans;
    private Quaternion q;

    public CubemapDrawable(Pixmap[] pixmaps) {
        this.pixmaps = pixmaps;
        shader = ShaderFactory.getShaderProgramFromAssets("Cubemap/cubemap.vert", "Cubemap/cubemap.frag");
        worldTrans = new Matrix4d();
        q = new Quaternion();

        // Static mesh for 4 vertices and 6 indices, each vertex holding x, y, z plus one u, v
        // pair, 5 floats in all.
        mesh = new Mesh(true, 4, 6, VertexAttribute.Position(), VertexAttribute.TexCoords(0));

        float size = 2;

        // With size 2 the half size is 1, so the quad spans -1 to 1 in x and y at z = 0.
        float halfSize = size / 2F;

        float[] verts = new float[20];
        int i = 0;

        // Vertices run counter-clockwise from the bottom-left corner; v is 1 on the bottom edge
        // and 0 on the top edge.
        verts[i++] = -halfSize;
        verts[i++] = -halfSize;
        verts[i++] = 0;
        verts[i++] = 0f;
        verts[i++] = 1f;

        verts[i++] = halfSize;
        verts[i++] = -halfSize;
        verts[i++] = 0;
        verts[i++] = 1f;
        verts[i++] = 1f;

        verts[i++] = halfSize;
        verts[i++] = halfSize;
        verts[i++] = 0;
        verts[i++] = 1f;
        verts[i++] = 0f;

        verts[i++] = -halfSize;
        verts[i++] = halfSize;
        verts[i++] = 0;
        verts[i++] = 0f;
        verts[i++] = 0f;

        mesh.setVertices(verts);
        // Two triangles, 0-1-2 and 2-3-0, share the diagonal from vertex 0 to vertex 2.
        short[] indices = new short[] { 0, 1, 2, 2, 3, 0 };
        mesh.setIndices(indices);

        int textureId = Gdx.gl20.glGenTexture();
        Gdx.gl20.glBindTexture(GL20.GL_TEXTURE_CUBE_MAP, textureId);
        // Faces are read in array order +X, -X, +Y, -Y, +Z, -Z, so pixmaps needs at least six
        // entries; each is uploaded as RGB unsigned bytes at its own width and height.
        Gdx.gl20.glTexImage2D(GL20.GL_TEXTURE_CUBE_MAP_POSITIVE_X, 0, GL20.GL_RGB, pixmaps[0].getWidth(), pixmaps[0].getHeight(), 0, GL20.GL_RGB,
                GL20.GL_UNSIGNED_BYTE, pixmaps[0].getPixels());
        Gdx.gl20.glTexImage2D(GL20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, 0, GL20.GL_RGB, pixmaps[1].getWidth(), pixmaps[1].getHeight(), 0, GL20.GL_RGB,
                GL20.GL_UNSIGNED_BYTE, pixmaps[1].getPixels());
        Gdx.gl20.glTexImage2D(GL20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, 0, GL20.GL_RGB, pixmaps[2].getWidth(), pixmaps[2].getHeight(), 0, GL20.GL_RGB,
                GL20.GL_UNSIGNED_BYTE, pixmaps[2].getPixels());
        Gdx.gl20.glTexImage2D(GL20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, 0, GL20.GL_RGB, pixmaps[3].getWidth(), pixmaps[3].getHeight(), 0, GL20.GL_RGB,
                GL20.GL_UNSIGNED_BYTE, pixmaps[3].getPixels());
        Gdx.gl20.glTexImage2D(GL20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, 0, GL20.GL_RGB, pixmaps[4].getWidth(), pixmaps[4].getHeight(), 0, GL20.GL_RGB,
                GL20.GL_UNSIGNED_BYTE, pixmaps[4].getPixels());
        Gdx.gl20.glTexImage2D(GL20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, 0, GL20.GL_RGB, pixmaps[5].getWidth(), pixmaps[5].getHeight(), 0, GL20.GL_RGB,
                GL20.GL_UNSIGNED_BYTE, pixmaps[5].getPixels());

        // The min filter samples mipmaps, which is why glGenerateMipmap runs only after all six
        // faces are uploaded.
        Gdx.gl20.glTexParameteri(GL20.GL_TEXTURE_CUBE_MAP, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR_MIPMAP_LINEAR);
        Gdx.gl20.glTexParameteri(GL20.GL_TEXTURE_CUBE_MAP, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR);
        Gdx.gl20.glTexParameteri(GL20.GL_TEXTURE_CUBE_MAP, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
        Gdx.gl20.glTexParameteri(GL20.GL_TEXTURE_CUBE_MAP, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);
        Gdx.gl20.glGenerateMipmap(GL20.GL_TEXTURE_CUBE_MAP);
    }

    @Override
    public void draw(SceneState sceneState) {
        shader.begin(sceneState);
        worldTrans.idt();
        // The view rotation is conjugated, which for a unit quaternion is its inverse, so the quad
        // is turned against the camera's rotation.
        sceneState.getViewMatrix().getRotation(q, true);
        q.conjugate();
        worldTrans.rotate(q);
        shader.setUniform("u_worldTrans", worldTrans.translate(0.0, 0.0, -1.0));
        mesh.getInnerMesh().render(shader.getInnerShader(), mesh.getPrimitiveType(), 0, mesh.getInnerMesh().getNumIndices());
        shader.end();
    }

    @Override
    public void dispose() {
        // Only the Pixmaps are released; glTexImage2D already copied their pixels to GL in the
        // constructor.
        if (pixmaps != null) {
            for (Pixmap pixmap : pixmaps) {
                pixmap.dispose();
            }
        }
    }
}

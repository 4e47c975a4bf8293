/*
 * Root model of a glTF document: the asset metadata, one id-keyed map per kind of object
 * (accessors, buffers, buffer views, images, cameras, meshes, skins, nodes, shaders, programs,
 * techniques, materials, samplers, scenes, textures, animations), a default scene and the set of
 * extension names in use. Each map starts null and is created on its first add, so lookups in an
 * empty category return null. Objects are added through package-private methods and fetched by id
 * through public getters. The objects refer to each other directly; for example, an Accessor holds
 * its BufferView.
 */
package net.dorroria.map3d.models.gltf.content;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GLTFContent extends AbstractContent {

    /**
     * Null until setAsset is called.
     */
    private AssetMetadata asset;

    /**
     * Keys are each object's id as returned by getId when the object was added.
     */
    private Map<String, Accessor> accessors;

    private Map<String, Buffer> buffers;

    private Map<String, BufferView> bufferViews;

    private Map<String, Image> images;

    private Map<String, Camera> cameras;

    private Map<String, Mesh> meshes;

    private Map<String, Skin> skins;

    private Map<String, Node> nodes;

    private Map<String, Shader> shaders;

    private Map<String, Program> programs;

    private Map<String, Technique> techniques;
    
    private Map<String, Material> materials;

    private Map<String, Sampler> samplers;

    private Map<String, Scene> scenes;

    private Map<String, Texture> textures;

    private Map<String, Animation> animations;

    /**
     * Holds a Scene reference; nothing here checks that the same scene was also added to the
     * scenes map.
     */
    private Scene defaultScene;

    /**
     * Extension names declared as used, separate from the per-object extension maps kept by
     * AbstractContent.
     */
    private Set<String> extensionsUsed;


    /**
     * Package-private, so instances are created only by code in this package.
     */
    GLTFContent() {
    }

    /**
     * The same lookup pattern is shared by every getX(id): a null map (nothing of that kind added)
     * or a null id gives null instead of an exception.
     */
    public Accessor getAccessor(String id) {
        return accessors == null || id == null ? null : accessors.get(id);
    }

    /**
     * The same add pattern is shared by every addX: create the HashMap on first use, then put the
     * object under its own id, so a second object with the same id replaces the first. A null
     * argument fails with a NullPointerException at getId.
     */
    void addAccessor(Accessor accessor) {
        if (accessors == null) {
            accessors = new HashMap<>();
        }
        accessors.put(accessor.getId(), accessor);
    }

    public AssetMetadata getAsset() {
        return asset;
    }

    void setAsset(AssetMetadata asset) {
        this.asset = asset;
    }

    public Buffer getBuffer(String id) {
        return buffers == null || id == null ? null : buffers.get(id);
    }

    void addBuffer(Buffer buffer) {
        if (buffers == null) {
            buffers = new HashMap<>();
        }
        buffers.put(buffer.getId(), buffer);
    }

    /**
     * Example: after addBufferView(v) where v.getId() is "b0", getBufferView("b0") returns v and
     * getBufferView("b1") returns null.
     */
    public BufferView getBufferView(String id) {
        return bufferViews == null || id == null ? null : bufferViews.get(id);
    }

    /**
     * Returns the HashMap's live values view, so later adds show up in it and removing from it
     * removes from the map. Returns null if no view was ever added.
     */
    public Collection<BufferView> getBufferViews() {
        return bufferViews == null ? null : bufferViews.values();
    }

    void addBufferView(BufferView bufferView) {
        if (bufferViews == null) {
            bufferViews = new HashMap<>();
        }
        bufferViews.put(bufferView.getId(), bufferView);
    }

    public Image getImage(String id) {
        return images == null || id == null ? null : images.get(id);
    }

    void addImage(Image image) {
        if (images == null) {
            images = new HashMap<>();
        }
        images.put(image.getId(), image);
    }
    
    public Camera getCamera(String id) {
        return cameras == null || id == null ? null : cameras.get(id);
    }

    void addCamera(Camera camera) {
        if (cameras == null) {
            cameras = new HashMap<>();
        }
        cameras.put(camera.getId(), camera);
    }

    public Mesh getMesh(String id) {
        return meshes == null || id == null ? null : meshes.get(id);
    }

    void addMesh(Mesh mesh) {
        if (meshes == null) {
            meshes = new HashMap<>();
        }
        meshes.put(mesh.getId(), mesh);
    }

    public Skin getSkin(String id) {
        return skins == null || id == null ? null : skins.get(id);
    }

    void addSkin(Skin skin) {
        if (skins == null) {
            skins = new HashMap<>();
        }
        skins.put(skin.getId(), skin);
    }

    public Node getNode(String id) {
        return nodes == null || id == null ? null : nodes.get(id);
    }

    void addNode(Node node) {
        if (nodes == null) {
            nodes = new HashMap<>();
        }
        nodes.put(node.getId(), node);
    }

    public Shader getShader(String id) {
        return shaders == null || id == null ? null : shaders.get(id);
    }

    void addShader(Shader shader) {
        if (shaders == null) {
            shaders = new HashMap<>();
        }
        shaders.put(shader.getId(), shader);
    }

    public Program getProgram(String id) {
        return programs == null || id == null ? null : programs.get(id);
    }

    void addProgram(Program program) {
        if (programs == null) {
            programs = new HashMap<>();
        }
        programs.put(program.getId(), program);
    }

    public Technique getTechnique(String id) {
        return techniques == null || id == null ? null : techniques.get(id);
    }

    void addTechnique(Technique technique) {
        if (techniques == null) {
            techniques = new HashMap<>();
        }
        techniques.put(technique.getId(), technique);
    }

    public Material getMaterial(String id) {
        return materials == null || id == null ? null : materials.get(id);
    }

    void addMaterial(Material material) {
        if (materials == null) {
            materials = new HashMap<>();
        }
        materials.put(material.getId(), material);
    }

    public Sampler getSampler(String id) {
        return samplers == null || id == null ? null : samplers.get(id);
    }

    void addSampler(Sampler sampler) {
        if (samplers == null) {
            samplers = new HashMap<>();
        }
        samplers.put(sampler.getId(), sampler);
    }

    public Scene getScene(String id) {
        return scenes == null || id == null ? null : scenes.get(id);
    }

    void addScene(Scene scene) {
        if (scenes == null) {
            scenes = new HashMap<>();
        }
        scenes.put(scene.getId(), scene);
    }

    public Texture getTexture(String id) {
        return textures == null || id == null ? null : textures.get(id);
    }

    /**
     * Returns the internal map itself, or null, so callers can modify it directly.
     */
    public Map<String, Texture> getTextures() {
        return textures;
    }

    void addTexture(Texture texture) {
        if (textures == null) {
            textures = new HashMap<>();
        }
        textures.put(texture.getId(), texture);
    }
    
    public Animation getAnimation(String id) {
        return animations == null || id == null ? null : animations.get(id);
    }

    void addAnimation(Animation animation) {
        if (animations == null) {
            animations = new HashMap<>();
        }
        animations.put(animation.getId(), animation);
    }
    
    public Scene getDefaultScene() {
        return defaultScene;
    }

    /**
     * Stores the object itself rather than an id.
     */
    void setDefaultScene(Scene defaultScene) {
        this.defaultScene = defaultScene;
    }

    /**
     * Returns the internal set, or null when no extension name was ever recorded.
     */
    public Set<String> getExtensionsUsed() {
        return extensionsUsed;
    }

    /**
     * Returns false when the set was never created.
     */
    public boolean isExtensionUsed(String extension) {
        return extensionsUsed == null ? false : extensionsUsed.contains(extension);
    }

    /**
     * Recording the same name twice leaves a single entry, since this is a Set.
     */
    void addExtensionUsed(String extension) {
        if (extensionsUsed == null) {
            extensionsUsed = new HashSet<>();
        }
        extensionsUsed.add(extension);
    }

    /**
     * Like getTextures, returns the internal map itself, or null.
     */
    public Map<String, Mesh> getMeshes() {
        return meshes;
    }

}

/*
 * Models an animation as channels that link a sampler to a target node and path, plus named
 * accessor parameters and samplers indexed by id. Each collection is created on its first add, so
 * getChannels and getParameters return null rather than an empty collection until something is
 * added. Channel and Target hold direct references to the sampler and node objects.
 * AnimationSampler keeps its input and output only as strings.
 */
package net.dorroria.map3d.models.gltf.content;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Animation extends AbstractContentWithId {

    private List<Channel> channels;
    private Map<String, Accessor> parameters;
    private Map<String, AnimationSampler> samplers;

    Animation(String id) {
        super(id);
    }

    public List<Channel> getChannels() {
        return channels;
    }

    /**
     * The list is a LinkedList, so channels stay in the order they were added.
     */
    void addChannel(Channel channel) {
        if (channels == null) {
            channels = new LinkedList<>();
        }
        channels.add(channel);
    }

    public Map<String, Accessor> getParameters() {
        return parameters;
    }

    /**
     * A repeated parameter name replaces the earlier accessor.
     */
    void addParameter(String parameterName, Accessor accessor) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        parameters.put(parameterName, accessor);
    }

    /**
     * Returns null when no sampler has been added yet or the id is null; otherwise a plain map
     * lookup.
     */
    public AnimationSampler getSampler(String id) {
        return samplers == null || id == null ? null : samplers.get(id);
    }

    void addSampler(AnimationSampler sampler) {
        if (samplers == null) {
            samplers = new HashMap<>();
        }
        // Keyed by the sampler's own id, so a later sampler with the same id replaces the earlier
        // one.
        samplers.put(sampler.getId(), sampler);
    }

    public static class Channel extends AbstractContent {

        private AnimationSampler sampler;
        private Target target;

        Channel() {
        }

        public AnimationSampler getSampler() {
            return sampler;
        }

        void setSampler(AnimationSampler sampler) {
            this.sampler = sampler;
        }

        public Target getTarget() {
            return target;
        }

        void setTarget(Target target) {
            this.target = target;
        }
    }

    /**
     * Pairs a Node reference with a path string that names what the channel drives on that node.
     */
    public static class Target extends AbstractContent {

        private Node node;
        private String path;

        Target() {
        }

        public Node getNode() {
            return node;
        }

        void setNode(Node node) {
            this.node = node;
        }

        public String getPath() {
            return path;
        }

        void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Input and output are kept as plain strings, not as Accessor objects like the parameters map,
     * so nothing in this class resolves them.
     */
    public static class AnimationSampler extends AbstractContentWithId {

        private String input;
        private String interpolation;
        private String output;

        AnimationSampler(String id) {
            super(id);
        }

        public String getInput() {
            return input;
        }

        void setInput(String input) {
            this.input = input;
        }

        public String getInterpolation() {
            return interpolation;
        }

        void setInterpolation(String interpolation) {
            this.interpolation = interpolation;
        }

        public String getOutput() {
            return output;
        }

        void setOutput(String output) {
            this.output = output;
        }
    }
}

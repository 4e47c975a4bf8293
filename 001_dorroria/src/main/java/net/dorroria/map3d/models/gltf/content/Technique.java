/*
 * Models a rendering technique: a program, render states and three maps of Parameter objects. The
 * parameters map is keyed by parameter id, the attributes map by attribute name and the uniforms
 * map by uniform name. The nested Parameter, States and Functions classes hold per-value data,
 * enabled capabilities and optional state functions. Static factories build fresh default objects,
 * and getDefaultTechnique wires them together, often storing the same Parameter instance in more
 * than one map. All three maps start null and are created on first insert.
 */
package net.dorroria.map3d.models.gltf.content;

import java.util.HashMap;
import java.util.Map;

public class Technique extends AbstractContentWithId {

    /**
     * Keyed by Parameter.getId, so the key can differ from the attribute or uniform name under
     * which the same object is also stored.
     */
    private Map<String, Parameter> parameters;
    private Map<String, Parameter> attributes;
    private Program program;
    private Map<String, Parameter> uniforms;
    private States states;

    /**
     * Builds a new object graph on every call. defaultPosition is stored as attribute "a_position"
     * and as parameter "_default_position", so getParameter("a_position") returns null while
     * getAttribute("a_position") finds it. The sampler is parameter "sampler_0" and uniform
     * "u_sampler". The batch id uses "a_batchId" as both key and id.
     */
    public static Technique getDefaultTechnique() {
        Technique DEFAULT_TECHNIQUE = new Technique("_default_technique");
        DEFAULT_TECHNIQUE.setName("defaultTechnique");
        DEFAULT_TECHNIQUE.setProgram(Program.getDefaultProgram());
        DEFAULT_TECHNIQUE.setStates(States.getDefaultStates());
        Parameter defaultPosition = Parameter.getDefaultPosition();
        Parameter batchId = Parameter.getDefaultBatchIdParameter();
        Parameter defaultTextCoord = Parameter.gefDefaultTextCoord();
        Parameter defaultEmission = Parameter.getDefaultEmission();
        Parameter rtcParameter = Parameter.getCesiumRTCParameter();
        Parameter defaultSampler = Parameter.getDefaultSampler();
        Parameter modelViewPerspectiveMatrix = Parameter.getDefaultModelViewPerspectiveMatrix();
        DEFAULT_TECHNIQUE.setAttribute("a_position", defaultPosition);
        DEFAULT_TECHNIQUE.setAttribute("a_batchId", batchId);
        DEFAULT_TECHNIQUE.setAttribute("a_texCoord0", defaultTextCoord);
        DEFAULT_TECHNIQUE.addParameter(batchId);
        DEFAULT_TECHNIQUE.addParameter(defaultPosition);
        DEFAULT_TECHNIQUE.addParameter(defaultTextCoord);
        DEFAULT_TECHNIQUE.addParameter(defaultEmission);
        DEFAULT_TECHNIQUE.addParameter(modelViewPerspectiveMatrix);
        DEFAULT_TECHNIQUE.addParameter(rtcParameter);
        DEFAULT_TECHNIQUE.addParameter(defaultSampler);
        DEFAULT_TECHNIQUE.setUniform("cslt_modelViewPerspectiveMatrix", modelViewPerspectiveMatrix);
        DEFAULT_TECHNIQUE.setUniform("u_emission", defaultEmission);
        DEFAULT_TECHNIQUE.setUniform("cesium_rtc", rtcParameter);
        DEFAULT_TECHNIQUE.setUniform("u_sampler", defaultSampler);
        return DEFAULT_TECHNIQUE;
    }

    public Technique(String id) {
        super(id);
    }

    /**
     * Returns null when nothing was added yet or id is null, without creating the map.
     */
    public Parameter getParameter(String id) {
        return parameters == null || id == null ? null : parameters.get(id);
    }

    /**
     * A parameter whose id is already present replaces the earlier one; a null parameter fails at
     * getId.
     */
    public void addParameter(Parameter parameter) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        parameters.put(parameter.getId(), parameter);
    }

    /**
     * Returns the live map, or null before the first setAttribute; getUniforms behaves the same
     * way for uniforms.
     */
    public java.util.Map<String, Parameter> getAttributes() {
        return attributes;
    }

    public Parameter getAttribute(String id) {
        return attributes == null || id == null ? null : attributes.get(id);
    }

    /**
     * A later call with the same name replaces the earlier parameter.
     */
    public void setAttribute(String attributeName, Parameter parameter) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(attributeName, parameter);
    }

    public Program getProgram() {
        return program;
    }

    void setProgram(Program program) {
        this.program = program;
    }

    public java.util.Map<String, Parameter> getUniforms() {
        return uniforms;
    }

    void setUniform(String uniformName, Parameter parameter) {
        if (uniforms == null) {
            uniforms = new HashMap<>();
        }
        uniforms.put(uniformName, parameter);
    }

    public States getStates() {
        return states;
    }

    void setStates(States states) {
        this.states = states;
    }

    /**
     * One technique value, described by a type code, a semantic, an optional count and node, and
     * an untyped value. Each factory builds a new instance; value holds whatever the factory
     * passes, such as a boxed Float, a double array, the string "0" or null.
     */
    public static class Parameter extends AbstractContentWithId {

        private int count;
        private Node node;
        private int type;
        private String semantic;
        /**
         * Untyped: nothing here checks it against type, so callers must know what each factory
         * stored.
         */
        private Object value;

        /**
         * Constants supply fixed strings; getAlphaCutoffParameter and getPbrMrBaseColorFactor use
         * theirs as both id and name.
         */
        public enum WKP {

            TEXTURE_COORD("v_texCoord0"), TEXTURE_SAMPLER("u_sampler"), ALPHA_CUTOFF("u_alphaCutoff"), PBR_MR_BASE_COLOR_FACTOR("u_baseColorFactor");

            private String name;

            WKP(final String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }

            /**
             * Enum constants are shared across the whole program, so a change here alters the id
             * and name of every Parameter built from that constant afterwards.
             */
            public void setName(String name) {
                this.name = name;
            }
        }

        public static Parameter getDefaultPosition() {
            Parameter DEFAULT_POSITION = new Parameter("_default_position");
            DEFAULT_POSITION.setName("defaultPosition");
            DEFAULT_POSITION.setType(0x8B51);
            DEFAULT_POSITION.setSemantic("POSITION");
            return DEFAULT_POSITION;
        }

        /**
         * Both id and name are "u_alphaCutoff", so addUniformParameter keys it the same way in
         * parameters and uniforms; the float is stored as a boxed Float.
         */
        public static Parameter getAlphaCutoffParameter(float value) {
            Parameter defaultParam = new Parameter(WKP.ALPHA_CUTOFF.getName());
            defaultParam.setName(WKP.ALPHA_CUTOFF.getName());
            defaultParam.setType(0x1406);
            defaultParam.setValue(value);
            return defaultParam;
        }

        /**
         * Stores the caller's array as the value as given; id and name both come from
         * PBR_MR_BASE_COLOR_FACTOR.
         */
        public static Parameter getPbrMrBaseColorFactor(double[] value) {
            Parameter defaultParam = new Parameter(WKP.PBR_MR_BASE_COLOR_FACTOR.getName());
            defaultParam.setName(WKP.PBR_MR_BASE_COLOR_FACTOR.getName());
            defaultParam.setType(0x8B52);
            defaultParam.setValue(value);
            return defaultParam;
        }

        public static Parameter getDefaultBatchIdParameter() {
            Parameter defaultParam = new Parameter("a_batchId");
            defaultParam.setName("a_batchId");
            defaultParam.setType(0x1406);
            defaultParam.setSemantic("_BATCHID");
            return defaultParam;
        }

        /**
         * Id "sampler_0" differs from name "sampler0", so addUniformParameter would file it under
         * "sampler_0" in parameters and "sampler0" in uniforms. getDefaultTechnique instead passes
         * the explicit key "u_sampler".
         */
        public static Parameter getDefaultSampler() {
            Parameter defaultParam = new Parameter("sampler_0");
            defaultParam.setName("sampler0");
            defaultParam.setType(0x8B5E);
            defaultParam.setSemantic("SAMPLER_0");
            defaultParam.setValue("0");
            return defaultParam;
        }

        public static Parameter gefDefaultTextCoord() {
            Parameter defaultParam = new Parameter("text_coord_0");
            defaultParam.setName("textCoord");
            defaultParam.setType(0x8B51);
            defaultParam.setSemantic("TEXCOORD_0");
            return defaultParam;
        }

        /**
         * The value is set to null explicitly; only the semantic and type describe what it
         * carries.
         */
        public static Parameter getCesiumRTCParameter() {
            Parameter RTC_SEMANTIC = new Parameter("cesium_rtc");
            RTC_SEMANTIC.setName("cesium_rtc");
            RTC_SEMANTIC.setType(0x8B52);
            RTC_SEMANTIC.setValue(null);
            RTC_SEMANTIC.setSemantic("CESIUM_RTC_MODELVIEW");
            return RTC_SEMANTIC;
        }

        public static Parameter getDefaultEmission() {
            Parameter DEFAULT_EMISSION = new Parameter("_default_emission");
            DEFAULT_EMISSION.setName("defaultEmission");
            DEFAULT_EMISSION.setType(0x8B52);
            DEFAULT_EMISSION.setValue(new double[]{1.0, 0, 0, 1.0});
            return DEFAULT_EMISSION;
        }

        /**
         * Sets only id and type, with no name or semantic; getDefaultTechnique registers it as a
         * uniform under the id string itself.
         */
        public static Parameter getDefaultModelViewPerspectiveMatrix() {
            Parameter DEFAULT_MODEL_VIEW_PERSPECTIVE_MATRIX = new Parameter("cslt_modelViewPerspectiveMatrix");
            DEFAULT_MODEL_VIEW_PERSPECTIVE_MATRIX.setType(0x8B5C);
            return DEFAULT_MODEL_VIEW_PERSPECTIVE_MATRIX;
        }

        Parameter(String id) {
            super(id);
        }

        public int getCount() {
            return count;
        }

        void setCount(int count) {
            this.count = count;
        }

        public Node getNode() {
            return node;
        }

        void setNode(Node node) {
            this.node = node;
        }

        public int getType() {
            return type;
        }

        void setType(int type) {
            this.type = type;
        }

        public String getSemantic() {
            return semantic;
        }

        void setSemantic(String semantic) {
            this.semantic = semantic;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }

    /**
     * The capability codes to enable plus optional Functions; both stay null until set.
     */
    public static class States extends AbstractContent {

        private int[] enable;
        private Functions functions;

        /**
         * Enables two fixed capability codes in a new array on each call; functions stays null.
         */
        public static States getDefaultStates() {
            States DEFAULT_STATES = new States();
            DEFAULT_STATES.setEnable(new int[]{0x0B44, 0x0B71});
            return DEFAULT_STATES;
        }

        States() {}

        public int[] getEnable() {
            return enable;
        }

        void setEnable(int[] enable) {
            this.enable = enable;
        }

        public Functions getFunctions() {
            return functions;
        }

        void setFunctions(Functions functions) {
            this.functions = functions;
        }
    }

    /**
     * Arrays of state-function arguments, all null until the package's setters fill them; the
     * getters return the stored arrays themselves.
     */
    public static class Functions extends AbstractContent {

        private double[] blendColor;
        private int[] blendEquationSeparate;
        private int[] blendFuncSeparate;
        private boolean[] colorMask;
        private int[] cullFace;
        private int[] depthFunc;
        private boolean[] depthMask;
        private double[] depthRange;
        private int[] frontFace;
        private double[] lineWidth;
        private double[] polygonOffset;
        private double[] scissor;

        Functions() {}

        public double[] getBlendColor() {
            return blendColor;
        }

        void setBlendColor(double[] blendColor) {
            this.blendColor = blendColor;
        }

        public int[] getBlendEquationSeparate() {
            return blendEquationSeparate;
        }

        void setBlendEquationSeparate(int[] blendEquationSeparate) {
            this.blendEquationSeparate = blendEquationSeparate;
        }

        public int[] getBlendFuncSeparate() {
            return blendFuncSeparate;
        }

        void setBlendFuncSeparate(int[] blendFuncSeparate) {
            this.blendFuncSeparate = blendFuncSeparate;
        }

        public boolean[] getColorMask() {
            return colorMask;
        }

        void setColorMask(boolean[] colorMask) {
            this.colorMask = colorMask;
        }

        public int[] getCullFace() {
            return cullFace;
        }

        void setCullFace(int[] cullFace) {
            this.cullFace = cullFace;
        }

        public int[] getDepthFunc() {
            return depthFunc;
        }

        void setDepthFunc(int[] depthFunc) {
            this.depthFunc = depthFunc;
        }

        public boolean[] getDepthMask() {
            return depthMask;
        }

        void setDepthMask(boolean[] depthMask) {
            this.depthMask = depthMask;
        }

        public double[] getDepthRange() {
            return depthRange;
        }

        void setDepthRange(double[] depthRange) {
            this.depthRange = depthRange;
        }

        public int[] getFrontFace() {
            return frontFace;
        }

        void setFrontFace(int[] frontFace) {
            this.frontFace = frontFace;
        }

        public double[] getLineWidth() {
            return lineWidth;
        }

        void setLineWidth(double[] lineWidth) {
            this.lineWidth = lineWidth;
        }

        public double[] getPolygonOffset() {
            return polygonOffset;
        }

        void setPolygonOffset(double[] polygonOffset) {
            this.polygonOffset = polygonOffset;
        }

        public double[] getScissor() {
            return scissor;
        }

        void setScissor(double[] scissor) {
            this.scissor = scissor;
        }
    }

    /**
     * Registers under getId in parameters and under getName in uniforms, so the two keys match
     * only when id and name are equal, as in getAlphaCutoffParameter.
     */
    public void addUniformParameter(Parameter parameter) {
        addParameter(parameter);
        setUniform(parameter.getName(), parameter);
    }

    /**
     * Returns false rather than failing before any uniform exists; the name is matched against
     * uniform keys, not parameter ids.
     */
    public boolean hasUniform(String name) {
        return uniforms == null ? false : uniforms.containsKey(name);
    }
}

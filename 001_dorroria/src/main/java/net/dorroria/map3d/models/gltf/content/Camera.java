/*
 * Represents a camera by id, with a type string and two optional projection blocks, Orthographic
 * and Perspective. Nothing here ties the type string to which block is filled in, so both, one or
 * neither may be set. Each block keeps its clip planes, zfar and znear, as doubles that default to
 * 0.0.
 */
package net.dorroria.map3d.models.gltf.content;

public class Camera extends AbstractContentWithId {

    private String type;
    private Orthographic orthographic;
    private Perspective perspective;

    Camera(String id) {
        super(id);
    }    

    public String getType() {
        return type;
    }

    void setType(String type) {
        this.type = type;
    }

    public Orthographic getOrthographic() {
        return orthographic;
    }

    void setOrthographic(Orthographic orthographic) {
        this.orthographic = orthographic;
    }

    public Perspective getPerspective() {
        return perspective;
    }

    void setPerspective(Perspective perspective) {
        this.perspective = perspective;
    }

    /**
     * All four doubles read 0.0 until their setters are called.
     */
    public static class Orthographic extends AbstractContent {

        private double xmag;
        private double ymag;
        private double zfar;
        private double znear;

        Orthographic() {
        }

        public double getXmag() {
            return xmag;
        }

        void setXmag(double xmag) {
            this.xmag = xmag;
        }

        public double getYmag() {
            return ymag;
        }

        void setYmag(double ymag) {
            this.ymag = ymag;
        }

        public double getZfar() {
            return zfar;
        }

        void setZfar(double zfar) {
            this.zfar = zfar;
        }

        public double getZnear() {
            return znear;
        }

        void setZnear(double znear) {
            this.znear = znear;
        }

    }

    /**
     * Has no explicit constructor, so its implicit one is public, unlike Orthographic's
     * package-private constructor.
     */
    public static class Perspective extends AbstractContent {

        /**
         * An unset aspectRatio reads as 0.0, the same value an explicit zero would give.
         */
        private double aspectRatio;
        private double yfov;
        private double zfar;
        private double znear;


        public double getAspectRatio() {
            return aspectRatio;
        }

        void setAspectRatio(double aspectRatio) {
            this.aspectRatio = aspectRatio;
        }

        public double getYfov() {
            return yfov;
        }

        void setYfov(double yfov) {
            this.yfov = yfov;
        }

        public double getZfar() {
            return zfar;
        }

        void setZfar(double zfar) {
            this.zfar = zfar;
        }

        public double getZnear() {
            return znear;
        }

        void setZnear(double znear) {
            this.znear = znear;
        }

    }
}

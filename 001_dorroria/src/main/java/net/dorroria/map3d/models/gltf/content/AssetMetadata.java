package net.dorroria.map3d.models.gltf.content;

public class AssetMetadata extends AbstractContent {

    private String copyright;
    private String generator;
    /**
     * Stays false unless setPremultipliedAlpha is called.
     */
    private boolean premultipliedAlpha = false;
    private String version;
    private Profile profile;

    AssetMetadata() {
    }

    public String getCopyright() {
        return copyright;
    }

    void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getGenerator() {
        return generator;
    }

    void setGenerator(String generator) {
        this.generator = generator;
    }

    public boolean isPremultipliedAlpha() {
        return premultipliedAlpha;
    }

    void setPremultipliedAlpha(boolean premultipliedAlpha) {
        this.premultipliedAlpha = premultipliedAlpha;
    }

    public String getVersion() {
        return version;
    }

    void setVersion(String version) {
        this.version = version;
    }

    public Profile getProfile() {
        return profile;
    }

    void setProfile(Profile profile) {
        this.profile = profile;
    }

    /**
     * Keeps its own version string, separate from the asset version above.
     */
    public static class Profile extends AbstractContent {

        private String api;
        private String version;

        Profile() {
        }

        public String getApi() {
            return api;
        }

        void setApi(String api) {
            this.api = api;
        }

        public String getVersion() {
            return version;
        }

        void setVersion(String version) {
            this.version = version;
        }
    }
}

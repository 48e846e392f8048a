package gr.prisavex;

/** Made from the build settings in pom.xml (app.debug, app.autofill, app.baseUrl). */
public final class BuildConfig {
    public static final boolean DEBUG = ${app.debug};
    public static final boolean AUTOFILL = ${app.autofill};
    public static final String BASE_URL = "${app.baseUrl}";
}

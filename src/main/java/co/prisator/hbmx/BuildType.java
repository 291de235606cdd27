package co.prisator.hbmx;

/**
 * The build the native library runs as, given in ApiSettings.
 */
public enum BuildType {
    PROD
}

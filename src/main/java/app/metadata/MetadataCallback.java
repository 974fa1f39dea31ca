package app.metadata;

/**
 * Gets the answer of a backend request (null when it failed).
 */
public interface MetadataCallback {
    void onFilename(String result);
}

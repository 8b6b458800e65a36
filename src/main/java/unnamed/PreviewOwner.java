package unnamed;

/**
 * Owner of a PreviewBar message, told when the user selects the preview.
 */
public interface PreviewOwner {
    void onPreviewSelected();
}

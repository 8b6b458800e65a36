package unnamed;

/**
 * view.fetchImages[Ex]: set as the onImagesLoaded handler (9) of the hidden page that loads the
 * images into the cache. When they are loaded the script callback runs at its pc with s0 = the
 * page id, as for a fetched page.
 */
public final class ImageFetchCallback extends PageFetchCallback {
    public ImageFetchCallback(ScriptVm parent, ScriptVm owner, ScriptVm callback, int callbackPc, String pageId) {
        super(parent, callback, callbackPc, pageId);
    }
}

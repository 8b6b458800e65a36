package unnamed;

/**
 * view.fetchImages[Ex]: set as the onImagesLoaded handler (9) of the hidden page that loads the
 * images into the cache. When they are loaded the script callback runs at its pc with s0 = the
 * page id.
 */
public final class ImageFetchCallback extends ScriptVm {
    private final ScriptVm callback;
    private final int callbackPc;
    private final String pageId;

    public ImageFetchCallback(ScriptVm parent, ScriptVm owner, ScriptVm callback, int callbackPc, String pageId) {
        super(parent);
        this.callback = callback;
        this.callbackPc = callbackPc;
        this.pageId = pageId;
    }

    public void fireImagesLoaded() {
        if (this.callbackPc >= 0) {
            this.callback.jumpToEnd();
            this.callback.state.pc = this.callbackPc;
            this.callback.state.strRegs[0] = this.pageId;
            this.callback.run();
        }
    }
}

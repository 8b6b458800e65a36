package unnamed;

/**
 * view.fetchPage / fetchPageWithImages: the fetching HttpRequest calls fireImagesLoaded once the
 * page (and, unless it is page-only, its images) is loaded and cached. The script callback then
 * runs at its pc with s0 = the page id.
 */
public class PageFetchCallback extends ScriptVm {
    private final ScriptVm callback;
    private final int callbackPc;
    private final String pageId;

    public PageFetchCallback(ScriptVm parent, ScriptVm callback, int callbackPc, String pageId) {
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

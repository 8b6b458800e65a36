package unnamed;

import java.util.TimerTask;

/**
 * Runs 30 s after a text post is sent: a post still unanswered is shown as failed.
 */
public final class PostTimeout extends TimerTask {
    private final PostForm form;

    public PostTimeout(PostForm form) {
        this.form = form;
    }

    public final void run() {
        if (ScreenManager.isPending(this.form)) {
            ScreenManager.remove(this.form);
            this.form.showPostFailed();
        }
    }
}

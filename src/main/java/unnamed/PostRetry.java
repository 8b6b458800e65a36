package unnamed;

import java.util.TimerTask;

/**
 * Runs 60 s after an image post is sent: a post still unanswered asks the user to try again.
 */
public final class PostRetry extends TimerTask {
    private final PostForm form;

    public PostRetry(PostForm form) {
        this.form = form;
    }

    public final void run() {
        if (ScreenManager.isPending(this.form)) {
            ScreenManager.remove(this.form);
            this.form.showRetry();
        }
    }
}

/*
 * Turns pointer drags on a BaseScreen into scrolling, taps, long presses and flings. A press posts
 * a wait token to a shared event queue; when handleEvent receives it, checkLongPress waits up to
 * 300 ms on sleepLock and reports a long press unless a move or release wakes it first. Moves past
 * a threshold make the gesture a drag and scroll the canvas. Release then either posts a fling
 * token, reports a tap, or swallows the tap that stopped a fling. fling runs on the event thread
 * and shares velocity with onDragStart, which zeroes it to stop a running fling.
 */
package unnamed;

public final class KineticScroller implements EventListener
{
    private BaseScreen    canvas;
    private static final  Event waitQueue   = new Event();
    private static final  Event flingQueue = new Event();
    private       final Object    waitToken = new Object();
    private       final Object    flingToken = new Object();
    private               int     lastY = -1;
    private               long    dragDuration = 0L;
    private               int     dragDeltaY = 0;
    private               long    dragStartTime = 0L;
    private               int     startY = -1;
    private               int     startX = -1;
    private               boolean moved = false;
    private               boolean flingPending = false;
    /**
     * Static, so every instance shares it and each attach resets it; it is one thirty-second of
     * the screen height, e.g. 10 px on a 320 px screen.
     */
    private static         int    threshold;
    private               final Object    sleepLock = new Object();
    private               int     decayStep = 10;
    private               int     velocity;

    public final void attach(BaseScreen canvas)
    {
        this.canvas = canvas;
        threshold = BaseScreen.screenHeight / 32;
    }

    private void checkLongPress()
    {
        try
        {
            long started = System.currentTimeMillis();
            synchronized (this.sleepLock)
            {
                this.sleepLock.wait(300L);
            }
            // An elapsed time of at least 300 ms means the wait timed out rather than being woken,
            // so the press is reported as type 1 at the start point.
            if (System.currentTimeMillis() - started >= 300L)
            {
                this.canvas.handlePointer(this.startX, this.startY, 1);
            }
        }
        catch (Exception e) { }
    }

    public final void onDragStart(int x, int y)
    {
        // A second press within 500 ms of an unreleased one is ignored; release resets
        // dragStartTime to 0.
        if (this.dragStartTime > 0L && System.currentTimeMillis() - this.dragStartTime <= 500L)
        {
            return;
        }
        // While a fling runs, no long-press timer starts. flingPending instead marks that this
        // press only stops the fling, so its release is not treated as a tap.
        if (this.velocity <= 0)
        {
            waitQueue.post(this, this.waitToken);
        }
        else
        {
            this.flingPending = true;
        }
        this.dragStartTime = System.currentTimeMillis();
        this.startX = x;
        this.startY = y;
        this.moved = false;
        this.dragDuration = 0L;
        this.dragDeltaY = 0;
        this.velocity = 0;
        this.lastY = y;
    }

    public final void onDragRelease(int x, int y)
    {
        synchronized (this.sleepLock)
        {
            this.sleepLock.notifyAll();
        }
        // Kept at 1 ms or more so that fling never divides by zero.
        this.dragDuration = Math.max(1L, System.currentTimeMillis() - this.dragStartTime);
        this.dragDeltaY = y - this.startY;
        this.dragStartTime = 0L;
        this.startY = 0;
        this.startX = 0;
        if (this.moved && this.dragDuration <= 500L)
        {
            flingQueue.postUnique(this, this.flingToken, true);
        }
        else if (!this.moved)
        {
            if (this.flingPending)
            {
                this.flingPending = false;
            }
            else
            {
                this.canvas.handlePointer(x, y, 3);
            }
        }
        this.moved = false;
        // A drag that followed a press during a fling has ended that fling too.
        this.flingPending = false;
        this.lastY = -1;
    }

    public final void onDragMove(int x, int y)
    {
        if (x < 0 || x >= BaseScreen.screenWidth - BaseScreen.scrollbarWidth())
        {
            return;
        }
        // Once past the threshold a drag stays a drag, even when it comes back near the start.
        this.moved = this.moved || Math.abs(this.startX - x) > threshold || Math.abs(this.startY - y) > threshold;
        if (this.moved)
        {
            synchronized (this.sleepLock)
            {
                this.sleepLock.notifyAll();
            }
            if (this.lastY >= 0)
            {
                // Scrolls by twice the finger movement: moving up 10 px (lastY - y = 10) scrolls
                // 20 px down.
                this.canvas.scrollTo(this.canvas.scrollY + (this.lastY - y) * 2);
                if (!this.canvas.isItemVisible(this.canvas.getSelectedItem()))
                {
                    this.canvas.setSelectedItem(-1);
                }
            }
        }
        this.lastY = y;
    }

    private void fling()
    {
        // Pixels per second: 150 px in 300 ms gives 500, and a downward drag (positive delta)
        // scrolls with dir -1. Velocity drops by decayStep on each pass of roughly 20 ms, so 500
        // lasts 50 passes. The loop also stops if attach swaps the canvas.
        this.velocity = Math.abs(this.dragDeltaY * 1000 / (int) this.dragDuration);
        BaseScreen refCanvas = this.canvas;
        int dir = this.dragDeltaY > 0 ? -1 : 1;
        long started;
        long last = started = System.currentTimeMillis();
        while (this.velocity > 0 && refCanvas == this.canvas)
        {
            int delta = Math.max(1, (int) ((System.currentTimeMillis() - last) * this.velocity / 1000L));
            last = System.currentTimeMillis();
            refCanvas.scrollTo(refCanvas.scrollY + dir * delta);
            BaseScreen.active.redraw();
            this.velocity -= this.decayStep;
            try
            {
                Thread.sleep(20L);
            }
            catch (Exception e) { }
        }
    }

    public final void handleEvent(Event event, Object token)
    {
        if (token == this.waitToken)
        {
            this.checkLongPress();
            return;
        }
        if (token == this.flingToken)
        {
            this.fling();
        }
    }
}

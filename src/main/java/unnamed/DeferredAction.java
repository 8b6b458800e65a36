package unnamed;

/**
* Runs a screen's handler for one item at a later time.
*/
public final class DeferredAction implements Runnable {
  private BaseScreen target;
  private Widget action;

  public final void setTarget(BaseScreen screen, Widget item) {
    target = screen;
    action = item;
  }

  public final void run() {
    // This does nothing until setTarget has given a non-null item.
    if(action != null) target.activate(action);
  }
}

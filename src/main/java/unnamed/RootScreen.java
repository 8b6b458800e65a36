package unnamed;

public final class RootScreen extends BaseScreen {
   public RootScreen(DebugScreen debugScreen) {
      super();
   }

   /**
    * Starting only triggers a refresh of the canvas.
    */
   public final void onStart() {
      super.refresh();
   }
}

package unnamed;

import dzebb.MainMidlet;

import java.util.TimerTask;

public final class StatusUpdateTask extends TimerTask {
   private final DebugScreen screen;

   public StatusUpdateTask(DebugScreen screen) {
      this.screen = screen;
   }

   /**
    * Rebuilds the text "[host/i<in>/o<out>]" on each run while the screen is running.
    */
   public final void run() {
      if(this.screen.isRunning()) {
         DebugScreen.getLogBuffer(this.screen).delete(0, DebugScreen.getLogBuffer(this.screen).length());
         DebugScreen.getLogBuffer(this.screen).append("[").append(MainMidlet.instance.settings.host).append("/");
         DebugScreen.getLogBuffer(this.screen).append("i").append((MainMidlet.session == null ? 0 : MainMidlet.session.getBytesReceived())).append("/");
         DebugScreen.getLogBuffer(this.screen).append("o").append((MainMidlet.session == null ? 0 : MainMidlet.session.getBytesSent())).append("]");
         // The copy is capped at the char array length so getChars cannot overrun it: 40 chars
         // into a 32-char array copies 32.
         DebugScreen.setLogLength(this.screen, Math.min(DebugScreen.getLogChars(this.screen).length, DebugScreen.getLogBuffer(this.screen).length()));
         DebugScreen.getLogBuffer(this.screen).getChars(0, DebugScreen.getLogLength(this.screen), DebugScreen.getLogChars(this.screen), 0);
         DebugScreen.flushLog();
      }

   }
}

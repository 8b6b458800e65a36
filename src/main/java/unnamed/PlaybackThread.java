package unnamed;

/**
 * Started by its constructor; each seek() makes it repeatedly seek back to the same position until
 * stopPlayback().
 */
public final class PlaybackThread
  extends Thread
{
  private PlayerState state;
  private Controller controller;
  private volatile boolean running;
  private volatile int position;
  // set by seek() until run() takes it, so a seek made while run() is not waiting is not lost
  private boolean seekPending;
  
  public PlaybackThread(Controller controller)
  {
    this.running = false;
    this.position = 0;
    this.controller = controller;
    this.state = Controller.initialState;
    start();
  }
  
  public final synchronized void seek(int position)
  {
    this.controller.seekTo(position);
    this.running = true;
    this.position = position;
    this.seekPending = true;
    notifyAll();
  }
  
  public final synchronized void stopPlayback()
  {
    this.running = false;
    this.position = 0;
    notifyAll();
  }
  
  public final void run()
  {
    while (true) {
        synchronized(this) {
          try
          {
            // Sleeps until seek() or stopPlayback() notifies, unless a seek came meanwhile.
            if (!this.seekPending) wait();
          }
            catch (Exception e) {}
          this.seekPending = false;
          int status;
          // Only the statuses 1, 2, 5 and 6 start the repeat loop.
          if (((status =this.state.statusCode(this.position)) != 2) && (status != 5) && (status != 1) && (status != 6)) 
            continue;
          try
          {
            // A further notify can cut this 400 ms delay short.
            wait(400L);
          }
          catch (Exception e) {}
      }
      while (this.running) {
          // Unplayable state ends the loop and resets position to 0.
          if (!this.state.isPlayable()) { stopPlayback(); break;}
          int status = this.state.statusCode(this.position);
          // Seeks back every 10 ms while ready and not buffering, unless playback has ended on
          // status 2 or 5.
          if ((!this.state.isBuffering()) && (this.state.isReady()) && ((!this.state.isEnded()) || (status != 2) && (status != 5))) this.controller.seekTo(this.position);
          try
          {
            Thread.sleep(10L);
          }
          catch (Exception e) {};
      }
    }
  }
}

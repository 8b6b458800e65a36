package unnamed;

/**
* Callback that receives a pair of strings
*/
public interface TextResultCallback {
  /**
   * Receives a command string together with its text.
   */
  void deliver(String command, String text);
}

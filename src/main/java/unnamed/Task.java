package unnamed;

/**
 * A unit of work run by execute and polled with isDone.
 */
public interface Task {
   void execute();

   boolean isDone();
}

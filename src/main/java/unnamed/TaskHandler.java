package unnamed;

/**
 * Runs the work for a file entry; TaskThread and SecondaryTaskThread call it on their own thread.
 */
public interface TaskHandler {
    void runTask(FileEntry entry);

    void runSecondaryTask(FileEntry entry);
}

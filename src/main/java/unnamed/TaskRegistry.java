/*
 * Keeps a singleton list of photo upload tasks and one script callback. addTask records a task
 * once, and snapshotTasks turns the list into a JsonObject. taskFinished removes a task and
 * resumes the ScriptVm at the callback index. Before resuming, it puts the photo id, album id,
 * message and the number of tasks left into the VM's registers. The task list and the callback
 * pair have separate locks, so the list can change while a callback is being set.
 */
package unnamed;

import java.util.Vector;

public final class TaskRegistry
{
    private static TaskRegistry instance;
    private Object callbackLock = new Object();
    private ScriptVm callback;
    private int callbackIndex;
    private Vector tasks = new Vector();

    /**
     * The constructor sets the static instance itself, and getInstance returns that.
     */
    private TaskRegistry()
    {
        instance = this;
    }

    public static synchronized TaskRegistry getInstance()
    {
        if (instance != null)
        {
            return instance;
        }
        new TaskRegistry();
        return instance;
    }

    /**
     * A task that contains already finds is not added again.
     */
    public final void addTask(PhotoUpload task)
    {
        synchronized (tasks)
        {
            if (!tasks.contains(task))
            {
                tasks.addElement(task);
            }
        }
    }

    /**
     * Builds the task and starts its upload; this method does not add it to the list.
     */
    public static void submitTask(String albumId, ScriptVm scriptVm, int idx)
    {
        PhotoUpload task = new PhotoUpload(albumId, scriptVm, idx);
        task.scheduleUpload();
    }

    /**
     * The whole JsonObject is built under the tasks lock, so it reflects a single state of the
     * list.
     */
    public final JsonObject snapshotTasks()
    {
        JsonObject data;
        synchronized (tasks)
        {
            data = new JsonObject();
            for (int i = 0; i < tasks.size(); i++)
            {
                data.add(((PhotoUpload) tasks.elementAt(i)).toJsonObject());
            }
        }
        return data;
    }

    public final void setCallback(ScriptVm scriptVm, int idx)
    {
        synchronized (callbackLock)
        {
            this.callback = scriptVm;
            this.callbackIndex = idx;
        }
    }

    /**
     * The count is read under the same lock as the removal, so it is the number left after this
     * task; for example, finishing one of three tasks puts 2 into intRegs[0]. A null callback or a
     * negative index skips the script.
     */
    public final void taskFinished(PhotoUpload task, String photoId, String albumId, String message)
    {
        int size;
        synchronized (tasks)
        {
            tasks.removeElement(task);
            size = tasks.size();
        }
        ScriptVm scriptVm;
        int idx;
        // read as the pair setCallback wrote
        synchronized (callbackLock)
        {
            scriptVm = this.callback;
            idx = this.callbackIndex;
        }
        if (scriptVm != null && idx >= 0)
        {
            // jumpToEnd is called before pc is set to the callback index, and run then starts from
            // that index.
            scriptVm.jumpToEnd();
            scriptVm.state.pc = idx;
            scriptVm.state.strRegs[0] = StringUtil.normalize(photoId);
            scriptVm.state.strRegs[1] = StringUtil.normalize(albumId);
            scriptVm.state.strRegs[2] = StringUtil.normalize(message);
            scriptVm.state.intRegs[0] = size;
            scriptVm.run();
        }
    }

}

/*
 * Takes a camera snapshot for a CaptureScreen on its own thread and passes the bytes, or null, to
 * the capture's preview. The first attempt uses the resolution from PhotoCapture. If it throws
 * anything other than a SecurityException, one retry uses CameraPaths.fallbackPath.
 */
package unnamed;

import dzebb.MainMidlet;

public final class SnapshotThread extends Thread
{
    private final CaptureScreen owner;

    public SnapshotThread(CaptureScreen owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        byte[] imageData = null;
        try
        {
            int[] resolution;
            String sizedPath = PhotoCapture.buildSizeQuery((resolution = PhotoCapture.getResolution())[0], resolution[1]);
            MainMidlet.log("Cam1: " + sizedPath);
            // Tried only when no permission object is set or that object allows it; otherwise
            // imageData stays null.
            if (MainMidlet.permission == null || MainMidlet.permission.isAllowed())
            {
                imageData = PhotoCapture.getVideoControl(CaptureScreen.getCapture(owner)).getSnapshot(sizedPath);
            }
        }
        catch (Exception e)
        {
            MainMidlet.log("Snapshot1: " + e);
            // A SecurityException stops the process here, with no retry.
            if (!(e instanceof SecurityException))
            {
                try
                {
                    String fallbackPath = CameraPaths.fallbackPath;
                    MainMidlet.log("Cam2: " + fallbackPath);
                    if (MainMidlet.permission == null || MainMidlet.permission.isAllowed())
                    {
                        imageData = PhotoCapture.getVideoControl(CaptureScreen.getCapture(owner)).getSnapshot(fallbackPath);
                    }
                }
                catch (Exception e2)
                {
                    MainMidlet.log("Snapshot2: " + e2);
                }
            }
        }
        // Runs after success and after every failure, so the preview always gets a call; null
        // means no image.
        CaptureScreen.getCapture(owner).showPreview(imageData);
    }
}

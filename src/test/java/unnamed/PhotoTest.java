package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dzebb.MainMidlet;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;
import java.util.Vector;
import javax.imageio.ImageIO;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import stubserver.ChatServer;

/**
 * Camera and photos with the stand-in camera (stubs/java/javax/microedition/media) and the
 * stand-in server's PhotoService on loopback, logged in as alice: the page's snapshot item, the
 * script calls photo.uploadPhoto, onPhotoUploaded, getUploadingPhotos, photo.view and
 * phone.uploadImage made as ScriptVm makes them; then their rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotoTest {
    static final int DOWN = -2, FIRE = -5;
    static ChatServer server;

    /** A script VM that notes each callback run: pc, intRegs[0], strRegs[0..2]. */
    static final class Vm extends ScriptVm {
        final Vector runs = new Vector();

        Vm() throws Exception {
            super((ScriptVm) null);
            java.lang.reflect.Field f = ScriptVm.class.getDeclaredField("codeOffsets");
            f.setAccessible(true);
            f.set(this, new int[1]);
        }

        public void run() {
            synchronized (runs) {
                runs.addElement(state.pc + " " + state.intRegs[0] + " " + state.strRegs[0] + "|" + state.strRegs[1] + "|" + state.strRegs[2]);
            }
        }

        String waitRun(final int n) throws Exception {
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return runs.size() > n;
                }
            }));
            return (String) runs.elementAt(n);
        }
    }

    @BeforeClass
    public static void logIn() throws Exception {
        server = Device.server(17401, new File("stubs/accounts.txt"));
        Device.logIn(server);
        PagesTest.page("news");
        // the device reports a camera (MMAPI's system property)
        System.setProperty("supports.video.capture", "true");
    }

    @AfterClass
    public static void stop() {
        if (MainMidlet.session != null) {
            MainMidlet.session.stop();
        }
        server.stop();
    }

    static void press(int key) {
        BaseScreen.player.onKeyPressed(key);
    }

    /** Waits for the viewfinder and takes the picture with a key, as the user does. */
    static void shoot() throws Exception {
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return MainMidlet.instance.display.getCurrent() instanceof CameraCanvas;
            }
        }));
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
    }

    /** Waits for the camera's preview screen. */
    static BaseScreen preview() throws Exception {
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return Device.screen() instanceof PlaceholderScreen;
            }
        }));
        return Device.screen();
    }

    /** A JPEG of noise, larger than the server takes. */
    static File bigImage() throws Exception {
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(1);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                img.setRGB(x, y, r.nextInt());
            }
        }
        File f = File.createTempFile("big", ".jpg");
        f.deleteOnExit();
        ImageIO.write(img, "jpg", f);
        assertTrue(f.length() > 65535);
        return f;
    }

    @Test
    public void a_aSnapshotItemTakesAPhotoDiscardDropsItUsePhotoSendsItsBytes() throws Exception {
        BaseScreen.openUrl("moapp:camera");
        final DocumentScreen page = PagesTest.page("camera");
        ImageItem item = (ImageItem) PagesTest.item(page, 1);
        PagesTest.fire(page, 1);
        shoot();
        preview();
        press(DOWN);
        press(FIRE);
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return Device.screen() == page;
            }
        }));
        assertNull(item.snapshotData);
        PagesTest.fire(page, 1);
        shoot();
        preview();
        server.clearEvents();
        press(FIRE);
        // Use Photo puts the photo into the item, which then sends its request
        assertTrue(server.waitFor("submit camera/submit POST mosnapshot:=image of 1754 bytes", 5000));
        assertEquals(160, item.image.getWidth());
    }

    @Test
    public void b_aScriptUploadsACameraPhotoToAnAlbumAndViewsIt() throws Exception {
        Vm vm = new Vm();
        Vm uploaded = new Vm();
        TaskRegistry.getInstance().setCallback(uploaded, 7);
        TaskRegistry.submitTask("album1", vm, 3);
        shoot();
        preview();
        ((EditField) preview().items.elementAt(2)).onValue("Beach", null);
        press(DOWN);
        press(FIRE);
        assertEquals("3 1 Beach||", vm.waitRun(0));
        // (the uploading list while a photo is pending is checked in the queue test)
        assertTrue(server.waitFor("photo 1 album=album1 title=Beach 1754 bytes", 5000));
        assertEquals("7 0 1|album1|", uploaded.waitRun(0));
        assertEquals("[]", TaskRegistry.getInstance().snapshotTasks().toString());
        // photo.view
        PhotoViewer viewer = new PhotoViewer();
        viewer.show("View Image", Theme.defaultTheme);
        new HttpRequest().send("camera", "mophoto2:JSONAPI/GetPhoto?photoId=1", 9, viewer);
        assertTrue(server.waitFor("view mophoto2:JSONAPI/GetPhoto?photoId=1 1754 bytes", 5000));
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                Object shown = MainMidlet.instance.display.getCurrent();
                return shown instanceof javax.microedition.lcdui.Form && ((javax.microedition.lcdui.Form) shown).size() == 1
                        && ((javax.microedition.lcdui.Form) shown).get(0) instanceof javax.microedition.lcdui.ImageItem;
            }
        }));
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) MainMidlet.instance.display.getCurrent();
        assertEquals(120, ((javax.microedition.lcdui.ImageItem) form.get(0)).getImage().getHeight());
        viewer.commandAction(null, null);
    }

    @Test
    public void c_aScriptUploadsACameraImage() throws Exception {
        Vm vm = new Vm();
        DataLoader.uploadImage(new HttpRequest(), vm, 5, "moupload:avatar");
        shoot();
        preview();
        press(FIRE);
        assertEquals("5 0 ||", vm.waitRun(0));
        assertTrue(server.events().toString(), server.events().toString().indexOf("upload moupload:avatar ") >= 0);
        assertTrue(server.events().toString().indexOf(" 0+1754/1754") >= 0);
    }

    @Test
    public void d_aPhotoOverTheSizeLimitIsRefusedWithTheServersMessageAndAFailedImageUploadReports3() throws Exception {
        System.setProperty("camera.image", bigImage().getPath());
        try {
            Vm vm = new Vm();
            Vm uploaded = new Vm();
            TaskRegistry.getInstance().setCallback(uploaded, 7);
            TaskRegistry.submitTask("album2", vm, 3);
            shoot();
            preview();
            press(DOWN);
            press(FIRE);
            assertTrue(uploaded.waitRun(0), uploaded.waitRun(0).matches("7 0 \\|album2\\|Photo too large: \\d+ bytes, at most 65535\\."));
            DataLoader.uploadImage(new HttpRequest(), vm, 5, "moupload:big");
            shoot();
            preview();
            press(FIRE);
            assertEquals("5 3 ||", vm.waitRun(1));
        } finally {
            System.clearProperty("camera.image");
        }
    }

    @Test
    public void e_aSnapshotOfAnUnsupportedSizeIsRetriedWithTheCamerasDefault() throws Exception {
        PhotoCapture.resolutionIndex = 2;
        try {
            Vm vm = new Vm();
            DataLoader.uploadImage(new HttpRequest(), vm, 5, "moupload:sized");
            shoot();
            preview();
            press(FIRE);
            assertEquals("5 0 ||", vm.waitRun(0));
        } finally {
            PhotoCapture.resolutionIndex = 0;
        }
    }

    @Test
    public void f_theUploadListKeepsSubmissionOrderOnceEachAndReportsWhatRemains() throws Exception {
        Vm uploaded = new Vm();
        TaskRegistry tasks = TaskRegistry.getInstance();
        tasks.setCallback(uploaded, 7);
        PhotoUpload a = new PhotoUpload("a", uploaded, 1), b = new PhotoUpload("b", uploaded, 1), c = new PhotoUpload("c", uploaded, 1);
        tasks.addTask(a);
        tasks.addTask(b);
        tasks.addTask(a);
        tasks.addTask(c);
        tasks.taskFinished(b, "9", "b", null);
        assertEquals("7 2 9|b|", uploaded.waitRun(0));
        String list = tasks.snapshotTasks().toString();
        assertTrue(list, list.indexOf("\"a\"") < list.indexOf("\"c\"") && list.indexOf("\"b\"") < 0);
    }
}

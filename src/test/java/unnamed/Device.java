package unnamed;

import dzebb.MainMidlet;

/** Starts the MIDlet on a headless MicroEmulator device in this JVM, once per test class JVM. */
final class Device {
    /** The phone's file system (MicroEmulator's JSR-75 extension): a temporary folder, root "c/". */
    static java.io.File fsRoot;

    static MainMidlet start() throws Exception {
        if (MainMidlet.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "app.jad", "dzebb.MainMidlet"});
            fsRoot = java.nio.file.Files.createTempDirectory("phone-fs").toFile();
            new java.io.File(fsRoot, "c").mkdir();
            java.util.Map<String, String> fs = new java.util.HashMap<String, String>();
            fs.put("fsRoot", fsRoot.getPath());
            new org.microemu.cldc.file.FileSystem().registerImplementation(fs);
        }
        waitFor(new Condition() {
            public boolean holds() {
                return MainMidlet.instance != null && MainMidlet.instance.started;
            }
        });
        return MainMidlet.instance;
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to 10 s for c to hold; false if it never did. */
    static boolean waitFor(Condition c) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(100);
        }
        return c.holds();
    }

    static BaseScreen screen() {
        return BaseScreen.player.currentScreen;
    }
}

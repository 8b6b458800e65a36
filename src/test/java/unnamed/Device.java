package unnamed;

import dzebb.MainMidlet;

/** Starts the MIDlet on a headless MicroEmulator device in this JVM, once per test class JVM. */
final class Device {
    static MainMidlet start() throws Exception {
        if (MainMidlet.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "app.jad", "dzebb.MainMidlet"});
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

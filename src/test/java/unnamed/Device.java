package unnamed;

import dzebb.MainMidlet;

/** Starts the MIDlet on a headless MicroEmulator device in this JVM, once per test class JVM. */
final class Device {
    /** Starts the stand-in chat server on the first free loopback port from from on. */
    static stubserver.ChatServer server(int from, java.io.File accounts) {
        for (int port = from; port < from + 100; port++) {
            stubserver.ChatServer s = new stubserver.ChatServer(port, accounts, 100);
            try {
                s.start();
                return s;
            } catch (java.io.IOException e) {
            }
        }
        throw new IllegalStateException("no free port from " + from);
    }

    /** The phone's file system (MicroEmulator's JSR-75 extension): a temporary folder, root "c/". */
    static java.io.File fsRoot;

    /** Starts the program and logs alice in on the stand-in server. */
    static void logIn(stubserver.ChatServer server) throws Exception {
        start();
        ConfigStore.putAndSave("SINTERNET", "socket://127.0.0.1:" + server.port);
        MainMidlet.instance.login("alice", "5ebe2294ecd0e0f08eab7690d2a6ee69", true);
        org.junit.Assert.assertTrue(server.waitFor("login alice", 10000));
        // the server's line comes before the client is connected and shows its home page
        org.junit.Assert.assertTrue(waitFor(ConnectionTest.HOME));
    }

    /** Waits for the login form; a session left by an auto login or by an earlier run of the class is logged out first. */
    static void loginForm() throws Exception {
        org.junit.Assert.assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return MainMidlet.session != null || screen() instanceof LoginForm;
            }
        }));
        if (MainMidlet.session != null) {
            MainMidlet.instance.logout();
        }
        org.junit.Assert.assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return screen() instanceof LoginForm;
            }
        }));
    }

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

    /** Starts the stand-in HTTP endpoint where app.jad's RMA1 points, answered by the stand-in services. */
    static stubserver.HttpEndpoint http() throws java.io.IOException {
        int port = Integer.parseInt(NetworkErrorScreen.rmaServer1.replaceAll(".*:(\\d+)/.*", "$1"));
        stubserver.HttpEndpoint h = new stubserver.HttpEndpoint(port, new stubserver.ChatServer(0, new java.io.File("stubs/accounts.txt"), 100));
        h.start();
        return h;
    }

    static BaseScreen screen() {
        return BaseScreen.player.currentScreen;
    }
}

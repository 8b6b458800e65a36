package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dzebb.MainMidlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubserver.ChatServer;
import stubserver.PageBuilder;

/**
 * Page scripts: script bytes (pages.md 2, written out by hand below: one instruction a
 * "opcode operands" group, constants split at '|') in a page's script widget, loaded into a
 * DocumentScreen, which starts ScriptVm and fires its handlers; then the VM's own rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    static final int DOWN = -2, FIRE = -5;
    static ChatServer server;

    @BeforeClass
    public static void logIn() throws Exception {
        server = Device.server(17301, new File("stubs/accounts.txt"));
        Device.logIn(server);
    }

    @AfterClass
    public static void stop() {
        if (MainMidlet.session != null) {
            MainMidlet.session.stop();
        }
        server.stop();
    }

    /** Script bytes: version, pool sizes, constants, instruction count, each opcode, operand count, varint operands. */
    static byte[] script(int version, String consts, String code) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IoUtil.writeInt(out, version);
        IoUtil.writeInt(out, 4);
        IoUtil.writeInt(out, 4);
        String[] c = consts.length() == 0 ? new String[0] : consts.split("\\|", -1);
        IoUtil.writeInt(out, c.length);
        for (String s : c) {
            IoUtil.writeBytes(out, s.getBytes("UTF-8"));
        }
        String[] ins = code.split(";");
        IoUtil.writeShort(out, ins.length);
        for (String i : ins) {
            String[] ops = i.trim().split(" ");
            out.write(Integer.parseInt(ops[0]));
            out.write(ops.length - 1);
            for (int k = 1; k < ops.length; k++) {
                IoUtil.writeVarint(out, Integer.parseInt(ops[k]));
            }
        }
        return out.toByteArray();
    }

    /** Shows a new page at url built from page lines (PageBuilder's plain form) and the script, as a loaded page. */
    static DocumentScreen open(String url, String lines, byte[] script) throws Exception {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        blob.write(PageBuilder.build(lines));
        blob.write(new byte[] {7, 1, 1});
        IoUtil.writeBytes(blob, script);
        DocumentScreen d = new HttpRequest().document;
        d.setUrl(url);
        BaseScreen.navigator.show(d, 0);
        d.loadBytes(blob.toByteArray(), true);
        return d;
    }

    static void waitText(final DocumentScreen d, final String id, final String text) throws Exception {
        Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return text.equals(d.findItem(id).getProperty("text"));
            }
        });
        assertEquals(text, d.findItem(id).getProperty("text"));
    }

    static void press(int key) {
        BaseScreen.player.onKeyPressed(key);
    }

    @Test
    public void aScriptRunsWhenThePageOpensAndSetsTextVisibilityAndFocus() throws Exception {
        DocumentScreen d = open("script-open", "text id=t text=Old\ntext id=h text=Hidden\ntext id=f text=Link url=x",
                script(1, "t|text|Changed by the script|h|f|view.setVisible|view.setFocus|view.repaint",
                        "16 1 0; 16 2 1; 16 3 2; 28 1 2 3; 15 1 0; 16 1 3; 16 9 5; 43 9 1 1; 16 1 4; 16 9 6; 43 9 1 1; 16 9 7; 43 9 1 1; 0"));
        final DocumentScreen page = d;
        Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return page.focusIndex == page.items.indexOf(page.findItem("f"));
            }
        });
        waitText(d, "t", "Changed by the script");
        assertEquals(0, d.findItem("h").getIntProperty("isVisible"));
        assertEquals(d.items.indexOf(d.findItem("f")), d.focusIndex);
    }

    @Test
    public void bKeyItemStateAndPaintHandlersRun() throws Exception {
        final DocumentScreen d = open("script-handlers", "text id=t text=Idle\ntext id=b text=Button url=nowhere\ncheckbox id=c text=Tick",
                script(1, "view.onKey|view.onItem|view.onItemStateChanged|view.onPaint|b|c|t|text|key |item |changed |graphics.setColor|graphics.fillRect",
                        "15 1 15; 16 9 0; 43 9 1 1; 15 1 21; 16 1 4; 16 9 1; 43 9 1 1; 15 1 26; 16 1 5; 16 9 2; 43 9 1 1; 15 1 30; 16 9 3; 43 9 1 1; 0;"
                        + " 44 1 0; 16 2 8; 49 1 2 1; 41 40; 15 0 0; 0; 16 2 9; 49 1 2 0; 41 40; 15 0 1; 0; 16 2 10; 49 1 2 0; 41 40; 0;"
                        + " 15 1 16711680; 16 9 11; 43 9 1 1; 15 1 10; 15 2 100; 15 3 20; 15 4 20; 16 9 12; 43 9 1 1; 0; 16 3 6; 16 4 7; 28 3 4 1; 42"));
        Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return d.getEventHandler((byte) 6) != null;
            }
        });
        press('#');
        waitText(d, "t", "key 35");
        // the item handler answers "handled", so the link is not followed
        d.setFocusIndex(d.items.indexOf(d.findItem("b")));
        press(FIRE);
        waitText(d, "t", "item b");
        assertEquals(d, Device.screen());
        // an item without an onItem handler does its own work: the box is ticked, which is its change
        d.setFocusIndex(d.items.indexOf(d.findItem("c")));
        press(FIRE);
        waitText(d, "t", "changed c");
        assertTrue(((CheckBoxItem) d.findItem("c")).checked);

        // painted while the device may still be painting and laying out the change: waits for the square
        final int[] pixel = new int[1];
        Device.waitFor(new Device.Condition() {
            public boolean holds() {
                Image image = Image.createImage(BaseScreen.screenWidth, BaseScreen.screenHeight);
                d.paint(image.getGraphics());
                image.getRGB(pixel, 0, 1, 15, 110 + BaseScreen.lineHeight() + 1, 1, 1);
                return (pixel[0] & 0xFFFFFF) == 0xFF0000;
            }
        });
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void cDbSaveIsReadBackWhenThePageIsOpenedAgain() throws Exception {
        String url = "script-db-" + System.currentTimeMillis();
        byte[] code = script(1, "count|db.load|t|text|was:|db.save|seen",
                "16 1 0; 16 9 1; 43 9 1 1; 16 2 6; 16 9 5; 43 9 1 1; 16 3 4; 49 3 3 0; 16 4 2; 16 5 3; 28 4 5 3; 0");
        waitText(open(url, "text id=t text=Old", code), "t", "was:");
        waitText(open(url, "text id=t text=Old", code), "t", "was:seen");
    }

    @Test
    public void dUtilTimeAndJsonCalls() throws Exception {
        DocumentScreen d = open("script-util", "text id=t text=Old",
                script(1, "a,b,c|,|util.strSplitByArray|+|util.strJoin|util.randomInt|http://h.example/a/b.page?q=1#part"
                        + "|util.getUrlPath|util.getUrlRoot|util.getUrlHash|time.curTimeSec|{}|join|rand|path|root|hash|time|t|text",
                        "16 5 11; 62 2 5; 16 1 0; 16 2 1; 16 9 2; 43 9 1 1; 57 1 0; 16 2 3; 16 9 4; 81 9 1 1 1; 16 5 12; 65 2 5 0 -1 -1;"
                        + " 15 1 10; 16 9 5; 43 9 1 1; 16 5 13; 65 2 5 -1 0 -1;"
                        + " 16 1 6; 16 9 7; 43 9 1 1; 16 5 14; 65 2 5 0 -1 -1; 16 9 8; 43 9 1 1; 16 5 15; 65 2 5 0 -1 -1;"
                        + " 16 9 9; 43 9 1 1; 16 5 16; 65 2 5 0 -1 -1; 16 9 10; 43 9 1 1; 16 5 17; 65 2 5 -1 0 -1;"
                        + " 61 1 2; 16 3 18; 16 4 19; 28 3 4 1; 0"));
        Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return !"Old".equals(d.findItem("t").getProperty("text"));
            }
        });
        JsonObject o = new JsonObject(d.findItem("t").getProperty("text"));
        assertEquals("a+b+c", JsonObject.stringValue(o.getEntryByKey("join")));
        int rand = JsonObject.intValue(o.getEntryByKey("rand"));
        assertTrue(rand >= 0 && rand < 10);
        assertEquals("http://h.example/a/", JsonObject.stringValue(o.getEntryByKey("path")));
        assertEquals("http://h.example", JsonObject.stringValue(o.getEntryByKey("root")));
        assertEquals("part", JsonObject.stringValue(o.getEntryByKey("hash")));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - JsonObject.intValue(o.getEntryByKey("time"))) < 10);
    }

    @Test
    public void eAMessageBoxGivesTheChosenButtonToTheCallback() throws Exception {
        final DocumentScreen d = open("script-box", "text id=t text=Old",
                script(1, "Keep the draft?|{\"y\":\"Yes\",\"n\":\"No\"}|view.showMsgBoxEx|t|text",
                        "15 1 6; 16 1 0; 16 2 1; 16 9 2; 43 9 1 1; 0; 44 1 0; 49 1 0 1; 16 3 3; 16 4 4; 28 3 4 1; 0"));
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return d.activePanel != null && "Keep the draft?".equals(d.activePanel.text);
            }
        }));
        press(DOWN);
        press(FIRE);
        waitText(d, "t", "n1");
    }

    @Test
    public void fARequestsReplyReachesItsCallback() throws Exception {
        // the callback (pc 7) shows the reply and returns: the text set after its ret is never shown
        DocumentScreen d = open("script-request", "text id=t text=Old",
                script(1, "q1|http://127.0.0.1/echo|hello|view.sendRequest|t|text",
                        "15 1 7; 16 1 0; 16 2 1; 16 3 2; 16 9 3; 43 9 1 1; 0; 16 3 4; 16 4 5; 28 3 4 0; 42; 16 5 2; 28 3 4 5; 0"));
        assertTrue(server.waitFor("request http://127.0.0.1/echo hello", 10000));
        waitText(d, "t", "{\"url\":\"http://127.0.0.1/echo\",\"data\":\"hello\",\"length\":5}");
    }

    @Test
    public void gHistoryBackShowsThePageBefore() throws Exception {
        final DocumentScreen before = open("script-before", "text id=t text=Before", script(1, "", "0"));
        open("script-back", "text id=t text=Script", script(1, "history.back", "15 1 1; 15 2 0; 16 9 0; 43 9 1 1; 0"));
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return Device.screen() == before;
            }
        }));
    }

    @Test
    public void hAWrongVersionAndAFailingCallAreReportedAndTheScriptStops() throws Exception {
        MainMidlet.instance.verboseLog = true;
        try {
            final DocumentScreen old = open("script-version", "text id=t text=Old", script(2, "", "0"));
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return old.activePanel != null && old.activePanel.text.startsWith("VEr: ");
                }
            }));
            final DocumentScreen d = open("script-fail", "text id=t text=Old",
                    script(1, "t|view.copyItem|text|after", "16 1 0; 16 2 0; 16 9 1; 43 9 1 1; 16 3 2; 16 4 3; 28 1 3 4; 0"));
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return d.activePanel != null && d.activePanel.text.indexOf("copyItem.NewIdExists") >= 0;
                }
            }));
            assertEquals("Old", d.findItem("t").getProperty("text"));
        } finally {
            MainMidlet.instance.verboseLog = false;
        }
    }

    @Test
    public void iPhotoSaveWritesTheServersImageToAFileNamedFromTheTimeAndRunsItsCallback() throws Exception {
        // the callback (pc 5) sets t's text once the image has come
        final DocumentScreen d = open("script-save", "text id=t text=Old", script(1, "picture.png|photo.save|t|text|fetched",
                "15 1 5; 16 1 0; 16 9 1; 43 9 1 1; 0; 16 1 2; 16 2 3; 16 3 4; 28 1 2 3; 0"));
        waitText(d, "t", "fetched");
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return d.dialog != null && d.dialog.text.startsWith("Saved at: ");
            }
        }));
        String name = IoUtil.lastName() + ".png";
        assertEquals("Saved at: file:///c/" + name, d.dialog.text);
        assertArrayEquals(Files.readAllBytes(new File("stubs/pages/picture.png").toPath()), Files.readAllBytes(new File(Device.fsRoot, "c/" + name).toPath()));
    }

    @Test
    public void jACopiedEditFieldShowsTheValueItWasCopiedWith() throws Exception {
        final DocumentScreen d = open("script-copy", "edit id=e name=q value=Hello",
                script(1, "e|e2|view.copyItem", "16 1 0; 16 2 1; 16 9 2; 43 9 1 1; 0"));
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return d.findItem("e2") != null;
            }
        }));
        // the copy shows the value in its box, as the field it was copied from does
        EditField copy = (EditField) d.findItem("e2");
        assertEquals("Hello", copy.getValue());
        assertEquals("Hello", ((TextItem2) PagesTest.field(copy, "primaryBox")).text);
    }

    @Test
    public void kAnEditFieldInAFrameStillShowsWhenTheFramesScriptSetsItsValue() throws Exception {
        // the page's script loads its frame (stubs/pages/frame.page), whose own script gives the
        // field "e" a background, shows Ready and 1.5 s later sets the field's value
        DocumentScreen d = open("http://127.0.0.1/script-frame", "widget type=110 id=fr 1=frame",
                script(1, "fr|view.reloadFrame", "16 1 0; 15 1 0; 16 9 1; 43 9 1 1; 0"));
        final Widget fr = d.findItem("fr");
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                try {
                    Widget t = ((HttpRequest) PagesTest.field(fr, "request")).document.findItem("t");
                    return t != null && "Ready".equals(t.getProperty("text"));
                } catch (Exception e) {
                    return false;
                }
            }
        }));
        final EditField e = (EditField) ((HttpRequest) PagesTest.field(fr, "request")).document.findItem("e");
        Image image = Image.createImage(BaseScreen.screenWidth, BaseScreen.screenHeight);
        d.paint(image.getGraphics());
        assertEquals("", e.getValue());
        // the field's box is filled with the border colour
        int box = pixels(image, fr.width / 2, Colors.borderColor);
        assertTrue(box > 2);
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return "Hello".equals(e.getValue());
            }
        }));
        // painted again, not laid out again: the field still shows its box
        d.paint(image.getGraphics());
        assertEquals(box, pixels(image, fr.width / 2, Colors.borderColor));
    }

    /** How many pixels of column x of the image have the colour. */
    static int pixels(Image image, int x, int colour) {
        int[] column = new int[image.getHeight()];
        image.getRGB(column, 0, 1, x, 0, 1, column.length);
        int n = 0;
        for (int c : column) {
            n += (c & 0xFFFFFF) == colour ? 1 : 0;
        }
        return n;
    }

    /** Runs a script to its end on this thread, on a page that is not shown. */
    static ScriptVm run(String consts, String code) throws Exception {
        ScriptVm vm = new ScriptVm(new HttpRequest().document, new ByteArrayInputStream(script(1, consts, code)));
        vm.run();
        return vm;
    }

    @Test
    public void vJumpsLoopAndACallReturnsOnlyItsResult() throws Exception {
        // sum 1..5 in a loop; a call changes r1 and returns r0 = 25; after the return r1 is the caller's
        ScriptVm vm = run("", "15 1 0; 15 2 1; 15 3 5; 15 4 1; 4 1 1 2; 4 2 2 4; 36 4 2 3; 41 10; 19 5 0; 39 14;"
                + " 15 1 99; 6 0 3 3; 42; 15 5 -1; 0");
        assertEquals(15, vm.state.intRegs[1]);
        assertEquals(6, vm.state.intRegs[2]);
        assertEquals(25, vm.state.intRegs[5]);
    }

    @Test
    public void wStringOpcodes() throws Exception {
        ScriptVm vm = run("  Hello, World  |World|Script|42|,",
                "16 2 0; 54 1 2; 16 4 1; 16 5 2; 50 3 1 4 5; 16 6 4; 15 9 0; 79 1 3 6 9 9; 15 2 7; 48 7 3 2 9;"
                + " 15 10 1; 80 8 7 10; 46 3 8; 16 11 3; 45 4 11; 4 5 4 3; 44 12 5; 49 13 8 12; 47 6 7 8; 0");
        assertEquals("Hello, Script", vm.state.strRegs[3]);
        assertEquals(5, vm.state.intRegs[1]);
        assertEquals("SCRIPT48", vm.state.strRegs[13]);
        assertTrue(vm.state.intRegs[6] > 0);
    }

    @Test
    public void xJsonOpcodesAndAMissingKeyStopsTheScript() throws Exception {
        ScriptVm vm = run("{\"name\":\"ann\",\"age\":7,\"tags\":[\"a\",\"b\"]}|name|age|tags|x|city",
                "16 1 0; 62 1 1; 16 2 2; 64 3 1 2 1 2; 16 2 3; 64 3 1 2 1 2; 60 2 2; 15 3 1; 66 4 4 4 -1 2 3;"
                + " 16 5 5; 65 1 5 4 -1 -1; 16 7 1; 72 5 1 7; 16 2 2; 69 1 2; 61 9 1; 16 2 4; 64 3 1 2 1 2; 15 6 1; 0");
        assertEquals(7, vm.state.intRegs[1]);
        assertEquals(2, vm.state.intRegs[2]);
        assertEquals("b", vm.state.strRegs[4]);
        assertEquals(1, vm.state.intRegs[5]);
        assertEquals("{\"name\":\"ann\",\"tags\":[\"a\",\"b\"],\"city\":\"b\"}", vm.state.strRegs[9]);
        assertEquals(0, vm.state.intRegs[6]);
    }

    @Test
    public void zUserLoginLogsInWhenNotConnected() throws Exception {
        MainMidlet.instance.reset();
        open("script-login", "text id=t text=Old", script(1, "Bob|hunter2|user.login", "16 1 0; 16 2 1; 15 1 0; 16 9 2; 43 9 1 1; 0"));
        assertTrue(server.waitFor("login bob", 10000));
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dzebb.MainMidlet;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** The message box, the text input box and the debug console's lock. */
public class DialogsTest {
    static final int RIGHT = -7, DOWN = -2, FIRE = -5;
    static BaseScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        Device.start();
        Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return Device.screen() instanceof LoginForm;
            }
        });
        screen = Device.screen();
    }

    static void press(int key) {
        BaseScreen.player.onKeyPressed(key);
    }

    static Displayable current() {
        return MainMidlet.instance.display.getCurrent();
    }

    /** The display changes screens asynchronously: waits until one of class type is current. */
    static Displayable shown(final Class type) throws Exception {
        Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return type.isInstance(current());
            }
        });
        return current();
    }

    /** What the device's list passes on when a row is picked. */
    static void pick(List list, int row) throws Exception {
        list.setSelectedIndex(row, true);
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(list)).commandAction(List.SELECT_COMMAND, list);
    }

    static class Answers implements CommandListener, ValueListener {
        MenuCommand command;
        String value;

        public void commandAction(Command c, Displayable d) {
            command = (MenuCommand) c;
        }

        public void onValue(String v, Object data) {
            value = v;
        }
    }

    @Test
    public void aMessageBoxShowsItsTextAndButtonsAndTheChosenButtonReachesItsListener() throws Exception {
        Answers answers = new Answers();
        Object context = new Object();
        FormDialog box = new FormDialog(screen);
        box.show("Save the draft?", 0, 4 | 8, context, answers, null);
        assertSame(box, screen.activePanel);
        assertEquals("Save the draft?", box.text);
        assertEquals("Yes", ((Command) box.commands.elementAt(0)).getLabel());
        assertEquals("No", ((Command) box.commands.elementAt(1)).getLabel());
        press(DOWN);
        press(FIRE);
        assertEquals(3, answers.command.choice);
        assertSame(context, answers.command.source);
        assertNull(screen.activePanel);
    }

    @Test
    public void aBoxWithoutButtonsClosesByItselfAndASoftKeyClosesABoxUnanswered() throws Exception {
        final FormDialog note = new FormDialog(screen);
        note.show("Saved", 0, 0, null, null, null);
        assertSame(note, screen.activePanel);
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return screen.activePanel == null;
            }
        }));
        Answers answers = new Answers();
        new FormDialog(screen).show("Delete?", 1, 4 | 8, null, answers, null);
        press(RIGHT);
        assertNull(screen.activePanel);
        assertNull(answers.command);
    }

    @Test
    public void textInputCopiesPastesAndInsertsASmileyWithinItsLengthLimit() throws Exception {
        Answers answers = new Answers();
        TextInputScreen input = new TextInputScreen("Note", "hi", 8).setSmileysEnabled(true);
        input.setCallback(answers);
        assertSame(input, shown(TextInputScreen.class));
        input.commandAction(input.copyCommand, input);
        assertEquals("hi", TextInputScreen.clipboard);
        input.setString("ok ");
        input.commandAction(input.pasteCommand, input);
        assertEquals("ok hi", input.getString());
        input.commandAction(input.smileysCommand, input);
        pick((List) shown(List.class), 1);
        assertSame(input, shown(TextInputScreen.class));
        assertEquals("ok hi:D", input.getString());
        // a second smiley would make 9 characters: the box keeps its 8
        input.commandAction(input.smileysCommand, input);
        pick((List) shown(List.class), 1);
        shown(TextInputScreen.class);
        assertEquals("ok hi:D", input.getString());
        input.commandAction(input.okCommand, input);
        assertEquals("ok hi:D", answers.value);
        assertSame(screen, Device.screen());
    }

    @Test
    public void theDebugConsoleAsksForItsCodeAndStaysLockedOnAWrongOne() throws Exception {
        String firstUnlock = ConfigStore.getValue("BDFA");
        DebugScreen debug = new DebugScreen();
        debug.onEnter();
        TextInputScreen code = (TextInputScreen) shown(TextInputScreen.class);
        code.setString("1234");
        code.commandAction(code.okCommand, code);
        assertNotSame(debug, Device.screen());
        assertEquals(firstUnlock, ConfigStore.getValue("BDFA"));
        shown(CanvasInputBridge.class);
        debug.onEnter();
        assertNotSame(code, shown(TextInputScreen.class));
    }
}

package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * A soft-key or menu command that carries a code and a target. Callers read the code as choice,
 * code, kind or type, and the target as source, target or payload: each pair is one value.
 */
public class MenuCommand extends Command
{
    public int code;
    public int choice;
    public int kind;
    public int type;
    public Object target;
    public Object source;
    public Object payload;
    /** Text shown in place of the label, or an id; null when not set. */
    public String text;

    public MenuCommand(String label, int commandType, int priority)
    {
        this(0, label, commandType, priority, null);
    }

    public MenuCommand(int code, String label, int commandType, int priority, Object target)
    {
        super(label, commandType, priority);
        this.code = this.choice = this.kind = this.type = code;
        this.target = this.source = this.payload = target;
    }

    public final MenuCommand withLabel(String s)
    {
        this.text = s;
        return this;
    }

    public final MenuCommand withText(String s)
    {
        return withLabel(s);
    }

    /**
     * Reads a one-byte count, then for each command its label and its action string. Priorities
     * start at basePriority, in the order read.
     */
    public static void readInto(Object owner, InputStream in, Vector out, int basePriority) throws IOException
    {
        int count = in.read();
        for (int i = 0; i < count; i++)
        {
            String label = StringUtil.fromUtf8(IoUtil.readBytes(in));
            String action = StringUtil.fromUtf8(IoUtil.readLongBytes(in));
            out.addElement(new MenuCommand(0, label, Command.SCREEN, basePriority + i, action).withLabel(label));
        }
    }
}

package unnamed;

/**
 * One register frame of a ScriptVm: int, string and object registers plus the program counter
 * (an instruction index). A frame pushed for a call starts as a copy of its parent, so the
 * caller's registers are the callee's arguments.
 */
public final class VmState {
    public static final int REGISTERS = 64;

    public int pc;
    public int[] intRegs;
    public String[] strRegs;
    public JsonObject[] objRegs;

    public VmState(VmState parent) {
        if (parent == null) {
            this.intRegs = new int[REGISTERS];
            this.strRegs = new String[REGISTERS];
            this.objRegs = new JsonObject[REGISTERS];
            StringUtil.clearArray(this.strRegs);
        } else {
            this.pc = parent.pc;
            this.intRegs = new int[parent.intRegs.length];
            this.strRegs = new String[parent.strRegs.length];
            this.objRegs = new JsonObject[parent.objRegs.length];
            System.arraycopy(parent.intRegs, 0, this.intRegs, 0, this.intRegs.length);
            System.arraycopy(parent.strRegs, 0, this.strRegs, 0, this.strRegs.length);
            System.arraycopy(parent.objRegs, 0, this.objRegs, 0, this.objRegs.length);
        }
    }
}

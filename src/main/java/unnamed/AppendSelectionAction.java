package unnamed;

import java.util.Vector;

/**
 * Hands the friends picked in a ChoiceListener to a script: the list of their JSON records
 * (ChatSession.toJson) goes to object register 0 (asArray) or, as text, to string register 0,
 * and the script continues at index. Cancel gives an empty list.
 */
public class AppendSelectionAction implements ResultCallback {
    private final ScriptVm vm;
    private final int index;
    private final boolean asArray;
    private final boolean asText;

    public AppendSelectionAction(FriendList friends, ScriptVm vm, int index, boolean asArray) {
        this(vm, index, asArray, !asArray);
    }

    AppendSelectionAction(ScriptVm vm, int index, boolean asArray, boolean asText) {
        this.vm = vm;
        this.index = index;
        this.asArray = asArray;
        this.asText = asText;
    }

    public final void onResult(Vector rows) {
        JsonObject result = new JsonObject();
        for (int i = 0; i < rows.size(); ++i) {
            Object data = ((ItemBase) rows.elementAt(i)).getData();
            if (data instanceof ChatSession) {
                result.add(((ChatSession) data).toJson());
            }
        }
        this.vm.jumpToEnd();
        this.vm.state.pc = this.index;
        if (this.asArray) {
            this.vm.state.objRegs[0] = result;
        }
        if (this.asText) {
            this.vm.state.strRegs[0] = result.toString();
        }
        this.vm.run();
    }
}

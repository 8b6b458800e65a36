package unnamed;

/**
 * The script's pick among the friends not excluded (friend.selectExcluding): the picked friends go
 * to the script both as a list and as text.
 */
public final class ExcludedSelectionAction extends AppendSelectionAction {
    public ExcludedSelectionAction(FriendList friends, ScriptVm vm, int index) {
        super(vm, index, true, true);
    }
}

package unnamed;

/**
 * The script's pick among listed friends (friend.selectIncluding): the picked friends go to the
 * script both as a list and as text.
 */
public final class FilteredSelectionAction extends AppendSelectionAction {
    public FilteredSelectionAction(FriendList friends, ScriptVm vm, int index) {
        super(vm, index, true, true);
    }
}

package unnamed;

/**
 * A document that is the screen of a tab page; attach links it to that page.
 */
public class EditableScreen extends DocumentScreen {
    public Page page;

    public EditableScreen(HttpRequest controller) {
        super(controller);
    }

    public final void attach(Page page) {
        this.page = page;
        page.setLinked(true);
    }
}

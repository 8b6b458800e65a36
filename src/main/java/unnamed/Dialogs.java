package unnamed;

import dzebb.MainMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Modal alerts for scripts (util.alert). The alert stays until dismissed, then the previous
 * screen comes back.
 */
public final class Dialogs {
    public static void alert(String title, String text) {
        Alert alert = new Alert(StringUtil.normalize(title), StringUtil.normalize(text), null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(MainMidlet.instance).setCurrent(alert);
    }
}

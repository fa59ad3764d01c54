/*
 * Describes one configurable setting, typed as boolean, list or color, with its key, texts and
 * icon. List and color items also collect ConfigOption choices, added one at a time through
 * addChoice.
 */
package watchface.complication;

import android.graphics.drawable.Icon;

import java.util.ArrayList;
import java.util.List;

public class ConfigItem {
    public enum Type {
        BOOLEAN,
        LIST,
        COLOR,
    }
    public final Type type;
    public final String key;
    public final String title;
    public List<ConfigOption> choices;
    public final String summary;
    public final String detail;
    public final Icon icon;

    public ConfigItem(Type type, String key, String title, String summary, String detail, Icon icon, Bounds bounds) {
        choices = null;
        this.type = type;
        this.key = key;
        this.title = title;
        this.summary = summary;
        this.detail = detail;
        this.icon = icon;
        // Only LIST and COLOR items get a choice list; for BOOLEAN items choices stays null, so
        // addChoice must not be called on them.
        if (type == Type.LIST || type == Type.COLOR) {
            choices = new ArrayList<>();
        }
    }

    public void addChoice(ConfigOption choice) {
        choices.add(choice);
    }
}

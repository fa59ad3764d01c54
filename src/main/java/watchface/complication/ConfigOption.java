/*
 * Holds one selectable choice for a configuration item: a fixed key, display label, icon and
 * color, with getters for the label and icon.
 */
package watchface.complication;

import android.graphics.Color;
import android.graphics.drawable.Icon;

public class ConfigOption {
    public final String key;
    public final String label;
    public final Icon icon;
    public final Color color;

    public ConfigOption(String key, String label, Icon icon, Color color) {
        this.key = key;
        this.label = label;
        this.icon = icon;
        this.color = color;
    }

    public String getLabel() { return this.label; }
    public Icon getIcon() { return this.icon; }
}

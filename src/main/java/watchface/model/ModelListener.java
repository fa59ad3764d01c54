/*
 * Callback through which a model reports which data keys just changed.
 */
package watchface.model;

import app.watchface.data.DataKey;

import java.util.List;

public interface ModelListener {
    void onModelChanged(List<DataKey> keys);
}

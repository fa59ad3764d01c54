package app.watchface.viewer.data;

import app.watchface.data.DataRequest;
import app.watchface.data.DataValue;

/**
 * Data the host supplies for the keys under one prefix, e.g. "COMPLICATION".
 */
public interface DataSource {
  // the key prefix this source answers
  String getName();

  /**
   * A null return is answered by the provider as an empty value.
   */
  DataValue get(DataRequest request);

  // The source tells this provider of a changed key through provider.notifyChanged(key).
  void setProvider(DataProvider provider);
}

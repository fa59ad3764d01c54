/*
 * Checks that complication data from the host source is blanked only while the device is both
 * locked and hiding information. It also checks that the viewer re-reads these two settings on
 * each updateTime. A stub source answers every request with 1234. A listener on the step
 * complication key records each value pushed to it.
 */
package app.watchface.data;

import static org.junit.Assert.assertEquals;

import android.icu.util.Calendar;

import app.watchface.WatchfaceViewer;
import app.watchface.viewer.data.DataProvider;
import app.watchface.viewer.data.DataSource;
import app.watchface.viewer.data.SettingsKeys;
import app.watchface.viewer.data.SettingsKeys.SettingKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
  /**
   * Its first part matches the name the stub source returns.
   */
  private static final String STEPS = "COMPLICATION.internal_step_complication.TEXT";

  @Test
  public void hostDataIsEmptyOnlyWhileLockedAndHidden() {
    SettingsKeys settings = new SettingsKeys();
    settings.set(SettingKey.IS_DEVICE_LOCKED, true);
    settings.set(SettingKey.HIDE_INFORMATION, true);
    DataSource complications = new DataSource() {
      public String getName() { return "COMPLICATION"; }
      public DataValue get(DataRequest request) { return new DataValue("1234"); }
      public void setProvider(DataProvider provider) {}
    };
    WatchfaceViewer viewer = new WatchfaceViewer(
        RuntimeEnvironment.getApplication(), () -> {}, settings, complications, null, false, null);
    DataRequest steps = new DataRequest(STEPS);
    DataProvider provider = viewer.dataManager.getProvider(steps);
    List<String> heard = new ArrayList<>();
    provider.addListener(steps, (r, value) -> heard.add(value.getString()));

    // the state read at construction already hides the value; the settings stay readable
    assertEquals("", provider.getValue(steps).getString());
    DataRequest locked = new DataRequest(SettingKey.IS_DEVICE_LOCKED.key);
    assertEquals("true", viewer.dataManager.getProvider(locked).getValue(locked).getString());

    settings.set(SettingKey.HIDE_INFORMATION, false);
    viewer.updateTime(Calendar.getInstance());
    settings.set(SettingKey.HIDE_INFORMATION, true);
    viewer.updateTime(Calendar.getInstance());
    settings.set(SettingKey.IS_DEVICE_LOCKED, false);
    viewer.updateTime(Calendar.getInstance());
    // Unhiding shows 1234, hiding again blanks it, and unlocking shows 1234. Each change is pushed
    // once, after the updateTime that follows it.
    assertEquals(Arrays.asList("1234", "", "1234"), heard);
    assertEquals("1234", provider.getValue(steps).getString());
  }
}

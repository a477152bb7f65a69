// Stand-in for the device's settings provider where DeviceConfig keeps its values: on the device a
// null value in DeviceConfig.setProperties deletes that key; Robolectric's shadow throws on it.
// Registered in src/test/resources/robolectric.properties.
package standin.device;

import android.content.ContentResolver;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

@Implements(value = Settings.Config.class, isInAndroidSdk = false)
public class ShadowSettingsConfig extends ShadowSettings.ShadowConfig {

  /** Sets the namespace to the non-null values: keys left out or null are deleted. */
  @Implementation
  protected static boolean setStrings(
      ContentResolver resolver, String namespace, Map<String, String> keyValues) {
    Map<String, String> values = new HashMap<>(keyValues);
    values.values().removeIf(value -> value == null);
    return ShadowSettings.ShadowConfig.setStrings(resolver, namespace, values);
  }
}

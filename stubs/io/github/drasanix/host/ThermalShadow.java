/*
 * Stand-in for the phone: Robolectric shadows only the one-argument form of
 * PowerManager.addThermalStatusListener; the form with an executor, which the launcher calls,
 * registers the same listener here, and setCurrentThermalStatus reaches it as on a phone.
 */
package io.github.drasanix.host;

import android.os.PowerManager;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.class)
public class ThermalShadow extends ShadowPowerManager {
  @Implementation
  protected void addThermalStatusListener(
      Executor executor, PowerManager.OnThermalStatusChangedListener listener) {
    addThermalStatusListener(listener);
  }
}

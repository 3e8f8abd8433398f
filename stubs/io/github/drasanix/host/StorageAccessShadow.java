/*
 * Stand-in for the phone: "All files access", which the host cannot answer (it has no storage
 * volumes). As on a phone it is off until granted: here by granting the app the
 * MANAGE_EXTERNAL_STORAGE permission, as the system page would.
 */
package io.github.drasanix.host;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class StorageAccessShadow extends ShadowEnvironment {
  @Implementation
  protected static boolean isExternalStorageManager() {
    return RuntimeEnvironment.getApplication()
            .checkSelfPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
  }
}

/*
 * Stand-in for the phone: Robolectric's Activity.getCurrentFocus gives only a view that a test set,
 * never the one that holds focus, so the launcher's pad keys could not see the focus. Here it is
 * the window's focused view, as on a phone.
 */
package io.github.drasanix.host;

import android.app.Activity;
import android.view.View;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class FocusShadow extends ShadowActivity {
  @RealObject private Activity activity;

  @Implementation
  protected View getCurrentFocus() {
    return activity.getWindow() == null ? null : activity.getWindow().getCurrentFocus();
  }
}

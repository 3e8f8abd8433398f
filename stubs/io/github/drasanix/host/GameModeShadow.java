/*
 * Stand-in for the phone's game service, which the host does not publish: the current game mode
 * is the platform's default, standard for an app in the game category and unsupported otherwise.
 */
package io.github.drasanix.host;

import android.app.GameManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GameManager.class, minSdk = 31)
public class GameModeShadow {
  private Context context;

  @Implementation
  protected void __constructor__(Context context, Handler handler) {
    this.context = context;
  }

  @Implementation
  protected int getGameMode() {
    return context.getApplicationInfo().category == ApplicationInfo.CATEGORY_GAME
        ? GameManager.GAME_MODE_STANDARD
        : GameManager.GAME_MODE_UNSUPPORTED;
  }
}

package com.ralvezo.thechainsmokersmusicoffline.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host (Robolectric) and prints what the screen shows: mvn -q test -Dtest=AppLauncher.
 * It does the host's part that Robolectric leaves undone: each service intent the app starts is run
 * through the service it names, and the main looper is idled so that broadcasts arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  @Test
  @SuppressWarnings("unchecked")
  public void launch() throws Exception {
    Audio566659 activity = Robolectric.buildActivity(Audio566659.class).setup().get();
    AdapterView<?> list = null;
    for (int round = 0; round < 200 && (list == null || list.getCount() == 0); round++) {
      Intent intent;
      while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
        Class<? extends Service> service =
            (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(service, intent).create().startCommand(0, round + 1);
      }
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      list = find(activity.getWindow().getDecorView(), AdapterView.class);
    }
    System.out.println("== " + activity.getTitle());
    for (int i = 0; list != null && i < list.getCount(); i++) {
      System.out.println((i + 1) + ". " + list.getItemAtPosition(i));
    }
  }

  private static <T> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}

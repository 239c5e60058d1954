/*
 * Boots one launcher screen the way a device would and prints what it shows. It asks the package
 * manager for the manifest's MAIN/LAUNCHER activities and picks the first one, or the first whose
 * name ends in the -Dscreen value. It registers a fresh AudioService binder for bindService and
 * runs the activity through setup(). It then feeds every service the screen starts to one instance
 * per class until 20 polls in a row find nothing. Finally it walks the view tree and prints
 * toolbar titles and the visible texts of each laid-out list row. The only assertion is that a
 * matching entry exists.
 */
package com.mivorio.dev377547.app795739;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher does: resolves a screen's MAIN/LAUNCHER entry from the manifest, boots
 * it under Robolectric and prints its title and list rows. -Dscreen=Audio515843 names another screen
 * than the first launcher entry.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(launcher, 0);
    String screen = System.getProperty("screen", "");
    Class<? extends Activity> type = null;
    for (ResolveInfo entry : entries) {
      String name = entry.activityInfo.name;
      // type == null keeps the first match. Matching on "." + screen means "Audio515843" selects
      // ".app795739.Audio515843" but not a class merely ending in those letters. An empty property
      // takes the first entry in the order the package manager returns.
      if (type == null && (screen.isEmpty() || name.endsWith("." + screen))) {
        type = Class.forName(name).asSubclass(Activity.class);
        // Makes the launch intent explicit for the chosen activity, so the activity receives an
        // intent naming its own component.
        launcher.setClassName(entry.activityInfo.packageName, name);
      }
    }
    assertNotNull("no launcher entry for " + screen, type);
    // The host answers the screen's bindService with the app's own AudioService, as a device would.
    android.app.Application app = RuntimeEnvironment.getApplication();
    // Must be registered before setup(), which runs the activity from onCreate through onResume,
    // where a bind request would otherwise find no service.
    org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
        new android.content.ComponentName(app, AudioService.class),
        Robolectric.buildService(AudioService.class).create().get().onBind(null));
    Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
    // The host starts the services the screen starts (its playlist manager loading or expanding
    // the list), one instance a class as a device would, until they go quiet.
    java.util.Map<String, android.app.Service> started = new java.util.HashMap<>();
    // Ends only after 20 consecutive empty polls, each followed by 100 ms, so at least about two
    // seconds of quiet; any started service resets the count. id grows on every round, quiet ones
    // included, so start ids increase but skip numbers.
    for (int quiet = 0, id = 1; quiet < 20; id++) {
      // Idling first runs posted main-thread work, which may itself start further services before
      // the queue is read.
      org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
      Intent next = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
      if (next == null) {
        quiet++;
        Thread.sleep(100);
        continue;
      }
      quiet = 0;
      String name = next.getComponent().getClassName();
      // One instance per class, created with the first intent for it; later intents for that class
      // go to the same instance's onStartCommand, so state it keeps between starts carries over.
      if (!started.containsKey(name)) {
        started.put(name, Robolectric.buildService(
            Class.forName(name).asSubclass(android.app.Service.class), next).create().get());
      }
      started.get(name).onStartCommand(next, 0, id);
    }
    View root = activity.getWindow().getDecorView();
    System.out.println("Screen: " + type.getSimpleName());
    for (View view : find(root, Toolbar.class)) {
      System.out.println("Title: " + ((Toolbar) view).getTitle());
    }
    for (View view : find(root, RecyclerView.class)) {
      RecyclerView list = (RecyclerView) view;
      // Only the rows the RecyclerView currently has as child views are printed, not every adapter
      // item, and numbering counts those children from 1.
      for (int i = 0; i < list.getChildCount(); i++) {
        StringBuilder row = new StringBuilder();
        for (View text : find(list.getChildAt(i), TextView.class)) {
          CharSequence value = ((TextView) text).getText();
          // Hidden or empty texts are skipped; the remaining ones in a row are joined with " | ".
          if (text.getVisibility() == View.VISIBLE && value.length() > 0) {
            row.append(row.length() > 0 ? " | " : "").append(value);
          }
        }
        System.out.println("Row " + (i + 1) + ": " + row);
      }
    }
  }

  /**
   * Depth-first, parent before children, and the starting view is included when it matches; a
   * matching ViewGroup is still searched, so nested matches follow their parent in the list.
   */
  private static List<View> find(View view, Class<?> type) {
    List<View> found = new ArrayList<>();
    if (type.isInstance(view)) {
      found.add(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        found.addAll(find(((ViewGroup) view).getChildAt(i), type));
      }
    }
    return found;
  }
}

package com.mivorio.dev377547.app795739;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test
  public void resources() {
    Application app = RuntimeEnvironment.getApplication();
    assertEquals("Audio Playlists", app.getString(R.string.app_name));
  }
}

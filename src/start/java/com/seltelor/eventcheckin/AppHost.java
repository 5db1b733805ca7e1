/*
 * The start: PlayCheck's host here is Robolectric. This launches the real MainActivity as Android
 * would (create, start, resume), runs its main looper, prints the texts on the screen and writes a
 * picture of the window to target/playcheck.png. Run it with
 *   mvn -q test -Dtest=AppHost -Dplaycheck.home=http://127.0.0.1:PORT
 * (the portal replacement in stubs/portal on PORT). Only the device's keystore is stood in for.
 */
package com.seltelor.eventcheckin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import keystore.AndroidKeyStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AppHost {
  @Test
  public void start() throws Exception {
    AndroidKeyStoreStub.install();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Replies from the portal come back on the main looper.
    for (int round = 0; round < 20; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
    }
    View window = activity.getWindow().getDecorView();
    print(window);
    Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
        Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(picture));
    try (FileOutputStream out = new FileOutputStream("target/playcheck.png")) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("[picture: target/playcheck.png]");
  }

  private static void print(View view) {
    if (!view.isShown()) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}

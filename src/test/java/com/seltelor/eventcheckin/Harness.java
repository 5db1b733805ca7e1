package com.seltelor.eventcheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Predicate;

import keystore.AndroidKeyStoreStub;
import portal.Portal;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the real MainActivity in Robolectric against the portal replacement on loopback, with the
 * keystore stand-in installed. PortalClient reads the portal's address once, so every test's
 * portal listens on the same port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
  static final Path SAMPLE = Paths.get("stubs/portal/sample.tsv");
  static final int WIDTH = 640, HEIGHT = 480, SIDE = 110;
  Portal portal;
  MainActivity activity;

  static {
    // A restarted portal must not be reached through a connection kept from the one before.
    System.setProperty("http.keepAlive", "false");
    if (System.getProperty("playcheck.home") == null) {
      try (ServerSocket socket = new ServerSocket(0)) {
        System.setProperty("playcheck.home", "http://127.0.0.1:" + socket.getLocalPort());
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  @Before
  public void startPortal() throws Exception {
    AndroidKeyStoreStub.install();
    startPortal(SAMPLE);
  }

  @After
  public void stopPortal() {
    if (portal != null) portal.stop();
    portal = null;
  }

  void startPortal(Path data) throws Exception {
    stopPortal();
    portal = Portal.start(Integer.parseInt(PortalClient.HOME.replaceAll(".*:", "")), data);
  }

  MainActivity launch() {
    return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Runs the main looper until a shown view's text contains the text. */
  TextView await(String text) throws InterruptedException {
    return await(text, 0);
  }

  /** The same, moving the clock on by a second a round, so the 4 s approval poll runs. */
  TextView poll(String text) throws InterruptedException {
    return await(text, 1000);
  }

  private TextView await(String text, long step) throws InterruptedException {
    for (int round = 0; round < 400; round++) {
      later(step);
      View view = first(shown -> shown instanceof TextView && shown.isShown()
          && ((TextView) shown).getText().toString().contains(text));
      if (view != null) return (TextView) view;
      Thread.sleep(25);
    }
    throw new AssertionError("not on screen: " + text + "\n" + screen());
  }

  void click(String label) throws InterruptedException {
    assertTrue(await(label).performClick());
  }

  void later(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  String screen() {
    StringBuilder out = new StringBuilder();
    texts(activity.getWindow().getDecorView(), out);
    return out.toString();
  }

  private static void texts(View view, StringBuilder out) {
    if (!view.isShown()) return;
    if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      texts(((ViewGroup) view).getChildAt(i), out);
    }
  }

  /** The first view in the window that passes the test. */
  View first(Predicate<View> test) {
    return first(activity.getWindow().getDecorView(), test);
  }

  private static View first(View view, Predicate<View> test) {
    if (test.test(view)) return view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = first(((ViewGroup) view).getChildAt(i), test);
      if (found != null) return found;
    }
    return null;
  }

  PortalClient.Session session() {
    return new PortalClient(activity).session();
  }

  /** The pairing code shown after "PC에서 승인하기" on a fresh launch. */
  String pairOnPc() throws InterruptedException {
    launch();
    click("PC에서 승인하기");
    await("태블릿 연결 번호");
    return session().code;
  }

  /** Pairs, approves through the portal's page, and waits for the loaded event list. */
  void signIn() throws Exception {
    assertEquals(200, approve(pairOnPc()));
    poll("admin@playcheck.example");
  }

  /** Signs in and chooses the event, which opens its scanner. */
  void choose(String event) throws Exception {
    signIn();
    click(event);
  }

  /** Signs in, chooses the event and starts the front camera. */
  QrPreview scanner(String event) throws Exception {
    choose(event);
    return startCamera();
  }

  /** Starts the front camera from the scanner, with its permission granted. */
  QrPreview startCamera() throws Exception {
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    ShadowCamera.addCameraInfo(0, front);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    click("QR 스캔 시작");
    QrPreview preview = (QrPreview) first(view -> view instanceof QrPreview);
    // The display would report the texture once it is laid out.
    later(100);
    assertTrue(preview.getWidth() > 0);
    preview.onSurfaceTextureAvailable(new SurfaceTexture(0), preview.getWidth(),
        preview.getHeight());
    await("스캔 중지");
    return preview;
  }

  /** Shows the camera a frame with a QR of the value at the centre. */
  void show(QrPreview preview, String value) throws Exception {
    show(preview, value, (WIDTH - SIDE) / 2);
  }

  /** The same with the QR's left edge at that column of the frame. */
  void show(QrPreview preview, String value, int left) throws Exception {
    later(1200);
    byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
    Arrays.fill(frame, (byte) 0xff);
    BitMatrix code = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, SIDE, SIDE);
    int side = SIDE, top = (HEIGHT - side) / 2;
    for (int y = 0; y < side; y++) {
      for (int x = 0; x < side; x++) {
        if (code.get(x, y)) frame[(top + y) * WIDTH + left + x] = 0;
      }
    }
    Camera camera = ReflectionHelpers.getField(preview, "camera");
    shadowOf(camera).invokePreviewCallback(frame);
  }

  /** An attendee's token from the sample data. */
  static String token(String name) throws Exception {
    for (String line : Files.readAllLines(SAMPLE)) {
      if (line.startsWith("attendee\t") && line.endsWith("\t" + name)) return line.split("\t")[1];
    }
    throw new AssertionError(name);
  }

  /** The administrator's approval page for the code. */
  String adminPage(String code) throws Exception {
    return new String(new URL("http://127.0.0.1:" + portal.port() + "/?pair=" + code)
        .openStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  /** The administrator presses the approval page's button for the code. */
  int approve(String code) throws Exception {
    return post("/approve", "pair=" + code, null);
  }

  int post(String path, String body, String auth) throws Exception {
    HttpURLConnection connection =
        (HttpURLConnection) new URL("http://127.0.0.1:" + portal.port() + path).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    if (auth != null) connection.setRequestProperty("Authorization", auth);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(body.getBytes(StandardCharsets.UTF_8));
    }
    int status = connection.getResponseCode();
    connection.disconnect();
    return status;
  }
}

/*
 * Shows a live camera preview under a scan guide and decodes QR codes from a centred square of
 * sampled frames. start() and stop() set whether the camera is wanted. The camera opens only once
 * the texture surface exists, and release() closes it when the surface goes or scanning stops.
 * Preview frames are throttled, copied and decoded on the given executor. A result reaches the
 * callback on the UI thread only if scanning is still requested in the same camera session.
 */
package com.seltelor.eventcheckin;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

final class QrPreview extends FrameLayout implements TextureView.SurfaceTextureListener {
  interface Result {
    void decoded(String value);
    void unavailable();
  }

  private final Activity activity;
  private final Executor executor;
  private final Result callback;
  private final int guideMaximum;
  private final TextureView surface;
  /**
   * Set while a frame is being decoded, so at most one decode task runs at a time.
   */
  private final AtomicBoolean decoding = new AtomicBoolean();
  private Camera camera;
  private boolean requested;
  /**
   * Incremented by release(). Decode tasks compare it with the value they captured and drop
   * results from an earlier camera session.
   */
  private int generation;
  private long lastRead;
  /**
   * Preview size as seen after rotation. The 4:3 default applies only until open() sets the chosen
   * size.
   */
  private int visibleWidth = 4;
  private int visibleHeight = 3;
  /**
   * Side of the decoded square in buffer pixels. While it is 0, before fitPreview() has run,
   * decode() uses the whole short side.
   */
  private int cropSide;

  QrPreview(Activity activity, Executor executor, Result callback) {
    super(activity);
    this.activity = activity;
    this.executor = executor;
    this.callback = callback;
    setBackgroundColor(Color.BLACK);
    // The same pixel cap is given to ScanGuide, so the drawn square and the crop are sized alike.
    guideMaximum = Math.round(440 * getResources().getDisplayMetrics().density);
    surface = new TextureView(activity);
    surface.setVisibility(INVISIBLE);
    surface.setSurfaceTextureListener(this);
    addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    addView(new ScanGuide(activity, guideMaximum),
        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  void start() {
    requested = true;
    surface.setVisibility(VISIBLE);
    // If the surface is not ready yet, onSurfaceTextureAvailable() opens the camera later,
    // provided no stop() came in between.
    if (surface.isAvailable()) open();
  }

  void stop() {
    requested = false;
    release();
    surface.setVisibility(INVISIBLE);
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
    if (requested) open();
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    fitPreview(width, height);
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
    release();
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture texture) {}

  private void fitPreview(int width, int height) {
    if (width <= 0 || height <= 0) return;
    float scale = LayoutPolicy.coverScale(width, height, visibleWidth, visibleHeight);
    Matrix matrix = new Matrix();
    // TextureView stretches the buffer to fill the view, so each axis is divided by the view size
    // and then multiplied by the cover scale, around the centre. A 1080x1080 view with a visible
    // size of 720x1280 gives scale 1.5, so x stays 1 and y becomes about 1.78, which crops the top
    // and bottom instead of squashing the image.
    matrix.setScale((visibleWidth * scale) / width, (visibleHeight * scale) / height,
        width / 2f, height / 2f);
    surface.setTransform(matrix);
    int side = LayoutPolicy.guideSide(width, height, guideMaximum);
    cropSide = LayoutPolicy.guideCrop(side, scale, visibleWidth, visibleHeight);
  }

  private void open() {
    // Returns early if a camera is already open or stop() was called, so repeated surface
    // callbacks never open a second camera.
    if (camera != null || !requested) return;
    try {
      int count = Camera.getNumberOfCameras();
      if (count == 0) throw new IllegalStateException();
      Camera.CameraInfo info = new Camera.CameraInfo();
      int selected = -1;
      // Only a front-facing camera is chosen. When none exists, the exception leads to the
      // stop-and-report path below.
      for (int id = 0; id < count; id++) {
        Camera.getCameraInfo(id, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
          selected = id;
          break;
        }
      }
      if (selected < 0) throw new IllegalStateException();
      Camera.getCameraInfo(selected, info);
      camera = Camera.open(selected);
      Camera.Parameters parameters = camera.getParameters();
      Camera.Size size = previewSize(parameters.getSupportedPreviewSizes(),
          parameters.getPreviewSize());
      parameters.setPreviewSize(size.width, size.height);
      parameters.setPreviewFormat(ImageFormat.NV21);
      List<String> focus = parameters.getSupportedFocusModes();
      if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      }
      camera.setParameters(parameters);
      int rotation = displayOrientation(info);
      camera.setDisplayOrientation(rotation);
      // At 90 or 270 degrees the buffer's width and height swap on screen, so fitting and cropping
      // use the rotated size.
      visibleWidth = rotation % 180 == 0 ? size.width : size.height;
      visibleHeight = rotation % 180 == 0 ? size.height : size.width;
      fitPreview(surface.getWidth(), surface.getHeight());
      camera.setPreviewTexture(surface.getSurfaceTexture());
      // Frames arrive with the unrotated buffer size. The crop is a centred square, so it needs no
      // rotation.
      camera.setPreviewCallback((data, ignored) -> decode(data, size.width, size.height));
      camera.startPreview();
    } catch (Exception e) {
      // Any failure while opening releases whatever was acquired and tells the caller that
      // scanning is unavailable.
      stop();
      callback.unavailable();
    }
  }

  private void decode(byte[] data, int width, int height) {
    if (data == null || width * height > data.length) return;
    long now = SystemClock.elapsedRealtime();
    // Frames within 150 ms of the last accepted one, or that arrive while a decode is running, are
    // dropped before any copying.
    if (now - lastRead < 150 || !decoding.compareAndSet(false, true)) return;
    lastRead = now;
    int currentGeneration = generation;
    // Only the first width * height bytes are copied. In NV21 these are the luminance plane, which
    // is all PlanarYUVLuminanceSource reads.
    byte[] frame = Arrays.copyOf(data, width * height);
    int fullSide = Math.min(width, height);
    // For example, a 1280x720 buffer with cropSide 568 decodes the 568x568 square starting at
    // (356, 76).
    int side = cropSide > 0 ? Math.min(cropSide, fullSide) : fullSide;
    try {
      executor.execute(() -> {
        try {
          MultiFormatReader reader = new MultiFormatReader();
          EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
          hints.put(DecodeHintType.POSSIBLE_FORMATS,
              Collections.singletonList(BarcodeFormat.QR_CODE));
          hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
          PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width,
              height, (width - side) / 2, (height - side) / 2, side, side, false);
          String value = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints)
              .getText();
          activity.runOnUiThread(() -> {
            // Checked on the UI thread, so a result that finishes after stop() or after the camera
            // was reopened is discarded.
            if (requested && generation == currentGeneration) callback.decoded(value);
          });
        } catch (ReaderException ignored) {
        } finally {
          // Cleared whether or not a code was found, so a later frame can be taken.
          decoding.set(false);
        }
      });
    } catch (RejectedExecutionException ignored) {
      // A refused task would otherwise leave the flag set and block every later decode.
      decoding.set(false);
    }
  }

  private Camera.Size previewSize(List<Camera.Size> supported, Camera.Size fallback) {
    if (supported == null || supported.isEmpty()) return fallback;
    Camera.Size selected = supported.get(0);
    // Picks the supported size whose pixel count is closest to 1280x720, and the earlier size wins
    // ties. Against 921,600, a size of 960x720 (691,200, off by 230,400) beats 1920x1080 (off by
    // 1,152,000).
    long target = 1280L * 720L;
    for (Camera.Size candidate : supported) {
      long current = (long) candidate.width * candidate.height;
      long best = (long) selected.width * selected.height;
      if (Math.abs(current - target) < Math.abs(best - target)) selected = candidate;
    }
    return selected;
  }

  private int displayOrientation(Camera.CameraInfo info) {
    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    int degrees = rotation == Surface.ROTATION_90 ? 90 :
        rotation == Surface.ROTATION_180 ? 180 :
            rotation == Surface.ROTATION_270 ? 270 : 0;
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      // Front cameras are mirrored, so the sum is subtracted from 360. A sensor at 270 with the
      // display at rotation 0 gives (360 - 270) % 360 = 90.
      return (360 - ((info.orientation + degrees) % 360)) % 360;
    }
    return (info.orientation - degrees + 360) % 360;
  }

  private void release() {
    // Incremented before the null check, so even a stop with no open camera invalidates pending
    // decodes.
    generation++;
    if (camera == null) return;
    try {
      camera.setPreviewCallback(null);
      camera.stopPreview();
    } catch (RuntimeException ignored) {
    } finally {
      // The camera is released even if stopping the preview threw, and the field is cleared so
      // open() can acquire a camera again.
      camera.release();
      camera = null;
    }
  }
}

/*
 * Draws the scan overlay: a translucent mask around a centred square, with white corner marks on
 * it. The square's side comes from LayoutPolicy.guideSide() with the same maximum QrPreview
 * passes, so it matches the region the preview decodes.
 */
package com.seltelor.eventcheckin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

final class ScanGuide extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final int maximum;
  private final float density;

  ScanGuide(Context context, int maximum) {
    super(context);
    this.maximum = maximum;
    density = getResources().getDisplayMetrics().density;
    // The view only draws, so accessibility services skip it.
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float width = getWidth();
    float height = getHeight();
    float side = LayoutPolicy.guideSide(getWidth(), getHeight(), maximum);
    float left = (width - side) / 2f;
    float top = (height - side) / 2f;
    float right = left + side;
    float bottom = top + side;

    paint.setColor(0x60000000);
    // Full-width bands above and below, plus side strips between top and bottom, cover everything
    // outside the square without overlapping, so the darkness stays even.
    canvas.drawRect(0, 0, width, top, paint);
    canvas.drawRect(0, bottom, width, height, paint);
    canvas.drawRect(0, top, left, bottom, paint);
    canvas.drawRect(right, top, width, bottom, paint);

    // Marks are 32 dp long but never longer than a fifth of the side.
    float length = Math.min(32f * density, side / 5f);
    paint.setColor(0xffffffff);
    paint.setStrokeWidth(4f * density);
    paint.setStrokeCap(Paint.Cap.ROUND);
    drawCorner(canvas, left, top, length, length);
    drawCorner(canvas, right, top, -length, length);
    drawCorner(canvas, left, bottom, length, -length);
    drawCorner(canvas, right, bottom, -length, -length);
  }

  /**
   * The signs of dx and dy set the direction, so both strokes run inward along the square's edges.
   * For example, the top-right corner draws left and down.
   */
  private void drawCorner(Canvas canvas, float x, float y, float dx, float dy) {
    canvas.drawLine(x, y, x + dx, y, paint);
    canvas.drawLine(x, y, x, y + dy, paint);
  }
}

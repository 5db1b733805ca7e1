/*
 * Pure pixel arithmetic shared by the layout, the camera preview and the scan overlay, so the
 * drawn guide square and the region decoded from camera frames come from the same numbers.
 */
package com.seltelor.eventcheckin;

final class LayoutPolicy {
    static int sidePadding(int width) {
        int side = width >= 600 ? 26 : 16;
        // Centres content at most 1200 wide. A width of 1600 gives (1600 - 1200) / 2 = 200, while
        // a width of 800 gives a negative value and falls back to 26.
        return Math.max(side, (width - 1200) / 2);
    }

    static int bannerPadding(int width) {
        if (width < 460) return 8;
        return Math.min(30, width / 30);
    }

    static int titleSize(int width, int height) {
        if (height < 460) return width < 600 ? 23 : 28;
        if (width < 600) return 27;
        // Grows one step per 42 pixels above 600 and is capped at 42. A width of 900 gives 28 + 7
        // = 35, and a width of 1200 already reaches 42.
        return Math.min(42, 28 + (width - 600) / 42);
    }

    static int guideSide(int width, int height, int maximum) {
        return Math.min(maximum, Math.round(Math.min(width, height) * 0.68f));
    }

    static float coverScale(int viewWidth, int viewHeight, int bufferWidth, int bufferHeight) {
        return Math.max((float) viewWidth / bufferWidth, (float) viewHeight / bufferHeight);
    }

    static int guideCrop(int side, float scale, int bufferWidth, int bufferHeight) {
        int shortSide = Math.min(bufferWidth, bufferHeight);
        if (side == 0) return shortSide;
        // Converts the on-screen guide side into buffer pixels, enlarged by 16 percent. With side
        // 734 and scale 1.5 the result is round(851.44 / 1.5) = 568, which is then clamped between
        // 1 and the buffer's short side.
        int source = Math.round(side * 1.16f / scale);
        return Math.max(1, Math.min(shortSide, source));
    }

    static boolean sideBySide(int availableWidth, int availableHeight) {
        return availableWidth >= 600 ||
            (availableWidth >= 520 && availableWidth > availableHeight);
    }
}

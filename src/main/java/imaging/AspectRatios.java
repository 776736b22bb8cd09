/*
 * Decides whether a camera output size counts as matching a requested aspect ratio, letting sizes
 * whose sides were rounded to multiples of 16 stand in for the exact ratio.
 */
package imaging;

import android.util.Rational;
import android.util.Size;

public abstract class AspectRatios {

    public static final Rational RATIO_4_3 = new Rational(4, 3);
    public static final Rational RATIO_3_4 = new Rational(3, 4);
    public static final Rational RATIO_16_9 = new Rational(16, 9);
    public static final Rational RATIO_9_16 = new Rational(9, 16);

    public static boolean isSupportedResolution(Size size, Rational ratio, Size maxSize) {
        if (ratio == null) {
            return false;
        }

        // 1. Exact match case
        if (ratio.equals(new Rational(size.getWidth(), size.getHeight()))) {
            return true;
        }

        // 2. Non-exact match case
        // 2-1. size area must not be smaller than the area computed for maxSize
        if (size.getWidth() * size.getHeight() < W.b.a(maxSize)) {
            return false;
        }

        // 2-2. In 16 alignment
        // First, find the predefined ratio
        int width = size.getWidth();
        int height = size.getHeight();
        // Inverse of ratio, so that isRatioClose can project the width onto the height instead of
        // the height onto the width.
        Rational defaultRatio = new Rational(ratio.getDenominator(), ratio.getNumerator());
        boolean hasAlignment = width % 16 == 0 && height % 16 == 0;
        if (hasAlignment) {
            // If the size has been 16-aligned, check with either side reduced by 16.
            if (!isRatioClose(Math.max(0, height - 16), width, ratio)
                    && !isRatioClose(Math.max(0, width - 16), height, defaultRatio)) {
                return false;
            }
            return true;
        } else if (width % 16 == 0) {
            return isRatioClose(height, width, ratio);
        } else if (height % 16 == 0) {
            return isRatioClose(width, height, defaultRatio);
        } else {
            return false;
        }
    }

    public static boolean isRatioClose(int width, int length, Rational ratio) {
        ea.a.e(length % 16 == 0);
        // Scales the given side by the ratio; the result must fall strictly within 16 of length,
        // with the lower bound never below zero.
        double ratioWidth = (double) (ratio.getNumerator() * width) / ratio.getDenominator();
        return ratioWidth > Math.max(0, length - 16) && ratioWidth < length + 16;
    }
}

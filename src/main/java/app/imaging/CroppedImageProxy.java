/*
 * Wraps an ImageProxy and reports its own fixed width, height and ImageInfo in place of the
 * wrapped image's, leaving the other ImageProxy calls to ForwardingImageProxy. setCropRect clips a
 * given rectangle to those reported bounds.
 */
package app.imaging;

import android.graphics.Rect;
import android.util.Size;

public final class CroppedImageProxy extends ForwardingImageProxy {
    public final int height;
    public final int width;
    public final ImageInfo imageInfo;
    public final Object cropLock = new Object();

    public CroppedImageProxy(ImageProxy image, Size resolution, ImageInfo imageInfo) {
        super(image);

        // With no resolution, the wrapped image's size is read once here, so a later change in
        // that image is not seen.
        if (null == resolution) {
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
        } else {
            this.width = resolution.getWidth();
            this.height = resolution.getHeight();
        }

        this.imageInfo = imageInfo;
    }

    @Override
    public final int getWidth() {
        return this.width;
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    @Override
    public final ImageInfo getImageInfo() {
        return this.imageInfo;
    }

    public final void setCropRect(Rect rect) {
        if (null != rect) {
            // Copied because Rect.intersect changes the rectangle it is called on; e.g.
            // (-10,-10,50,50) in a 40x30 image becomes (0,0,40,30), and a rectangle with no
            // overlap is emptied.
            Rect boundedRect = new Rect(rect);
            boolean intersect = boundedRect.intersect(0, 0, this.width, this.height);
            if (!intersect) {
                boundedRect.setEmpty();
            }
        }

        // The bounded rectangle is not kept.
        synchronized (this.cropLock) {
        }
    }
}

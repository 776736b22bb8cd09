package imaging;

import android.graphics.RectF;
import android.util.Rational;

import java.nio.ByteBuffer;
import java.util.Comparator;

/**
 * Mode 0 orders candidate aspect ratios by how well they cover the bounds derived from a reference
 * ratio. Mode 1 hands both Integer arguments and the buffer to target's comparison method.
 */
public final class AspectRatioComparator implements Comparator {

    public final int mode;
    public final Object target;
    public final Object bounds;

    public AspectRatioComparator(Rational rational, Rational target) {
        mode = 0;
        // A null target falls back to 4:3.
        this.target = (target == null) ? new Rational(4, 3) : target;
        // This must run after target is set, because ratioToRect reads it.
        this.bounds = ratioToRect(rational);
    }

    public AspectRatioComparator(com.google.flatbuffers.e_2 target, ByteBuffer buffer) {
        mode = 1;
        this.target = target;
        this.bounds = buffer;
    }

    /**
     * Both rectangles start at the origin, so the overlap is the smaller width times the smaller
     * height.
     */
    public static float overlapArea(RectF rf1, RectF rf2) {
        return (rf1.width() < rf2.width() ? rf1.width() : rf2.width()) *
                (rf1.height() < rf2.height() ? rf1.height() : rf2.height());
    }

    /**
     * Maps a ratio to a rectangle matching the target box on one side. With target 4:3, 16:9 gives
     * width 4 and height 9*4/16 = 2.25. 1:1 gives width 1*3/1 = 3 and height 3.
     */
    public RectF ratioToRect(Rational rational) {
        if (rational.floatValue() == ((Rational) target).floatValue()) {
            return new RectF(0, 0, ((Rational) target).getNumerator(),
                    ((Rational) target).getDenominator());
        } else if (rational.floatValue() > ((Rational) target).floatValue()) {
            // Wider than the target ratio; extend the RectF in the width direction to match the bounds.
            return new RectF(0, 0, ((Rational) target).getNumerator(),
                    (float) rational.getDenominator() * ((Rational) target).getNumerator()
                            / rational
                            .getNumerator());
        } else {
            // Narrower than the target ratio; extend the RectF in the height direction to match the bounds.
            return new RectF(0, 0,
                    (float) rational.getNumerator() * ((Rational) target).getDenominator()
                            / rational
                            .getDenominator(), ((Rational) target).getDenominator());
        }
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        // In an ascending sort, covering ratios come before non-covering ones, and among those the
        // larger overlap comes first.
        switch (mode){
            case 0:
                // Equal ratios compare as 0 before any area math.
                if (((Rational) lhs).equals((Rational) rhs)) {
                    return 0;
                }

                RectF rectLeft = ratioToRect((Rational) lhs);
                RectF rectRight = ratioToRect((Rational) rhs);

                // If both ratios cover the area of the target bounds, pick the one that has less area
                // overhead.
                boolean leftCoverArea =
                        rectLeft.width() >= ((RectF) this.bounds).width() &&
                                rectLeft.height() >= ((RectF) this.bounds).height();
                boolean rightCoverArea =
                        rectRight.width() >= ((RectF) this.bounds).width() &&
                                rectRight.height() >= ((RectF) this.bounds).height();
                if (leftCoverArea && rightCoverArea) {
                    // The smaller area sorts first; e.g. areas 12 and 9 give 1.
                    return (int) Math.signum(rectLeft.width() * rectLeft.height() - rectRight.width() *
                            rectRight.height());
                }

                // Return 1 if right side covers target area. Choose right.
                if (rightCoverArea) {
                    return 1;
                }

                // Return -1 if the left size covers target area. Choose left.
                if (leftCoverArea) {
                    return -1;
                }

                // If neither sides cover the target area, choose the one that has more overlap with the
                // target bounds.
                return -(int) Math.signum(overlapArea(rectLeft, (RectF) this.bounds) -
                        overlapArea(rectRight, (RectF) this.bounds));

            default:
                return ((com.google.flatbuffers.e_2) target).ў(
                        (Integer) lhs,
                        (Integer) rhs,
                        (ByteBuffer) bounds
                );

        }
    }

}

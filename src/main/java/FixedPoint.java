/**
 * Signed 64-bit fixed-point arithmetic with 24 fraction bits, where multiply and divide work on
 * magnitudes and reapply the sign, shifting both operands down first to keep intermediates within
 * a long. sin takes radians, converts them to degrees, folds the angle into a quarter turn and
 * evaluates a polynomial, while cos calls sin on half of pi minus the angle.
 */
public final class FixedPoint {

    public static int fracBits = 24;
    private static long one = 1 << fracBits;
    public static long fracMask = (1 << fracBits) - 1;
    public static int decimalScale = 100000;
    public static long pi = 52707178;

    public static long toFixed(long value) {
        return value << fracBits;
    }

    private static long max(long x, long y) {
        if (x >= y) {
            return x;
        }
        return y;
    }

    public static long sin(long angle) {
        long angle2 = multiply(angle, divide(toFixed(180), pi));
        angle2 %= toFixed(360);

        if (angle2 < 0) {
            angle2 = toFixed(360) + angle2;
        }

        // Reflecting about 90 or subtracting 360 leaves angle2 in -90..90 with the same sine, e.g.
        // 200 degrees becomes -20 and 300 becomes -60.
        if (angle2 >= toFixed(90) && angle2 < toFixed(270)) {
            angle2 = toFixed(180) - angle2;
        } else if (angle2 >= toFixed(270) && angle2 < toFixed(360)) {
            angle2 = -(toFixed(360) - angle2);
        }

        // fraction of a quarter turn, evaluated with an odd polynomial
        long fraction = angle2 / 90L;
        long fractionSqr = multiply(fraction, fraction);
        long r = -73190L;
        r = multiply(r, fractionSqr);
        r = r + 1333581L;
        r = multiply(r, fractionSqr);
        r = r - 10836755L;
        r = multiply(r, fractionSqr);
        r = r + 26353564;
        r = multiply(r, fraction);
        return r;
    }

    public static long toRadians(long degree) {
        return divide(multiply(degree, pi), toFixed(180));
    }

    public static long cos(long angle) {
        long piH = pi / 2;
        long a = piH - angle;
        return sin(a);
    }

    private static long divide(long a, long b) {
        int shift = fracBits;
        boolean negative = false;
        if (b == one) {
            return a;
        }

        // A divisor with no fraction bits is divided by its integer part directly; a zero divisor
        // also lands here and throws ArithmeticException.
        if ((b & fracMask) == 0) {
            return a / (b >> shift);
        }

        if ((a < 0) && (b > 0) || (a > 0) && (b < 0)) {
            negative = true;
        }

        if (a < 0) {
            a = -a;
        }

        if (b < 0) {
            b = -b;
        }

        // Halving both operands until a << shift cannot overflow trades low bits for range, and
        // the final shift by fracBits - shift restores the scale; for a = 3.0 and b = 1.5 no
        // halving occurs and c = 2.0.
        while (max(a, b) >= 1L << (63 - shift)) {
            a >>= 1;
            b >>= 1;
            --shift;
        }

        long c = ((a << shift) / b) << fracBits - shift;

        if (negative) {
            return -c;
        }

        return c;

    }

    private static long multiply(long x, long y) {
        boolean negative = false;
        int shift = fracBits;
        long mask = fracMask;

        if ((x & mask) == 0) {
            return (x >> shift) * y;
        }

        if ((y & mask) == 0) {
            return x * (y >> shift);
        }

        if (x < 0 && y > 0 || x > 0 && y < 0) {
            negative = true;
        }

        if (x < 0) {
            x = -x;
        }

        if (y < 0) {
            y = -y;
        }

        for (; max(x, y) >= 1L << (63 - shift); --shift) {
            x >>= 1;
            y >>= 1;
            mask >>= 1;
        }

        // Each operand is split at mask into integer and fraction parts and the cross products are
        // summed, so 1.5 times 2.5 gives 2 + 0.25 + 0.5 + 1 = 3.75.
        long c = (((x >> shift) * (y >> shift) << shift)
                + ((x & mask) * (y & mask) >> shift)
                + ((x & ~mask) * (y & mask) >> shift)
                + ((x & mask) * (y & ~mask) >> shift)) << fracBits - shift;

        // A negative sum here means the product wrapped past the long range; it is reported and 0
        // returned.
        if (c < 0) {
            System.out.println("err over Overflow");
            return 0;
        }

        if (negative) {
            return -c;
        }

        return c;
    }

    public static int toInt(long x) {
        return (int) multiply(x, decimalScale);
    }
}

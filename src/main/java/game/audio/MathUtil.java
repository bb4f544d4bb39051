package game.audio;

/**
 * 16.16 fixed-point arithmetic: a value f stands for f / 65536. Angles for sin and cos are in
 * fixed-point radians.
 */
public final class MathUtil {

    public static int toFixed(int i) {
        return i << 16;
    }

    public static int toInt(int f) {
        return f >> 16;
    }

    public static int add(int a, int b) {
        return a + b;
    }

    public static int sub(int a, int b) {
        return a - b;
    }

    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    public static int sin(int f) {
        return (int) (Math.sin(f / 65536.0) * 65536.0);
    }

    public static int cos(int f) {
        return (int) (Math.cos(f / 65536.0) * 65536.0);
    }

    /** Reads a decimal number such as "0.1" or "-2.5". */
    public static int parse(String s) {
        return (int) (Double.parseDouble(s) * 65536.0);
    }

    /** Writes the value with three decimals: 98304 gives "1.500". */
    public static String format(int f) {
        StringBuffer sb = new StringBuffer();
        long v = f;
        if (v < 0) {
            sb.append('-');
            v = -v;
        }
        long frac = ((v & 0xffff) * 1000) >> 16;
        sb.append(v >> 16).append('.');
        if (frac < 100)
            sb.append('0');
        if (frac < 10)
            sb.append('0');
        sb.append(frac);
        return sb.toString();
    }
}

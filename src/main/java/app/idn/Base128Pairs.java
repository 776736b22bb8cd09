package app.idn;

import text.Codec;

public abstract class Base128Pairs {
    public static final Codec codec = new Codec(17);

    // Combines two chars into one int, the first one shifted up by 7 bits.
    public static final int readCharPair(int index, String text) {
        return (text.charAt(index) << 7) + text.charAt(index + 1);
    }
}

package util;

import java.security.SecureRandom;

/**
 * Makes random words of letters and digits, for tokens and unique names.
 */
public class RandomWordGenerator {

    private static final char[] SYMBOLS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    private final SecureRandom random = new SecureRandom();
    private final char[] buffer;

    /**
     * @param length the number of characters of each word
     */
    public RandomWordGenerator(int length) {
        this.buffer = new char[length];
    }

    public synchronized String nextString() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = SYMBOLS[random.nextInt(SYMBOLS.length)];
        }
        return new String(buffer);
    }
}

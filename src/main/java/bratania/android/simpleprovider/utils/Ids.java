package bratania.android.simpleprovider.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Common properties for ids.
 */
public final class Ids {
    private Ids() {
    }

    private static final AtomicInteger UID = new AtomicInteger(0);

    /**
     * Returns a new even uid.
     * 
     * @return a new even uid.
     */
    public static final int newEvenUid() {
        // One counter serves all three methods, so values of the wrong parity are consumed and
        // skipped. Example: with the counter at 3, newEvenUid discards 3 and returns 4, leaving 5.
        int n;
        do {
            n = UID.getAndIncrement();
        } while (n % 2 != 0);
        return n;
    }

    /**
     * Returns a new odd uid.
     * 
     * @return a new odd uid.
     */
    public static final int newOddUid() {
        int n;
        do {
            n = UID.getAndIncrement();
        } while (n % 2 != 1);
        return n;
    }

    /**
     * Returns a new general uid.
     * 
     * @return a new general uid.
     */
    public static final int newUid() {
        return UID.getAndIncrement();
    }
}

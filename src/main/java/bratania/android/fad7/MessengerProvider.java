package bratania.android.fad7;

import android.os.Messenger;

/**
 * Gives a {@link Fad7} the {@link Messenger} its messages go to.
 */
public interface MessengerProvider<T extends Fad7> {

    /**
     * @return the messenger for messages of {@code fad7}, or {@code null} for none.
     */
    Messenger getMessenger(T fad7);

}// CLASS

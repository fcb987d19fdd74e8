package bratania.android.fad7;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the messages of {@link Fad7} on the main thread, together with the sender and its task id.
 */
public class Fad7Handler extends Handler {

    public Fad7Handler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.obj instanceof Fad7Message) {
            final Fad7Message _fad7Message = (Fad7Message) msg.obj;
            handleMessage(_fad7Message.fad7, _fad7Message.taskId, _fad7Message.message);
        } else super.handleMessage(msg);
    }

    /**
     * Called for each message a {@link Fad7} sends.
     * 
     * @param fad7
     *            the sender itself.
     * @param taskId
     *            its task id.
     * @param msg
     *            the message as it was sent.
     */
    public void handleMessage(Fad7 fad7, int taskId, Message msg) {}

    /**
     * Carried in {@link Message#obj}: one {@link Message} holds the sender, its task id and the original message.
     */
    static final class Fad7Message {

        final Fad7 fad7;

        final int taskId;

        final Message message;

        Fad7Message(Fad7 fad7, int taskId, Message message) {
            this.fad7 = fad7;
            this.taskId = taskId;
            this.message = message;
        }

    }// CLASS

}// CLASS

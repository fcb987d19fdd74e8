/*
 * Shows an InputDialog with its checkbox initially checked, types text, unchecks the box and
 * clicks the positive button. It then checks the typed text and the checkbox state that the
 * handler reads from the dialog. The find helper locates the EditText and CheckBox inside the
 * dialog's window by their class.
 */
package bratania.android.fad7.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {

    /**
     * Depth-first search in pre-order, checking the view itself before its children; it returns
     * the first view of the type in tree order, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void returnsTheTypedTextAndTheCheckBox() {
        final ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class).setup().get();
        final List<String> got = new ArrayList<>();
        final Messenger messenger = new Messenger(new Fad7Handler() {
            @Override
            public void handleMessage(Fad7 fad7, int taskId, Message msg) {
                // The handler reads value 0 and the checkbox state from the dialog at the moment
                // the message arrives, so the result reflects the user's edits.
                got.add(msg.what + " " + fad7.getCharSequenceValue(0) + " " + ((InputDialog) fad7).isCheckboxChecked());
            }
        });
        final MessengerProvider<Fad7> provider = fad7 -> messenger;

        // The checkbox starts checked, and task id 3 is set so that it accompanies the message.
        final InputDialog dialog = new InputDialog().setCheckboxChecked(true)
                .setCheckboxTitle(android.R.string.untitled);
        dialog.setHint(android.R.string.untitled).setMaxLines(1).setTitle("New playlist")
                .addMessengerProviders(provider).setTaskId(3)
                .setPositiveButton(android.R.string.ok).setNegativeButton(android.R.string.cancel)
                .show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();

        final View content = dialog.getDialog().getWindow().getDecorView();
        final EditText editText = find(content, EditText.class);
        editText.setText("Songs");
        // Clicking toggles the checkbox from its initial true to false.
        find(content, CheckBox.class).performClick();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The positive click arrives as what -3 with the typed "Songs" and the cleared checkbox,
        // and the dialog itself still reports the box as unchecked afterwards.
        assertEquals(List.of("-3 Songs false"), got);
        assertFalse(dialog.isCheckboxChecked());
    }
}

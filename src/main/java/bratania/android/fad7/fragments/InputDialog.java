/*
 * Shows an editable text field and, when a check box title was set, a check box below it, all in a
 * vertical layout that onCreateView builds once. The fluent setters store their settings in the
 * arguments bundle. onCreateView reads those settings only while it builds the widgets, so changes
 * made afterwards do not reach them. Edits flow back: each text change is stored as value 0, and
 * each check box toggle is written to the arguments, where isCheckboxChecked reads it.
 */
package bratania.android.fad7.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.R;

/**
 * A dialog with a text field and an optional check box. The text is {@link #getCharSequenceValue(int)
 * getCharSequenceValue(0)}, the check box {@link #isCheckboxChecked()}.
 */
public class InputDialog extends Fad7 {

    private static final String CLASSNAME = InputDialog.class.getName();

    private static final String EXTRA_HINT = CLASSNAME + ".HINT";

    private static final String EXTRA_MAX_LINES = CLASSNAME + ".MAX_LINES";

    private static final String EXTRA_CHECKBOX_CHECKED = CLASSNAME + ".CHECKBOX_CHECKED";

    private static final String EXTRA_CHECKBOX_TITLE = CLASSNAME + ".CHECKBOX_TITLE";

    /**
     * Stores a string resource id, and the hint is applied only if this key exists. Like the other
     * setters, it returns this cast to the caller's expected subtype, so calls can be chained.
     */
    @SuppressWarnings("unchecked")
    public <T extends InputDialog> T setHint(int resId) {
        getArguments().putInt(EXTRA_HINT, resId);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends InputDialog> T setMaxLines(int maxLines) {
        getArguments().putInt(EXTRA_MAX_LINES, maxLines);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends InputDialog> T setCheckboxChecked(boolean checked) {
        getArguments().putBoolean(EXTRA_CHECKBOX_CHECKED, checked);
        return (T) this;
    }

    /**
     * The check box is shown only when it has a title.
     */
    @SuppressWarnings("unchecked")
    public <T extends InputDialog> T setCheckboxTitle(int resId) {
        getArguments().putInt(EXTRA_CHECKBOX_TITLE, resId);
        return (T) this;
    }

    /**
     * Reads the flag from the arguments and gives false when it was never set.
     */
    public boolean isCheckboxChecked() {
        return getArguments().getBoolean(EXTRA_CHECKBOX_CHECKED);
    }

    /* ******************* */
    /* OVERRIDDEN METHODS */
    /* ******************* */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once; later calls return null.
        if (editText != null)
            return null;

        final Bundle _args = getArguments();
        final LinearLayout _result = new LinearLayout(inflater.getContext());
        _result.setOrientation(LinearLayout.VERTICAL);
        // Pads the left, top and right sides only, leaving no padding at the bottom.
        final int _padding = getResources().getDimensionPixelSize(R.dimen.fad7_f5f48ccd__padding_large);
        _result.setPadding(_padding, _padding, _padding, 0);

        editText = new EditText(inflater.getContext());
        if (_args.containsKey(EXTRA_HINT))
            editText.setHint(_args.getInt(EXTRA_HINT));
        // getInt returns 0 for a missing key, so only an explicit 1 takes this branch.
        // setMaxLines(1) makes the field single-line, setMaxLines(3) caps it at three lines, and
        // with no call the line count is left alone.
        if (_args.getInt(EXTRA_MAX_LINES) == 1)
            editText.setSingleLine(true);
        else if (_args.containsKey(EXTRA_MAX_LINES))
            editText.setMaxLines(_args.getInt(EXTRA_MAX_LINES));
        // The initial text is set before the watcher is attached, so it is not written back as an
        // edit.
        editText.setText(getCharSequenceValue(0));
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Stores the whole current text, so getCharSequenceValue(0) follows every
                // keystroke.
                setCharSequenceValue(0, s.toString());
            }

        });
        _result.addView(editText);

        if (_args.containsKey(EXTRA_CHECKBOX_TITLE)) {
            final CheckBox _checkBox = new CheckBox(inflater.getContext());
            _checkBox.setText(_args.getInt(EXTRA_CHECKBOX_TITLE));
            _checkBox.setChecked(isCheckboxChecked());
            _checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes the toggle into the arguments, which is where isCheckboxChecked reads
                    // it.
                    setCheckboxChecked(isChecked);
                }

            });
            _result.addView(_checkBox);
        }

        return _result;
    }

    /* **************** */
    /* PRIVATE THINGS */
    /* **************** */

    private EditText editText;

}// CLASS

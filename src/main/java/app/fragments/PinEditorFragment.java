/*
 * Dialog-style fragment for entering a PIN that keeps the current PIN in its arguments bundle.
 * setPin writes it there and pushes it to the PinView when one exists, the view listener writes
 * every edit back, and getPin reads the bundle, so the value outlives the view.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;
import app.widgets.PinView;

import bratania.android.fad7.utils.Views;
import bratania.android.res.Ru;

public class PinEditorFragment extends BaseFragment {

    private static final String CLASSNAME = PinEditorFragment.class.getName();

    private static final String EXTRA_PIN = CLASSNAME + ".PIN";

    private PinView pinView;

    /**
     * Mirrors each edit into the arguments, so getPin stays current without reading the view.
     */
    private final PinView.OnEventListener pinViewOnEventListener = new PinView.SimpleEventListener() {

        @Override
        public void onPinChanged(String pin) {
            getArguments().putString(EXTRA_PIN, pin);
        }
    };

    /**
     * May be called before the view exists; the stored value is then applied in onViewCreated.
     */
    public <T extends PinEditorFragment> T setPin(String pin) {
        getArguments().putString(EXTRA_PIN, pin);
        updatePinView();
        return (T) this;
    }

    private void updatePinView() {
        if (pinView != null)
            pinView.setPin(getArguments().getString(EXTRA_PIN));
    }

    public String getPin() {
        return getArguments().getString(EXTRA_PIN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dialog settings are set before super.onCreate, so they are in place when the base
        // class's onCreate runs.
        setTitle(R.string.text__set_pin);
        setUseToolbarAsActionBar();
        setUseFixedDialogSizeForLargeScreens(true);
        setPositiveButton(R.string.save);
        setNegativeButton(android.R.string.cancel);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (pinView != null)
            return null;
        final View retval = inflater.inflate(R.layout.fragment__pin_editor, container, false);

        pinView = Views.findViewById(retval, R.id.pin);

        return retval;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The stored PIN is applied before the listener is attached, so restoring it does not go
        // through onPinChanged.
        updatePinView();
        pinView.setOnEventListener(pinViewOnEventListener);
    }

    @Override
    protected int getThemeForDialogBuilder() {
        return Ru.resolveResourceId(getContext(), R.attr.pinEditorFragmentTheme);
    }
}

package app.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bratania.android.fad7.widgets.LoadingView;

/**
 * The loading screen: an indeterminate progress in the middle.
 */
public class LoadingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LoadingView result = new LoadingView(inflater.getContext());
        result.setGravity(Gravity.CENTER);
        result.showProgressBar();
        return result;
    }

}// class LoadingFragment

package app.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;

import app.R;
import app.activities.MainActivity;
import app.utils.YouTubeUtils;

/**
 * Shown while the user has not signed in to their YouTube account: a few words and a sign-in button.
 */
public class YouTubeSigningInFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout result = new LinearLayout(inflater.getContext());
        result.setOrientation(LinearLayout.VERTICAL);
        result.setGravity(Gravity.CENTER);
        final int padding = getResources().getDimensionPixelSize(R.dimen.fragment__content_padding);
        result.setPadding(padding, padding, padding, padding);

        final TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.text__sign_in_to_see_your_youtube);
        result.addView(text);

        final SignInButton signInButton = new SignInButton(inflater.getContext());
        signInButton.setScopes(YouTubeUtils.SCOPES);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.startGoogleSignInFlow(getContext());
            }
        });
        result.addView(signInButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return result;
    }

}// class YouTubeSigningInFragment

package sc.yoahpo.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sc.yoahpo.R;

/**
 * Start screen shown in frameLogin while LoginActivity loads the language, the countries and the
 * service state. It only shows the logo and a progress indicator, with no text from the language
 * JSON, because on a first launch that JSON does not exist yet.
 */
public class ScreenFragment extends Fragment {

    public ScreenFragment() {
        // Required empty public constructor
    }

    public static ScreenFragment newInstance() {
        return new ScreenFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_screen, container, false);
    }
}

/*
 * Stand-in for roboguice.fragment.RoboFragment of RoboGuice 3.0.1, whose class extends the old
 * support-library Fragment. This one does the same member injection on
 * androidx.fragment.app.Fragment, which the app's fragments need. It wins over the jar's class
 * because target/classes comes first on the class path.
 */
package roboguice.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import roboguice.RoboGuice;

public abstract class RoboFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
    }
}

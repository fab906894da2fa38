/*
 * A fragment that only inflates the fragment_log_settings layout without attaching it to the
 * container and returns it as its view; it adds no behaviour of its own.
 */
package com.dorvodor.mutils.log;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvodor.mutils.R;

public class LogSettingsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View logCntrlView = inflater.inflate(R.layout.fragment_log_settings, container, false);

        return logCntrlView;
    }

}

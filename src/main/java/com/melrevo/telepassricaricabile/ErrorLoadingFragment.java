/*
 * Error screen offering to reload charges in online or offline mode. Each button sets the shared
 * client's mode, tells the host activity to reload and shows a toast. The host is captured in
 * onAttach, which fails at once when it does not implement OnReloadListener.
 */
package com.melrevo.telepassricaricabile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

public class ErrorLoadingFragment extends Fragment {
	private View mView;
	private Button mButton;
	private OnReloadListener mCallback;
	private MainApplication mainApplication;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The application holds the shared client whose online flag the buttons change.
        mainApplication = (MainApplication)getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_loading_error, container,
				false);

        mView.findViewById(R.id.reload_online_button).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mode is set before onReload, so the reload uses it.
                    mainApplication.getTelepassClient().setOnline(true);
                    mCallback.onReload();
                    Toast.makeText(getActivity(), R.string.action_online, Toast.LENGTH_LONG).show();
                }
            }
        );

        mView.findViewById(R.id.reload_offline_button).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainApplication.getTelepassClient().setOnline(false);
                    mCallback.onReload();
                    Toast.makeText(getActivity(), R.string.action_offline, Toast.LENGTH_LONG).show();
                }
            }
        );
			
		return mView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
	        mCallback = (OnReloadListener)activity;
	    } catch (ClassCastException e) {
	        // Rethrown with a message naming the activity and the interface it lacks.
	        throw new ClassCastException(activity.toString()
	                + " must implement OnReloadListener");
	    }
	}
}

/*
 * Inflates the stranger-chat tab and sets its one button to open LookingForAStranger only when the
 * shared NetworkStateUtility.networkState equals 1. Any other value shows a centred "No Internet
 * Connection" toast.
 */
package com.teltano.randc;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.teltano.randc.network.NetworkStateUtility;

public class StrangerChatFragment extends Fragment {

    private Typeface Thinfont;
    private Button meet_new_stranger;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stranger_chat, container, false);

        // The light font is loaded from assets each time the view is created and applied to the
        // button.
        Thinfont = Typeface.createFromAsset(getActivity().getAssets(),"fonts/SFProText-Light.ttf");
        meet_new_stranger = rootView.findViewById(R.id.Meet_New_Stranger);
        meet_new_stranger.setTypeface(Thinfont);
        meet_new_stranger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state is read at tap time, so the 0 that SplashScreen's receiver writes when
                // the network drops blocks the search until the state is set to 1 again.
                if(NetworkStateUtility.networkState == 1) {
                    Intent MeetNewStranger = new Intent(getActivity(), LookingForAStranger.class);
                    startActivity(MeetNewStranger);
                }
                else {
                    Toast toast = Toast.makeText(getActivity(),"No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        return rootView;
    }
}

/*
 * Shows a button that opens the random-chat search screen, but the button is only usable on about
 * half of the times the view is built. Clicks check a shared network flag before leaving this
 * screen.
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

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.teltano.randc.network.NetworkStateUtility;

import java.util.Random;

public class TheThirdStrangerFragment extends Fragment {

    private long NoOfChats;
    private Typeface Thinfont;
    private DatabaseReference Database;
    private Button search_random_chats;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_the_third_stranger, container, false);
        Database = FirebaseDatabase.getInstance().getReference();//root ref
        Thinfont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/SFProText-Light.ttf");
        search_random_chats = (Button) view.findViewById(R.id.The_third_Stranger);
        search_random_chats.setTypeface(Thinfont);
        // The range is 1 to 10, which holds five even values, so the button is enabled in half the
        // cases. For example, 4 enables it and 7 leaves it disabled for the life of this view.
        int random1 = new Random().nextInt(10) + 1;
        if (random1 % 2 == 0) {
            //even
            search_random_chats.setEnabled(true);
        } else {
            //odd
            search_random_chats.setEnabled(false);
        }
        search_random_chats.setOnClickListener(new View.OnClickListener() {//search for user to connect to
            @Override
            public void onClick(View v) {
                // Only a networkState of exactly 1 opens LookingForRandomChat. Any other value
                // stays on this screen and shows a short centered toast instead.
                if (NetworkStateUtility.networkState == 1) {
                    Intent intent = new Intent(getActivity(), LookingForRandomChat.class);
                    startActivity(intent);
                } else {
                    Toast toast = Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        return view;
    }

}

/*
 * Shows a chat transcript, held in parallel string lists, as rows of one inflated layout. Each row
 * has a text, an image and an audio section, and each section has sent, received and participant
 * card variants. For each position, onBindViewHolder reads the type list to pick the section, then
 * the meta and sender lists to pick the card inside it. It then fills in the message, a clock time
 * and, for audio, a duration. Images load through Picasso with a blur, first from cache only and
 * then again if that fails. Taps on images and play buttons open a viewer or player activity, but
 * only while the shared PreventImageAndSoundLeak.canSee flag is set and
 * NetworkStateUtility.networkState equals 1.
 */
package com.teltano.randc;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltano.randc.network.NetworkStateUtility;
import com.teltano.randc.utilities.PreventImageAndSoundLeak;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.picasso.transformations.BlurTransformation;

/**
 * Every list is read at the same adapter position. A row at index i reads TypeList, MetaList and
 * TimeStampList, and may read FromList and ExtraList. These lists need at least MessageList.size()
 * entries, or bind throws IndexOutOfBoundsException.
 */
public class IntruderAdapter extends RecyclerView.Adapter<IntruderAdapter.IntruderViewHolder>
{
    /**
     * The same context inflates rows, builds each BlurTransformation, shows the toasts and starts
     * the viewer and player activities.
     */
    private Context context;
    /**
     * Only ever compared with "Participant". This check runs after the "IWasSearching" meta check.
     */
    private ArrayList<String> FromList;
    /**
     * Holds the text for Text rows. For Image rows it holds the source given to Picasso and the
     * IMAGE_URL extra, and for Audio rows the AUDIO_URL extra. Its size is the row count.
     */
    private ArrayList<String> MessageList;
    /**
     * Each entry is a decimal string of epoch milliseconds, passed to Long.parseLong and then new
     * Date. A non-numeric entry throws NumberFormatException during bind.
     */
    private ArrayList<String> TimeStampList;
    /**
     * Expected values are "Text", "Image" or "Audio". A row with any other value is bound with no
     * visibility changes, so it keeps whatever state the recycled view last had.
     */
    private ArrayList<String> TypeList;
    /**
     * For audio rows this is a duration in milliseconds as an integer string. Bind parses it with
     * Integer.parseInt and divides by 1000, while the play buttons pass the raw string on.
     */
    private ArrayList<String> ExtraList;
    /**
     * Compared with "IWasSearching", which is checked before the sender, and with "IWasWaiting",
     * which is checked after it.
     */
    private ArrayList<String> MetaList;
    private String MyUserId;
    private String Left,Right;

    /**
     * Keeps the given list references rather than copies. A caller that changes these lists must
     * notify the adapter so RecyclerView rebinds the affected rows.
     */
    public IntruderAdapter(Context context, ArrayList<String> FromList, ArrayList<String> MessageList, ArrayList<String> TimeStampList, ArrayList<String> TypeList,ArrayList<String> ExtraList,ArrayList<String> MetaList, String MyUserId)
    {
        this.context=context;
        this.FromList=FromList;
        this.MessageList=MessageList;
        this.TimeStampList=TimeStampList;
        this.TypeList=TypeList;
        this.ExtraList=ExtraList;
        this.MetaList=MetaList;
        this.MyUserId=MyUserId;

    }
    /**
     * Splits whole seconds into zero-padded minutes and seconds: 125 gives "02:05". Minutes are
     * not wrapped into hours, so 3725 gives "62:05".
     */
    private String secondsToString(int pTime) {
        return String.format("%02d:%02d", pTime / 60, pTime % 60);
    }

    /**
     * Resolves every sub-view of all three sections once per inflated row, whatever the row's
     * type. Binding then only switches visibility and content on these cached references.
     */
    class IntruderViewHolder extends RecyclerView.ViewHolder
    {

        /**
         * Section containers. Exactly one is made visible for a recognised type.
         */
        RelativeLayout textLayout,imageLayout,audioLayout;
        /**
         * Card variants inside the sections. Within a shown section, bind makes one card visible
         * and hides the other two, except where canSee hides the image card too.
         */
        CardView textReceivedLayout,textSentLayout,textParticipantLayout,imageReceivedLayout,imageSentLayout,imageParticipantLayout,audioReceivedLayout,audioSentLayout,audioParticipantLayout;
        TextView textReceivedMessage,textReceivedTime,textSentMessage,textSentTime,textParticipantMessage,textParticipantTime,imageReceivedTime,imageSentTime,imageParticipantTime,audioReceivedTime,audioSentTime,audioReceivedTotalTime,audioSentTotalTime,audioParticipantTime,audioParticipantTotalTime;
        ImageView imageReceivedImage,imageSentImage,imageParticipantImage;
        ImageButton audioReceivedPlayPause,audioSentPlayPause,audioParticipantPlayPause;


        public IntruderViewHolder(View itemView)
        {
            super(itemView);
            // Text section: a container, three cards and a message and time view for each card.
            textLayout=(RelativeLayout)itemView.findViewById(R.id.IA_TEXT_LAYOUT);
            textReceivedLayout=(CardView)itemView.findViewById(R.id.IA_TEXT_MESSAGE_RECEIVED_LAYOUT);
            textSentLayout=(CardView)itemView.findViewById(R.id.IA_TEXT_MESSAGE_SENT_LAYOUT);
            textReceivedMessage=(TextView)itemView.findViewById(R.id.IA_TEXT_RECEIVED_MESSAGE);
            textReceivedTime=(TextView)itemView.findViewById(R.id.IA_TEXT_RECEIVED_TIME);
            textSentMessage=(TextView)itemView.findViewById(R.id.IA_TEXT_SENT_MESSAGE);
            textSentTime=(TextView)itemView.findViewById(R.id.IA_TEXT_SENT_TIME);
            textParticipantLayout=(CardView)itemView.findViewById(R.id.IA_TEXT_MESSAGE_PARTICIPANT_LAYOUT);
            textParticipantMessage=(TextView) itemView.findViewById(R.id.IA_TEXT_PARTICIPANT_MESSAGE);
            textParticipantTime=(TextView)itemView.findViewById(R.id.IA_TEXT_PARTICIPANT_TIME);

            //ImageMessages
            imageLayout=(RelativeLayout)itemView.findViewById(R.id.IA_IMAGE_LAYOUT);
            // Image section cards. Each card has an ImageView that is also wired for taps in
            // onBindViewHolder.
            imageReceivedLayout=(CardView)itemView.findViewById(R.id.IA_IMAGE_MESSAGE_RECEIVED_LAYOUT);
            imageSentLayout=(CardView)itemView.findViewById(R.id.IA_IMAGE_MESSAGE_SENT_LAYOUT);
            imageReceivedImage=(ImageView)itemView.findViewById(R.id.IA_IMAGE_RECEIVED_IMAGE);
            imageReceivedTime=(TextView)itemView.findViewById(R.id.IA_IMAGE_RECEIVED_TIME);
            imageSentImage=(ImageView)itemView.findViewById(R.id.IA_IMAGE_SENT_IMAGE);
            imageSentTime=(TextView)itemView.findViewById(R.id.IA_IMAGE_SENT_TIME);
            imageParticipantLayout=(CardView)itemView.findViewById(R.id.IA_IMAGE_MESSAGE_PARTICIPANT_LAYOUT);
            imageParticipantImage=(ImageView) itemView.findViewById(R.id.IA_IMAGE_PARTICIPANT_IMAGE);
            imageParticipantTime=(TextView)itemView.findViewById(R.id.IA_IMAGE_PARTICIPANT_TIME);

            //AudioMessages
            audioLayout=(RelativeLayout)itemView.findViewById(R.id.IA_AUDIO_LAYOUT);
            // Audio section cards. Each card has a send time, a total duration and a play button
            // that opens the player.
            audioReceivedLayout=(CardView)itemView.findViewById(R.id.IA_AUDIO_MESSAGE_RECEIVED_LAYOUT);
            audioSentLayout=(CardView)itemView.findViewById(R.id.IA_AUDIO_MESSAGE_SENT_LAYOUT);
            audioReceivedTime=(TextView) itemView.findViewById(R.id.IA_AUDIO_RECEIVED_TIME);
            audioSentTime=(TextView)itemView.findViewById(R.id.IA_AUDIO_SENT_TIME);
            audioReceivedPlayPause=(ImageButton)itemView.findViewById(R.id.IA_AUDIO_RECEIVED_PLAY_PAUSE);
            audioSentPlayPause=(ImageButton)itemView.findViewById(R.id.IA_AUDIO_SENT_PLAY_PAUSE);
            audioReceivedTotalTime=(TextView)itemView.findViewById(R.id.IA_AUDIO_RECEIVED_TOTAL_TIME);
            audioSentTotalTime=(TextView)itemView.findViewById(R.id.IA_AUDIO_SENT_TOTAL_TIME);
            audioParticipantLayout=(CardView)itemView.findViewById(R.id.IA_AUDIO_MESSAGE_PARTICIPANT_LAYOUT);
            audioParticipantTime=(TextView)itemView.findViewById(R.id.IA_AUDIO_PARTICIPANT_TIME);
            audioParticipantPlayPause=(ImageButton)itemView.findViewById(R.id.IA_AUDIO_PARTICIPANT_PLAY_PAUSE);
            audioParticipantTotalTime=(TextView)itemView.findViewById(R.id.IA_AUDIO_PARTICIPANT_TOTAL_TIME);


        }
    }


    /**
     * The row count comes from MessageList alone, so the other lists are not checked against it
     * here.
     */
    @Override
    public int getItemCount()
    {
        return MessageList.size();
    }

    /**
     * For each type branch the card is chosen in this order: meta "IWasSearching" gives the sent
     * card, then sender "Participant" gives the participant card, then meta "IWasWaiting" gives
     * the received card. So "IWasSearching" wins even when the sender is "Participant". If none
     * match, the cards inside the shown section keep their previous visibility.
     */
    @Override
    public void onBindViewHolder(@NonNull IntruderViewHolder holder, int i)
    {
        // Text rows hide the image and audio sections. The text section itself is made visible
        // only inside a matching card branch.
        if(TypeList.get(i).equals("Text"))
        {
            holder.imageLayout.setVisibility(View.GONE);

            holder.audioLayout.setVisibility(View.GONE);
            //TextMessages

            if(MetaList.get(i).equals("IWasSearching"))
            {
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.textReceivedLayout.setVisibility(View.GONE);
                holder.textParticipantLayout.setVisibility(View.GONE);
                holder.textSentLayout.setVisibility(View.VISIBLE);
                // The sent card shows the message string as is.
                holder.textSentMessage.setText(MessageList.get(i));

                // The time is formatted with "hh:mm a" in the default locale and time zone. For
                // example, 0 ms with a UTC default zone gives "12:00 AM".
                long UnixTime = Long.parseLong(TimeStampList.get(i));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                Date date = new Date(UnixTime);
                holder.textSentTime.setText(simpleDateFormat.format(date));



            }
            else if(FromList.get(i).equals("Participant"))
            {
                // Participant text rows use their own card. This branch is reached only when the
                // meta is not "IWasSearching".
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.textSentLayout.setVisibility(View.GONE);
                holder.textReceivedLayout.setVisibility(View.GONE);
                holder.textParticipantLayout.setVisibility(View.VISIBLE);
                holder.textParticipantMessage.setText(MessageList.get(i));

                long UnixTime = Long.parseLong(TimeStampList.get(i));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                Date date = new Date(UnixTime);
                holder.textParticipantTime.setText(simpleDateFormat.format(date));


            }
            else if(MetaList.get(i).equals("IWasWaiting"))
            {
                // The received card is the last choice and needs the exact meta "IWasWaiting".
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.textSentLayout.setVisibility(View.GONE);
                holder.textParticipantLayout.setVisibility(View.GONE);
                holder.textReceivedLayout.setVisibility(View.VISIBLE);
                holder.textReceivedMessage.setText(MessageList.get(i));

                long UnixTime = Long.parseLong(TimeStampList.get(i));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                Date date = new Date(UnixTime);
                holder.textReceivedTime.setText(simpleDateFormat.format(date));

            }
        }

        else if(TypeList.get(i).equals("Image"))
        {
            // Image rows show only the image section. Which card appears then depends on both the
            // meta/sender checks and the canSee flag.
            holder.textLayout.setVisibility(View.GONE);

            holder.imageLayout.setVisibility(View.VISIBLE);

            holder.audioLayout.setVisibility(View.GONE);

            if(MetaList.get(i).equals("IWasSearching"))
            {
                holder.imageReceivedLayout.setVisibility(View.GONE);
                holder.imageParticipantLayout.setVisibility(View.GONE);
                // When canSee is false the sent card is hidden but the image section stays
                // visible, and no image or time is loaded.
                if(PreventImageAndSoundLeak.canSee)
                {
                    holder.imageSentLayout.setVisibility(View.VISIBLE);

                    // Picasso.get() returns the shared singleton. Turning off logging and debug
                    // indicators here therefore affects every Picasso use in the app, and it is
                    // repeated on every bind.
                    Picasso picasso2 = Picasso.get();
                    picasso2.setLoggingEnabled(false);
                    picasso2.setIndicatorsEnabled(false);
                    // The first load uses NetworkPolicy.OFFLINE, so it is served only from
                    // Picasso's caches. The blur uses radius 15 and sampling 2. If nothing is
                    // cached, the callback's onError runs the retry below.
                    picasso2
                            .load(MessageList.get(i)).transform(new BlurTransformation(context,15,2))
                            .networkPolicy(NetworkPolicy.OFFLINE).into(holder.imageSentImage,new Callback.EmptyCallback()
                    {
                        @Override
                        public void onError(Exception e)
                        {
                            // The retry uses the same source and blur but no network policy, so
                            // Picasso may fetch the image over the network. Only onError is
                            // overridden because EmptyCallback leaves onSuccess empty.
                            Picasso picasso2 = Picasso.get();
                            picasso2.setLoggingEnabled(false);
                            picasso2.setIndicatorsEnabled(false);
                            picasso2.load(MessageList.get(i)).transform(new BlurTransformation(context,15,2)).into(holder.imageSentImage);

                        }
                    });

                    // The time label is filled only when the image is shown. A hidden card keeps
                    // its earlier text.
                    long UnixTime = Long.parseLong(TimeStampList.get(i));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                    Date date = new Date(UnixTime);
                    holder.imageSentTime.setText(simpleDateFormat.format(date));
                }
                else
                {
                    holder.imageSentLayout.setVisibility(View.GONE);
                }


            }
            else if(FromList.get(i).equals("Participant"))
            {
                holder.imageReceivedLayout.setVisibility(View.GONE);
                holder.imageSentLayout.setVisibility(View.GONE);
                // Participant images follow the same canSee gate, cache-first load and network
                // retry as sent images, but draw into the participant ImageView.
                if(PreventImageAndSoundLeak.canSee)
                {
                    holder.imageParticipantLayout.setVisibility(View.VISIBLE);

                    Picasso picasso2 = Picasso.get();
                    picasso2.setLoggingEnabled(false);
                    picasso2.setIndicatorsEnabled(false);
                    picasso2
                            .load(MessageList.get(i)).transform(new BlurTransformation(context,15,2))
                            .networkPolicy(NetworkPolicy.OFFLINE).into(holder.imageParticipantImage,new Callback.EmptyCallback()
                    {
                        @Override
                        public void onError(Exception e)
                        {
                            Picasso picasso2 = Picasso.get();
                            picasso2.setLoggingEnabled(false);
                            picasso2.setIndicatorsEnabled(false);
                            // A network retry like the one for sent images, targeting the
                            // participant image.
                            picasso2.load(MessageList.get(i)).transform(new BlurTransformation(context,15,2)).into(holder.imageParticipantImage);

                        }
                    });

                    long UnixTime = Long.parseLong(TimeStampList.get(i));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                    Date date = new Date(UnixTime);
                    holder.imageParticipantTime.setText(simpleDateFormat.format(date));

                }
                else
                {
                    holder.imageParticipantLayout.setVisibility(View.GONE);
                }


            }

            else if(MetaList.get(i).equals("IWasWaiting"))
            {
                holder.imageParticipantLayout.setVisibility(View.GONE);
                holder.imageSentLayout.setVisibility(View.GONE);
                // Received images use the same gate and two-step load, drawing into the received
                // ImageView.
                if(PreventImageAndSoundLeak.canSee)
                {
                    holder.imageReceivedLayout.setVisibility(View.VISIBLE);
                    Picasso picasso2 = Picasso.get();
                    picasso2.setLoggingEnabled(false);
                    picasso2.setIndicatorsEnabled(false);
                    picasso2
                            .load(MessageList.get(i)).transform(new BlurTransformation(context,15,2))
                            .networkPolicy(NetworkPolicy.OFFLINE).into(holder.imageReceivedImage,new Callback.EmptyCallback()
                    {
                        @Override
                        public void onError(Exception e)
                        {
                            Picasso picasso2 = Picasso.get();
                            picasso2.setLoggingEnabled(false);
                            picasso2.setIndicatorsEnabled(false);
                            // A network retry targeting the received image.
                            picasso2.load(MessageList.get(i)).transform(new BlurTransformation(context,15,2)).into(holder.imageReceivedImage);

                        }
                    });

                    long UnixTime = Long.parseLong(TimeStampList.get(i));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                    Date date = new Date(UnixTime);
                    holder.imageReceivedTime.setText(simpleDateFormat.format(date));
                }
                else
                {
                    holder.imageReceivedLayout.setVisibility(View.GONE);
                }


            }
        }
        else if(TypeList.get(i).equals("Audio"))
        {

            // Audio rows show the audio section with no canSee check at bind time. The flag is
            // checked only when a play button is tapped.
            holder.textLayout.setVisibility(View.GONE);

            holder.imageLayout.setVisibility(View.GONE);

            holder.audioLayout.setVisibility(View.VISIBLE);

            if(MetaList.get(i).equals("IWasSearching"))
            {
                holder.audioParticipantLayout.setVisibility(View.GONE);
                holder.audioReceivedLayout.setVisibility(View.GONE);
                holder.audioSentLayout.setVisibility(View.VISIBLE);

                // The clock time uses "hh:mm a", as for text rows.
                long UnixTime = Long.parseLong(TimeStampList.get(i));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("mm:ss");
                Date date = new Date(UnixTime);
                holder.audioSentTime.setText(simpleDateFormat.format(date));
                // ExtraList holds milliseconds and is turned into whole seconds by integer
                // division. For example, "65400" becomes 65 and then "01:05", and the leftover 400
                // ms is dropped. A non-integer string throws NumberFormatException.
                holder.audioSentTotalTime.setText(secondsToString(Integer.parseInt(ExtraList.get(i))/1000));

            }
            else if(FromList.get(i).equals("Participant"))
            {
                // Participant audio rows show the participant card with its own time and duration
                // labels.
                holder.audioReceivedLayout.setVisibility(View.GONE);
                holder.audioSentLayout.setVisibility(View.GONE);
                holder.audioParticipantLayout.setVisibility(View.VISIBLE);

                long UnixTime = Long.parseLong(TimeStampList.get(i));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("mm:ss");
                Date date = new Date(UnixTime);
                holder.audioParticipantTime.setText(simpleDateFormat.format(date));
                // The duration is converted the same way: milliseconds to whole seconds, then
                // mm:ss.
                holder.audioParticipantTotalTime.setText(secondsToString(Integer.parseInt(ExtraList.get(i))/1000));


            }
            else if(MetaList.get(i).equals("IWasWaiting"))
            {
                holder.audioParticipantLayout.setVisibility(View.GONE);
                holder.audioSentLayout.setVisibility(View.GONE);
                // Received audio is the last choice, with the exact meta "IWasWaiting".
                holder.audioReceivedLayout.setVisibility(View.VISIBLE);

                long UnixTime = Long.parseLong(TimeStampList.get(i));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("mm:ss");
                Date date = new Date(UnixTime);
                holder.audioReceivedTime.setText(simpleDateFormat.format(date));
                // The same milliseconds-to-mm:ss conversion for the received card.
                holder.audioReceivedTotalTime.setText(secondsToString(Integer.parseInt(ExtraList.get(i))/1000));

            }

        }


        // Listeners are set on every bind for all three image views, including hidden ones. Each
        // replaces the listener from the view's previous bind. The position is read from
        // holder.getAdapterPosition() at tap time rather than from i, so the message looked up
        // follows the row if it moves.
        holder.imageReceivedImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(PreventImageAndSoundLeak.canSee)
                {
                    // The viewer opens only when networkState equals 1. Any other value shows a
                    // short toast centred on screen.
                    if(NetworkStateUtility.networkState==1)
                {
                    // The IMAGE_URL extra is the same MessageList string that Picasso loaded for
                    // this row.
                    Intent imageViewInter=new Intent(context,ViewImage.class);
                    imageViewInter.putExtra("IMAGE_URL",MessageList.get(holder.getAdapterPosition()));
                    context.startActivity(imageViewInter);

                }
                else
                {
                    Toast alertDialog=Toast.makeText(context,"No Internet Connection",Toast.LENGTH_SHORT);
                    alertDialog.setGravity(Gravity.CENTER,0,0);
                    alertDialog.show();

                }
            }
        }
        });
        // Same tap handling as the received image, for the sent card's image.
        holder.imageSentImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(PreventImageAndSoundLeak.canSee)
                {
                    if(NetworkStateUtility.networkState==1)
                {
                    Intent imageViewInter=new Intent(context,ViewImage.class);
                    imageViewInter.putExtra("IMAGE_URL",MessageList.get(holder.getAdapterPosition()));
                    context.startActivity(imageViewInter);

                }
                else
                {
                    Toast alertDialog=Toast.makeText(context,"No Internet Connection",Toast.LENGTH_SHORT);
                    alertDialog.setGravity(Gravity.CENTER,0,0);
                    alertDialog.show();

                }
            }
        }
        });
        // Same tap handling again, for the participant card's image.
        holder.imageParticipantImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(PreventImageAndSoundLeak.canSee)
                {
                    if(NetworkStateUtility.networkState==1)
                {
                    Intent imageViewInter=new Intent(context,ViewImage.class);
                    imageViewInter.putExtra("IMAGE_URL",MessageList.get(holder.getAdapterPosition()));
                    context.startActivity(imageViewInter);

                }
                else
                {
                    Toast alertDialog=Toast.makeText(context,"No Internet Connection",Toast.LENGTH_SHORT);
                    alertDialog.setGravity(Gravity.CENTER,0,0);
                    alertDialog.show();

                }
            }
        }
        });


        // Play buttons open the voice-message activity with the same canSee and networkState gates
        // as the images.
        holder.audioReceivedPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(PreventImageAndSoundLeak.canSee)
                {
                    if(NetworkStateUtility.networkState==1)
                {
                    Intent imageViewInter=new Intent(context,ListenToVoiceMessage.class);
                    imageViewInter.putExtra("AUDIO_URL",MessageList.get(holder.getAdapterPosition()));
                    // The duration is passed as the raw milliseconds string from ExtraList, not in
                    // the mm:ss form shown on the card.
                    imageViewInter.putExtra("AUDIO_TOTAL_TIME",ExtraList.get(holder.getAdapterPosition()));
                    context.startActivity(imageViewInter);

                }
                else
                {
                    Toast alertDialog=Toast.makeText(context,"No Internet Connection",Toast.LENGTH_SHORT);
                    alertDialog.setGravity(Gravity.CENTER,0,0);
                    alertDialog.show();

                }
            }
        }
        });
        // Same handling for the sent card's play button.
        holder.audioSentPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(PreventImageAndSoundLeak.canSee)
                {
                    if(NetworkStateUtility.networkState==1)
                {
                    Intent imageViewInter=new Intent(context,ListenToVoiceMessage.class);
                    imageViewInter.putExtra("AUDIO_URL",MessageList.get(holder.getAdapterPosition()));
                    imageViewInter.putExtra("AUDIO_TOTAL_TIME",ExtraList.get(holder.getAdapterPosition()));
                    context.startActivity(imageViewInter);

                }
                else
                {
                    Toast alertDialog=Toast.makeText(context,"No Internet Connection",Toast.LENGTH_SHORT);
                    alertDialog.setGravity(Gravity.CENTER,0,0);
                    alertDialog.show();

                }
            }
        }
        });
        // Same handling for the participant card's play button.
        holder.audioParticipantPlayPause.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(PreventImageAndSoundLeak.canSee)
                {
                    if(NetworkStateUtility.networkState==1)
                {
                    Intent imageViewInter=new Intent(context,ListenToVoiceMessage.class);
                    imageViewInter.putExtra("AUDIO_URL",MessageList.get(holder.getAdapterPosition()));
                    imageViewInter.putExtra("AUDIO_TOTAL_TIME",ExtraList.get(holder.getAdapterPosition()));
                    context.startActivity(imageViewInter);

                }
                else
                {
                    Toast alertDialog=Toast.makeText(context,"No Internet Connection",Toast.LENGTH_SHORT);
                    alertDialog.setGravity(Gravity.CENTER,0,0);
                    alertDialog.show();

                }
            }
        }
        });




    }

    /**
     * Every row inflates the same combined layout, so the view type argument is not used.
     * attachToRoot is false because RecyclerView attaches the view itself.
     */
    @NonNull
    @Override
    public IntruderViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_for_live_random_chat, viewGroup, false);
        return new IntruderViewHolder(view);


    }
}

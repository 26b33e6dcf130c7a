/*
 * Renders the messages of a one-to-one chat in a RecyclerView, reading each row's data from six
 * parallel string lists that all share the adapter position as their index. Every row inflates a
 * single layout that holds a text, an image and an audio section, and each section has a sent, a
 * participant and a received card. onBindViewHolder uses the type string to pick a section and the
 * sender field to pick a card, and it sets every other section and card to GONE because rows are
 * reused. Images load through Picasso with a blur, trying the cache first and then the network.
 * Tapping an image or a play button opens a full-screen activity when
 * NetworkStateUtility.networkState is 1; otherwise it shows a toast.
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.picasso.transformations.BlurTransformation;

/**
 * The adapter keeps no per-row state of its own; everything shown in a row comes from the lists at
 * that row's position.
 */
public class ChatWithStrangerAdapter extends RecyclerView.Adapter<ChatWithStrangerAdapter.ChatWithStrangerViewHolder> {

    /**
     * Used to inflate rows, to build Picasso blur transformations, to create the intents that are
     * started and to make toasts.
     */
    private Context context;
    /**
     * These are parallel lists, held by reference, so changes made by the caller show up once the
     * adapter is notified. FromList holds a user id or the literal "Participant". TypeList holds
     * "Text", "Image" or "Audio". MessageList holds either the text or a media URL. TimeStampList
     * holds epoch milliseconds as a string. ExtraList holds an audio duration in milliseconds as a
     * string.
     */
    private ArrayList<String> FromList, MessageList, TimeStampList, TypeList, ExtraList, MetaList;
    /**
     * A row is drawn as sent when FromList at that position equals this id exactly (String.equals,
     * case-sensitive).
     */
    private String MyUserId;

    /**
     * Stores the references only; nothing is validated or copied here.
     */
    public ChatWithStrangerAdapter(Context context, ArrayList<String> FromList, ArrayList<String> MessageList, ArrayList<String> TimeStampList, ArrayList<String> TypeList, ArrayList<String> ExtraList, ArrayList<String> MetaList, String MyUserId){

        this.context = context;
        this.FromList = FromList;
        this.MessageList = MessageList;
        this.TimeStampList = TimeStampList;
        this.TypeList = TypeList;
        this.ExtraList = ExtraList;
        this.MetaList = MetaList;
        this.MyUserId = MyUserId;
    }

    /**
     * Formats a whole number of seconds as minutes:seconds, both zero-padded to two digits, for
     * example 125 gives "02:05". Minutes are not capped at 59, so 3600 gives "60:00".
     */
    private String secondsToString(int pTime) {
        return String.format("%02d:%02d", pTime / 60, pTime % 60);
    }

    @Override
    public int getItemCount() {
        // MessageList alone sets the row count. TypeList, FromList and TimeStampList are read at
        // every position and must be at least as long, and ExtraList must be too wherever there is
        // an audio row.
        return MessageList.size();
    }

    @NonNull
    @Override
    public ChatWithStrangerAdapter.ChatWithStrangerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {

        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // provides the layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_for_single_message, parent, false);
        return new ChatWithStrangerViewHolder(view);
    }


    /**
     * Chooses one section and one card by type and sender, fills them in, then attaches click
     * listeners to all image views and play buttons, whatever the row type.
     */
    @Override
    public void onBindViewHolder(@NonNull final ChatWithStrangerAdapter.ChatWithStrangerViewHolder holder, final int position) {

        // Rows are recycled, so each branch sets the visibility of every sibling section and card
        // explicitly; otherwise a row could still show a card from an earlier item.
        if(TypeList.get(position).equals("Text")){

            holder.imageLayout.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.GONE);

            // The sender is checked in a fixed order: own id first, then the literal
            // "Participant", and any other value is treated as received.
            if (FromList.get(position).equals(MyUserId)){

                holder.textLayout.setVisibility(View.VISIBLE);
                holder.textReceivedCard.setVisibility(View.GONE);
                holder.textParticipantCard.setVisibility(View.GONE);
                holder.textSentCard.setVisibility(View.VISIBLE);
                holder.textSentMessage.setText(MessageList.get(position));
                // Long.parseLong throws NumberFormatException if the stored timestamp is not
                // numeric. "hh:mm a" is a 12-hour clock with a marker, in the device's default
                // time zone and locale, so a local time of 13:05 shows as "01:05 PM".
                long millisecond = Long.parseLong(TimeStampList.get(position));
                String dateString = new SimpleDateFormat("hh:mm a").format(new Date(millisecond));
                holder.textSentTime.setText(dateString);
            }

            else if (FromList.get(position).equals("Participant")){

                holder.textLayout.setVisibility(View.VISIBLE);
                holder.textSentCard.setVisibility(View.GONE);
                holder.textReceivedCard.setVisibility(View.GONE);
                holder.textParticipantCard.setVisibility(View.VISIBLE);
                holder.textParticipantMessage.setText(MessageList.get(position));
                long millisecond = Long.parseLong(TimeStampList.get(position));
                String dateString = new SimpleDateFormat("hh:mm a").format(new Date(millisecond));
                holder.textParticipantTime.setText(dateString);
            }

            else {

                holder.textLayout.setVisibility(View.VISIBLE);
                holder.textSentCard.setVisibility(View.GONE);
                holder.textParticipantCard.setVisibility(View.GONE);
                holder.textReceivedCard.setVisibility(View.VISIBLE);
                holder.textReceivedMessage.setText(MessageList.get(position));
                long millisecond = Long.parseLong(TimeStampList.get(position));
                String dateString = new SimpleDateFormat("hh:mm a").format(new Date(millisecond));
                holder.textReceivedTime.setText(dateString);
            }
        }

        else if (TypeList.get(position).equals("Image")){

            // The image branch hides the text and audio sections, and inside the image section
            // only one of the three cards stays visible.
            holder.textLayout.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.VISIBLE);
            holder.audioLayout.setVisibility(View.GONE);

            if (FromList.get(position).equals(MyUserId)) {

                holder.imageReceivedCard.setVisibility(View.GONE);
                holder.imageParticipantCard.setVisibility(View.GONE);
                holder.imageSentCard.setVisibility(View.VISIBLE);

                // Picasso.get() returns the shared instance, so turning off logging and debug
                // indicators here affects every later load.
                Picasso picasso = Picasso.get();
                picasso.setLoggingEnabled(false);
                picasso.setIndicatorsEnabled(false);
                // The first attempt uses NetworkPolicy.OFFLINE, so only the cache is read. The
                // blur is built with radius 15 and sampling 2, and the same values are repeated in
                // the fallback so both paths produce the same image.
                picasso.load(MessageList.get(position))
                        .transform(new BlurTransformation(context, 15, 2))
                        .networkPolicy(NetworkPolicy.OFFLINE).into(holder.imageSent, new Callback() {

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                        Picasso picasso = Picasso.get();
                        picasso.setLoggingEnabled(false);
                        picasso.setIndicatorsEnabled(false);
                        // The retry drops the network policy, so Picasso may download the URL. It
                        // passes no callback, so a second failure is not reported.
                        picasso.load(MessageList.get(position))
                                .transform(new BlurTransformation(context, 15, 2))
                                .into(holder.imageSent);
                    }
                });

                // The time label is set right after the load is queued; it does not wait for the
                // image to arrive.
                long millisecond = Long.parseLong(TimeStampList.get(position));
                String dateString = new SimpleDateFormat("hh:mm a").format(new Date(millisecond));
                holder.imageSentTime.setText(dateString);
            }

            else if (FromList.get(position).equals("Participant")) {

                // This is the same cache-then-network image flow as the sent card, targeting the
                // participant image view.
                holder.imageReceivedCard.setVisibility(View.GONE);
                holder.imageSentCard.setVisibility(View.GONE);
                holder.imageParticipantCard.setVisibility(View.VISIBLE);

                Picasso picasso = Picasso.get();
                picasso.setLoggingEnabled(false);
                picasso.setIndicatorsEnabled(false);
                picasso.load(MessageList.get(position))
                        .transform(new BlurTransformation(context, 15, 2))
                        .networkPolicy(NetworkPolicy.OFFLINE).into(holder.imageParticipant, new Callback() {

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                        Picasso picasso = Picasso.get();
                        picasso.setLoggingEnabled(false);
                        picasso.setIndicatorsEnabled(false);
                        picasso.load(MessageList.get(position))
                                .transform(new BlurTransformation(context, 15, 2))
                                .into(holder.imageParticipant);
                    }
                });

                long millisecond = Long.parseLong(TimeStampList.get(position));
                String dateString = new SimpleDateFormat("hh:mm a").format(new Date(millisecond));
                holder.imageParticipantTime.setText(dateString);
            }

            else {

                // This is the same image flow for the received card, which covers any sender other
                // than the own id or "Participant".
                holder.imageParticipantCard.setVisibility(View.GONE);
                holder.imageSentCard.setVisibility(View.GONE);
                holder.imageReceivedCard.setVisibility(View.VISIBLE);

                Picasso picasso = Picasso.get();
                picasso.setLoggingEnabled(false);
                picasso.setIndicatorsEnabled(false);
                picasso.load(MessageList.get(position))
                        .transform(new BlurTransformation(context, 15, 2))
                        .networkPolicy(NetworkPolicy.OFFLINE).into(holder.imageReceived, new Callback() {

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                        Picasso picasso = Picasso.get();
                        picasso.setLoggingEnabled(false);
                        picasso.setIndicatorsEnabled(false);
                        picasso.load(MessageList.get(position))
                                .transform(new BlurTransformation(context, 15, 2))
                                .into(holder.imageReceived);
                    }
                });

                long millisecond = Long.parseLong(TimeStampList.get(position));
                String dateString = new SimpleDateFormat("hh:mm a").format(new Date(millisecond));
                holder.imageReceivedTime.setText(dateString);
            }
        }

        else if(TypeList.get(position).equals("Audio")){

            // The audio branch shows only a timestamp and a duration here; playback happens in
            // ListenToVoiceMessage.
            holder.textLayout.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.VISIBLE);

            if (FromList.get(position).equals(MyUserId)){

                holder.audioParticipantCard.setVisibility(View.GONE);
                holder.audioReceivedCard.setVisibility(View.GONE);
                holder.audioSentCard.setVisibility(View.VISIBLE);

                long millisecond = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
                String dateString = sdf.format(new Date(millisecond));
                holder.audioSentTime.setText(dateString);

                // ExtraList stores the duration in milliseconds. Integer division truncates it to
                // whole seconds, so 125400 becomes 125 and displays as "02:05". A non-numeric
                // value throws NumberFormatException.
                int mTotalTime = Integer.parseInt(ExtraList.get(position));
                int mTime = mTotalTime/1000;
                holder.audioSentTotalTime.setText(secondsToString(mTime));
            }

            else if (FromList.get(position).equals("Participant")){

                holder.audioReceivedCard.setVisibility(View.GONE);
                holder.audioSentCard.setVisibility(View.GONE);
                holder.audioParticipantCard.setVisibility(View.VISIBLE);

                long millisecond = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
                String dateString = sdf.format(new Date(millisecond));
                holder.audioParticipantTime.setText(dateString);

                // The participant card uses the same millisecond-to-seconds conversion as the sent
                // card.
                int mTotalTime = Integer.parseInt(ExtraList.get(position));
                int mTime = mTotalTime/1000;
                holder.audioParticipantTotalTime.setText(secondsToString(mTime));
            }

            else {

                holder.audioParticipantCard.setVisibility(View.GONE);
                holder.audioSentCard.setVisibility(View.GONE);
                holder.audioReceivedCard.setVisibility(View.VISIBLE);

                long millisecond = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
                String dateString = sdf.format(new Date(millisecond));
                holder.audioReceivedTime.setText(dateString);

                // The received card uses the same millisecond-to-seconds conversion as the sent
                // card.
                int mTotalTime = Integer.parseInt(ExtraList.get(position));
                int mTime = mTotalTime/1000;
                holder.audioReceivedTotalTime.setText(secondsToString(mTime));
            }
        }


        // The listener reads holder.getAdapterPosition() when the tap happens rather than using
        // the captured position, so it uses the holder's current position even if items have
        // shifted since binding.
        holder.imageReceived.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the value 1 counts as connected; any other value shows the toast and starts
                // nothing.
                if (NetworkStateUtility.networkState == 1){

                    Intent intent = new Intent(context, ViewImage.class);
                    // The image URL is taken from MessageList, the same string Picasso loaded for
                    // this row.
                    intent.putExtra("IMAGE_URL", MessageList.get(holder.getAdapterPosition()));
                    context.startActivity(intent);

                } else {


                    // The toast is centered with zero offset so it appears mid-screen rather than
                    // at the default bottom position.
                    Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });


        // This is the same tap behavior as the received image, attached to the sent card's image
        // view.
        holder.imageSent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (NetworkStateUtility.networkState == 1){

                    Intent intent = new Intent(context, ViewImage.class);
                    intent.putExtra("IMAGE_URL", MessageList.get(holder.getAdapterPosition()));
                    context.startActivity(intent);

                } else {

                    Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });


        // This is the same tap behavior, attached to the participant card's image view.
        holder.imageParticipant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (NetworkStateUtility.networkState == 1){

                    Intent intent = new Intent(context, ViewImage.class);
                    intent.putExtra("IMAGE_URL", MessageList.get(holder.getAdapterPosition()));
                    context.startActivity(intent);

                } else {

                    Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });


        // Opens the voice player with the media URL and passes the raw millisecond duration string
        // unchanged, not the formatted seconds shown on the card.
        holder.audioReceivedPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (NetworkStateUtility.networkState == 1){

                    Intent intent = new Intent(context, ListenToVoiceMessage.class);
                    intent.putExtra("AUDIO_URL", MessageList.get(holder.getAdapterPosition()));
                    intent.putExtra("AUDIO_TOTAL_TIME", ExtraList.get(holder.getAdapterPosition()));
                    context.startActivity(intent);

                } else {

                    Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });


        // This is the same voice-player launch, attached to the sent card's play button.
        holder.audioSentPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (NetworkStateUtility.networkState == 1){

                    Intent intent = new Intent(context, ListenToVoiceMessage.class);
                    intent.putExtra("AUDIO_URL", MessageList.get(holder.getAdapterPosition()));
                    intent.putExtra("AUDIO_TOTAL_TIME", ExtraList.get(holder.getAdapterPosition()));
                    context.startActivity(intent);

                } else {

                    Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });


        // This is the same voice-player launch, attached to the participant card's play button.
        holder.audioParticipantPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (NetworkStateUtility.networkState == 1){

                    Intent intent = new Intent(context, ListenToVoiceMessage.class);
                    intent.putExtra("AUDIO_URL", MessageList.get(holder.getAdapterPosition()));
                    intent.putExtra("AUDIO_TOTAL_TIME", ExtraList.get(holder.getAdapterPosition()));
                    context.startActivity(intent);

                } else {

                    Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
    }


    /**
     * Looks up every child view once per inflated row, so binding only toggles visibility and sets
     * content without searching the view tree again.
     */
    class ChatWithStrangerViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout textLayout, imageLayout, audioLayout;
        CardView textReceivedCard, textSentCard, textParticipantCard,
                imageReceivedCard, imageSentCard, imageParticipantCard,
                audioReceivedCard, audioSentCard, audioParticipantCard;
        TextView textReceivedMessage, textReceivedTime,
                textSentMessage, textSentTime,
                textParticipantMessage, textParticipantTime,
                audioReceivedTime, audioSentTime, audioParticipantTime,
                audioReceivedTotalTime, audioSentTotalTime, audioParticipantTotalTime,
                imageReceivedTime, imageSentTime, imageParticipantTime;
        ImageView imageReceived, imageSent, imageParticipant;
        ImageButton audioReceivedPlayPause, audioSentPlayPause, audioParticipantPlayPause;


        /**
         * The field types must match the widget classes in R.layout.layout_for_single_message, and
         * every id looked up here must exist in that layout, because the bind code uses these
         * fields without null checks.
         */
        public ChatWithStrangerViewHolder(View view) {
            super(view);

            // The text section holds three cards, each with a message and a time view.
            textLayout = view.findViewById(R.id.TEXT_LAYOUT);
            textReceivedCard = view.findViewById(R.id.TEXT_MESSAGE_RECEIVED_LAYOUT);
            textSentCard = view.findViewById(R.id.TEXT_MESSAGE_SENT_LAYOUT);
            textReceivedMessage = view.findViewById(R.id.TEXT_RECEIVED_MESSAGE);
            textReceivedTime = view.findViewById(R.id.TEXT_RECEIVED_TIME);
            textSentMessage = view.findViewById(R.id.TEXT_SENT_MESSAGE);
            textSentTime = view.findViewById(R.id.TEXT_SENT_TIME);

            textParticipantCard = view.findViewById(R.id.TEXT_MESSAGE_PARTICIPANT_LAYOUT);
            textParticipantMessage= view.findViewById(R.id.TEXT_PARTICIPANT_MESSAGE);
            textParticipantTime = view.findViewById(R.id.TEXT_PARTICIPANT_TIME);

            // The image section pairs each card with an ImageView that is the target for Picasso
            // and for taps.
            imageLayout = view.findViewById(R.id.IMAGE_LAYOUT);
            imageReceivedCard = view.findViewById(R.id.IMAGE_MESSAGE_RECEIVED_LAYOUT);
            imageSentCard = view.findViewById(R.id.IMAGE_MESSAGE_SENT_LAYOUT);
            imageReceived = view.findViewById(R.id.IMAGE_RECEIVED_IMAGE);
            imageReceivedTime = view.findViewById(R.id.IMAGE_RECEIVED_TIME);
            imageSent = view.findViewById(R.id.IMAGE_SENT_IMAGE);
            imageSentTime = view.findViewById(R.id.IMAGE_SENT_TIME);

            imageParticipantCard = view.findViewById(R.id.IMAGE_MESSAGE_PARTICIPANT_LAYOUT);
            imageParticipant = view.findViewById(R.id.IMAGE_PARTICIPANT_IMAGE);
            imageParticipantTime = view.findViewById(R.id.IMAGE_PARTICIPANT_TIME);

            // The audio section holds a time label, a duration label and a play button for each
            // card.
            audioLayout = view.findViewById(R.id.AUDIO_LAYOUT);
            audioReceivedCard = view.findViewById(R.id.AUDIO_MESSAGE_RECEIVED_LAYOUT);
            audioSentCard = view.findViewById(R.id.AUDIO_MESSAGE_SENT_LAYOUT);
            audioReceivedTime = view.findViewById(R.id.AUDIO_RECEIVED_TIME);
            audioSentTime = view.findViewById(R.id.AUDIO_SENT_TIME);
            audioReceivedPlayPause = view.findViewById(R.id.AUDIO_RECEIVED_PLAY_PAUSE);
            audioSentPlayPause = view.findViewById(R.id.AUDIO_SENT_PLAY_PAUSE);
            audioReceivedTotalTime = view.findViewById(R.id.AUDIO_RECEIVED_TOTAL_TIME);
            audioSentTotalTime = view.findViewById(R.id.AUDIO_SENT_TOTAL_TIME);

            audioParticipantCard = view.findViewById(R.id.AUDIO_MESSAGE_PARTICIPANT_LAYOUT);
            audioParticipantTime = view.findViewById(R.id.AUDIO_PARTICIPANT_TIME);
            audioParticipantPlayPause = view.findViewById(R.id.AUDIO_PARTICIPANT_PLAY_PAUSE);
            audioParticipantTotalTime = view.findViewById(R.id.AUDIO_PARTICIPANT_TOTAL_TIME);
        }
    }
}

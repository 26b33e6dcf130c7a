/*
 * Renders a chat conversation in a RecyclerView from several parallel string lists that share one
 * index per message. Each row inflates one layout that holds a text section, an image section and
 * an audio section, each with sent and received cards plus a participant card for text. Binding
 * looks at the message type and sender, shows the matching section and card, and hides the others.
 * Images load blurred through Picasso, first from cache only and then from the network if that
 * fails. Taps on images or audio buttons open a viewer or player activity only when
 * NetworkStateUtility.networkState equals 1, and show a toast otherwise.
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
 * Row position N reads element N of every list, so each list the bound type touches must hold at
 * least as many entries as MessageList, or binding throws IndexOutOfBoundsException.
 */
public class ChatRequestChatAdapter extends RecyclerView.Adapter<ChatRequestChatAdapter.ChatRequestChatViewHolder> {

    private Context context;
    /**
     * Sender of each message; compared with MyUserId and the literal "Participant" to pick which
     * card is shown.
     */
    private ArrayList<String> FromList;
    /**
     * For text rows the message body; for image and audio rows the URL passed to Picasso or to the
     * launched activity.
     */
    private ArrayList<String> MessageList;
    /**
     * Epoch milliseconds as decimal strings, parsed with Long.parseLong and wrapped in a Date for
     * display.
     */
    private ArrayList<String> TimeStampList;
    /**
     * Case-sensitive type tags: "Text", "Image" or "Audio".
     */
    private ArrayList<String> TypeList;
    /**
     * For audio rows the clip length in milliseconds as an integer string.
     */
    private ArrayList<String> ExtraList;
    private ArrayList<String> MetaList;
    private String MyUserId;


    /**
     * Keeps the caller's list references as they are, so later edits by the caller change what
     * this adapter reads on the next bind.
     */
    public ChatRequestChatAdapter(Context context, ArrayList<String> fromList, ArrayList<String> messageList,
                                  ArrayList<String> timeStampList, ArrayList<String> typeList, ArrayList<String> extraList,
                                  ArrayList<String> metaList, String myID) {
        this.context = context;
        FromList = fromList;
        MessageList = messageList;
        TimeStampList = timeStampList;
        TypeList = typeList;
        ExtraList = extraList;
        MetaList = metaList;
        MyUserId = myID;
    }

    @NonNull
    @Override
    public ChatRequestChatViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the row to the parent itself; passing
        // the parent still lets the layout params resolve.
        View v = layoutInflater.inflate(R.layout.layout_for_single_message, viewGroup, false);

        return new ChatRequestChatViewHolder(v);
    }

    /**
     * Formats a second count as two-digit minutes and seconds, e.g. 125 gives 02:05; minutes do
     * not wrap into hours, so 3725 gives 62:05.
     */
    private String secondsToString(int pTime) {
        return String.format("%02d:%02d", pTime / 60, pTime % 60);
    }

    /**
     * Rows are recycled, so every branch sets the visibility of all sibling sections and cards;
     * otherwise a view left visible by an earlier message would still show.
     */
    @Override
    public void onBindViewHolder(@NonNull final ChatRequestChatViewHolder holder, final int position) {

        // Text rows choose among three cards: own messages when the sender equals MyUserId,
        // "Participant" messages, and all other senders as received.
        if (TypeList.get(position).equals("Text")){
            holder.imageLayout.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.GONE);
            if (FromList.get(position).equals(MyUserId)){

                holder.textLayout.setVisibility(View.VISIBLE);
                holder.textReceivedLayout.setVisibility(View.GONE);
                holder.textParticipantLayout.setVisibility(View.GONE);
                holder.textSentLayout.setVisibility(View.VISIBLE);
                holder.textSentMessage.setText(MessageList.get(position));
                // Long.parseLong throws NumberFormatException if the stored timestamp is not a
                // plain integer string.
                long timeStamp = Long.parseLong(TimeStampList.get(position));
                // Twelve-hour clock with an AM/PM marker in the default locale, e.g. 14:05 shows
                // as 02:05 PM.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                holder.textSentTime.setText(simpleDateFormat.format(new Date(timeStamp)));

            }
            else if(FromList.get(position).equals("Participant")){
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.textSentLayout.setVisibility(View.GONE);
                holder.textReceivedLayout.setVisibility(View.GONE);
                holder.textParticipantLayout.setVisibility(View.VISIBLE);
                holder.textParticipantMessage.setText(MessageList.get(position));
                long timeStamp = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                holder.textParticipantTime.setText(simpleDateFormat.format(new Date(timeStamp)));
            }
            else{
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.textSentLayout.setVisibility(View.GONE);
                holder.textParticipantLayout.setVisibility(View.GONE);
                holder.textReceivedLayout.setVisibility(View.VISIBLE);
                holder.textReceivedMessage.setText(MessageList.get(position));
                long timeStamp = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                holder.textReceivedTime.setText(simpleDateFormat.format(new Date(timeStamp)));
            }

        }

       else if (TypeList.get(position).equals("Image")){
            // Image rows have only sent and received cards, so a "Participant" sender falls into
            // the received branch.
            holder.textLayout.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.VISIBLE);
            holder.audioLayout.setVisibility(View.GONE);

            if (FromList.get(position).equals(MyUserId)){

                holder.imageReceivedLayout.setVisibility(View.GONE);
                holder.imageSentLayout.setVisibility(View.VISIBLE);
                Picasso picasso = Picasso.get();
                picasso.setLoggingEnabled(false);
                picasso.setIndicatorsEnabled(false);
                // BlurTransformation uses radius 15 and sampling 2; NetworkPolicy.OFFLINE limits
                // this first attempt to the local cache.
                picasso.load(MessageList.get(position))
                        .transform(new BlurTransformation(context, 15, 2))
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(holder.imageSentImage, new Callback() {
                            @Override
                            public void onSuccess() {


                            }

                            @Override
                            public void onError(Exception e) {
                                // The cache miss is retried without the offline policy, so this
                                // second load may use the network, again with the same blur.
                                Picasso picasso = Picasso.get();
                                picasso.setLoggingEnabled(false);
                                picasso.setIndicatorsEnabled(false);
                                picasso.load(MessageList.get(position))
                                        .transform(new BlurTransformation(context, 15, 2))
                                        .into(holder.imageSentImage);
                            }
                        });
                // The timestamp is parsed after the image load is started; Picasso loads
                // asynchronously, so the time label is set without waiting for the image.
                long timeStamp = Long.parseLong(TimeStampList.get(position));
               SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                holder.imageSentTime.setText(simpleDateFormat.format(new Date(timeStamp)));

            }
            else{
                // The received card gets the same cache-first then network load as the sent card,
                // into its own ImageView.
                holder.imageReceivedLayout.setVisibility(View.VISIBLE);
                holder.imageSentLayout.setVisibility(View.GONE);
                Picasso picasso = Picasso.get();
                picasso.setLoggingEnabled(false);
                picasso.setIndicatorsEnabled(false);
                picasso.load(MessageList.get(position))
                        .transform(new BlurTransformation(context, 15, 2))
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(holder.imageReceivedImage, new Callback() {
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
                                        .into(holder.imageReceivedImage);
                            }
                        });

                long timeStamp = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                holder.imageReceivedTime.setText(simpleDateFormat.format(new Date(timeStamp)));
            }

        }

       else if (TypeList.get(position).equals("Audio")){
            // Audio rows show only the timestamp and total length here; playback happens in the
            // activity launched from the play button.
            holder.textLayout.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.VISIBLE);
            if (FromList.get(position).equals(MyUserId)){
                holder.audioReceivedLayout.setVisibility(View.GONE);
                holder.audioSentLayout.setVisibility(View.VISIBLE);
                    long timeStamp = Long.parseLong(TimeStampList.get(position));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                    SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("mm:ss");
                    holder.audioSentTime.setText(simpleDateFormat.format(new Date(timeStamp)));
                    // ExtraList holds milliseconds, so integer division by 1000 drops the fraction
                    // before formatting, e.g. "65432" gives 65 seconds, shown as 01:05;
                    // Integer.parseInt throws on non-numeric values or values outside int range.
                    holder.audioSentTotalTime.setText(secondsToString(Integer.parseInt(ExtraList.get(position)) / 1000));

                }
            else{
                holder.audioSentLayout.setVisibility(View.GONE);
                holder.audioReceivedLayout.setVisibility(View.VISIBLE);
                long timeStamp = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("mm:ss");
                holder.audioReceivedTime.setText(simpleDateFormat.format(new Date(timeStamp)));
                holder.audioReceivedTotalTime.setText(secondsToString(Integer.parseInt(ExtraList.get(position)) / 1000));

            }

        }

        // All four click listeners are set on every bind, whatever the row type, and each replaces
        // the one left by the holder's previous bind.
        holder.imageReceivedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The network flag is read at tap time, not at bind time, so a row bound while
                // offline still works once the flag changes.
                if (NetworkStateUtility.networkState == 1) {
                    Intent intent = new Intent(context, ViewImage.class);
                    // The index is taken from holder.getAdapterPosition() at click time rather
                    // than from the captured position, so a row moved since binding still opens
                    // the right entry.
                    intent.putExtra("IMAGE_URL", MessageList.get(holder.getAdapterPosition()));
                    context.startActivity(intent);
                } else {
                    // Centered short toast shown instead of opening the viewer.
                    Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        // Same behavior as the received-image handler, for the sent card's ImageView.
        holder.imageSentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkStateUtility.networkState == 1) {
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

        // Passes the audio URL and the raw millisecond string from ExtraList; the duration is not
        // converted here.
        holder.audioReceivedPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkStateUtility.networkState == 1) {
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

        // Same behavior as the received-audio handler, for the sent card's play button.
        holder.audioSentPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkStateUtility.networkState == 1) {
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

    @Override
    public int getItemCount() {
        // Only MessageList sets the row count; the other lists are not checked against it.
        return MessageList.size();
    }

    /**
     * Looks up every child view once per inflated row, so binding can set visibility and content
     * without repeated findViewById calls.
     */
    class ChatRequestChatViewHolder extends RecyclerView.ViewHolder {

        CardView textReceivedLayout, textSentLayout, textParticipantLayout, imageReceivedLayout, imageSentLayout,
                audioReceivedLayout, audioSentLayout;
        TextView textReceivedMessage, textReceivedTime, textSentMessage, textSentTime, textParticipantMessage,
                textParticipantTime, imageReceivedTime, imageSentTime, audioReceivedTime, audioSentTime,
                audioReceivedTotalTime, audioSentTotalTime;
        RelativeLayout textLayout, imageLayout, audioLayout;
        ImageButton audioReceivedPlayPause, audioSentPlayPause;
        ImageView imageReceivedImage, imageSentImage;

        public ChatRequestChatViewHolder(@NonNull View itemView) {
            super(itemView);

            // These IDs must exist in layout_for_single_message; findViewById returns null for a
            // missing ID, and the first bind that touches it throws NullPointerException.
            textLayout = itemView.findViewById(R.id.TEXT_LAYOUT);
            textReceivedLayout = itemView.findViewById(R.id.TEXT_MESSAGE_RECEIVED_LAYOUT);
            textSentLayout = itemView.findViewById(R.id.TEXT_MESSAGE_SENT_LAYOUT);
            textReceivedMessage = itemView.findViewById(R.id.TEXT_RECEIVED_MESSAGE);
            textReceivedTime = itemView.findViewById(R.id.TEXT_RECEIVED_TIME);
            textSentMessage = itemView.findViewById(R.id.TEXT_SENT_MESSAGE);
            textSentTime = itemView.findViewById(R.id.TEXT_SENT_TIME);

            // Participant card views, used only by text rows.
            textParticipantLayout = itemView.findViewById(R.id.TEXT_MESSAGE_PARTICIPANT_LAYOUT);
            textParticipantMessage = itemView.findViewById(R.id.TEXT_PARTICIPANT_MESSAGE);
            textParticipantTime = itemView.findViewById(R.id.TEXT_PARTICIPANT_TIME);

            // Image section views; both ImageViews get click listeners on every bind.
            imageLayout = itemView.findViewById(R.id.IMAGE_LAYOUT);
            imageReceivedLayout = itemView.findViewById(R.id.IMAGE_MESSAGE_RECEIVED_LAYOUT);
            imageSentLayout = itemView.findViewById(R.id.IMAGE_MESSAGE_SENT_LAYOUT);
            imageReceivedImage = itemView.findViewById(R.id.IMAGE_RECEIVED_IMAGE);
            imageReceivedTime = itemView.findViewById(R.id.IMAGE_RECEIVED_TIME);
            imageSentImage = itemView.findViewById(R.id.IMAGE_SENT_IMAGE);
            imageSentTime = itemView.findViewById(R.id.IMAGE_SENT_TIME);

            // Audio section views, including the two play buttons that launch the player activity.
            audioLayout = itemView.findViewById(R.id.AUDIO_LAYOUT);
            audioReceivedLayout = itemView.findViewById(R.id.AUDIO_MESSAGE_RECEIVED_LAYOUT);
            audioSentLayout = itemView.findViewById(R.id.AUDIO_MESSAGE_SENT_LAYOUT);
            audioReceivedTime = itemView.findViewById(R.id.AUDIO_RECEIVED_TIME);
            audioSentTime = itemView.findViewById(R.id.AUDIO_SENT_TIME);
            audioReceivedPlayPause = itemView.findViewById(R.id.AUDIO_RECEIVED_PLAY_PAUSE);
            audioSentPlayPause = itemView.findViewById(R.id.AUDIO_SENT_PLAY_PAUSE);
            audioReceivedTotalTime = itemView.findViewById(R.id.AUDIO_RECEIVED_TOTAL_TIME);
            audioSentTotalTime = itemView.findViewById(R.id.AUDIO_SENT_TOTAL_TIME);

        }
    }
}

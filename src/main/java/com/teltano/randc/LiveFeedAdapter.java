/*
 * Binds a feed of stories, held in the static lists of ArrayListLiveFeed, to a RecyclerView, and
 * turns taps on each row into Firebase Realtime Database writes under
 * Timeline/GlobalFeed/<postKey>. Every list is read at the same adapter position, and a null key
 * at a position marks a loading row instead of a story. A scroll listener set up in the
 * constructor asks the ILoadMoreStories listener for more stories when the list reaches its top,
 * then stays quiet until setLoaded() is called. Likes and reports are keyed by the hex id from
 * getGsfAndroidId, and chat requests go through a dialog that SharedPreferences limits to one
 * pending request. When UserInfo.Post equals the p1 string resource, a popup menu can delete a
 * post and record its author under SuspendedUsers.
 */
package com.teltano.randc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.teltano.randc.Interfaces.ILoadMoreStories;
import com.teltano.randc.network.NetworkStateUtility;
import com.teltano.randc.utilities.RandomStringUtility;
import com.teltano.randc.utilities.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Uses two row types: story rows with a LiveFeedViewHolder and loading rows with a
 * LoadingViewHolder. The data comes from ArrayListLiveFeed's static lists rather than from a list
 * owned by the adapter, so getItemCount and every bind read whatever those lists hold at that
 * moment.
 */
public class LiveFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //For load more
    int lastVisibleItem,totalItemCount;
    /**
     * Guard for the load-more trigger. The scroll listener sets it to true and only setLoaded()
     * sets it back to false, so at most one onLoadMore call runs between two setLoaded calls.
     */
    boolean loading;
    /**
     * May stay null. Until setLoadMoreStories is called, reaching the top only sets loading and
     * makes no call.
     */
    ILoadMoreStories loadMoreListener;
    private Context context;
    private SharedPreferences prefs,SentRequestPrefs;
    private final String PREFS_NAME = "LocalPrefsStore";
    private final String PREF_SPECIAL = "Special";
    private final String DEFAULT = "false";

    /**
     * Preference file that remembers the last chat request sent, as a chat id and a post id. While
     * both still hold their "Default" values, displayDialogOfChatRequest lets a new request be
     * sent.
     */
    private final String PREFS_SENT_REQUEST = "SentChatRequest";
    private final String PSR_CHAT_ID = "ChatId";
    private final String PSR_POST_ID = "PostId";
    private final String DefaultLastSentRequestChatId = "Default";
    private final String DefaultLastSentRequestPostId = "Default";

    private Activity activity;

    /**
     * Opened on each chat-request tap to read the id of this device's own last post, so that a
     * request to that post can be refused.
     */
    private SharedPreferences MyLastPost;
    private static final String PREFS_NAME_LAST_POST = "LAST POST";
    private static final String PREF_POST_ID = "POST ID";
    private static final String DEFAULT_POST = "DEFAULT";

    //Banning users
    private String MAKER = "User";
    /**
     * Filled from the post snapshot inside banUser's read callback. They are fields rather than
     * locals, so each ban overwrites them, and the nested completion callbacks read whatever
     * values they hold when those callbacks run.
     */
    private String id,ipInfo,email,serialNumber,device;

    /**
     * getItemViewType returns one of these two values and onCreateViewHolder switches on them.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1 ;
    /**
     * Only scrollCount and loadMoreCount are changed in the shown code, and both are used only in
     * the scroll logs.
     */
    int visibleThreshold = 5, scrollCount = 0, loadMoreCount = 0;

    /**
     * Adds a scroll listener to recyclerView. The view must already have a LinearLayoutManager,
     * because the cast below fails on any other manager and a missing manager causes a
     * NullPointerException on the first scroll.
     */
    public LiveFeedAdapter(Context context, Activity activity, RecyclerView recyclerView) {
        this.context = context;
        this.activity = activity;

        // Captured once so that every onScrolled call queries the same manager.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // totalItemCount and lastVisibleItem are refreshed on each scroll event but are
                // only stored and logged, not used in the trigger condition.
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // Returns 0 when the first row is fully on screen and -1 (NO_POSITION) when no row
                // is fully visible.
                int first_visible_item = layoutManager.findFirstCompletelyVisibleItemPosition();

                Log.i("LOGCAT","last_visible_item" + lastVisibleItem);
                Log.i("LOGCAT", "first_visible_item"+ first_visible_item);
                Log.i("LOGCAT","count"+ scrollCount);
                Log.i("LOGCAT","condition"+ loadMoreCount);

                // The non-short-circuit & evaluates both sides, but the result is the same as &&.
                // first_visible_item - 1 < 0 holds for index 0 and -1, so loading is triggered
                // while the list is scrolled to its very top or while no row is fully visible. For
                // example, first_visible_item = 0 gives -1 < 0, which is true, whereas 3 gives 2,
                // which is false.
                if (!loading & (first_visible_item - 1) < 0)
                {
                    if (loadMoreListener != null)
                    {
                        loadMoreListener.onLoadMore();
                        loadMoreCount++;
                    }
                    // Set even when no listener is registered, so no further trigger happens until
                    // setLoaded() is called.
                    loading = true;
                }
                // Counts onScrolled callbacks, including the one RecyclerView sends after layout,
                // and not only user gestures.
                scrollCount++;
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry in KeyList becomes a loading row. This keeps the row counts of the other
        // lists aligned with KeyList, and a loading position is never read from them, since
        // onBindViewHolder only reads them for LiveFeedViewHolder.
        return ArrayListLiveFeed.KeyList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Fills a story row from the lists at position and attaches fresh click listeners. Because
     * holders are recycled, each bind replaces the listeners from the previous story. The
     * listeners read the lists with getAdapterPosition() at tap time rather than using the
     * captured position, which can be stale after inserts or removals.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof LiveFeedViewHolder)
        {
            final LiveFeedViewHolder viewHolder = (LiveFeedViewHolder)holder;

            // The option menu is shown only when UserInfo.Post matches the p1 string. The click
            // handler checks this again, so a recycled view that is still visible still cannot
            // open the menu for another user type.
            String Maker = context.getResources().getString(R.string.p1);

            if (UserInfo.Post.equals(Maker))
            {
                viewHolder.optionMenu.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.optionMenu.setVisibility(View.GONE);
            }

            // Every list accessed here must have an entry at position. A shorter list throws
            // IndexOutOfBoundsException during binding.
            viewHolder.story.setText(ArrayListLiveFeed.StoryList.get(position));
            viewHolder.penName.setText(ArrayListLiveFeed.PenNameList.get(position));

            //Setting the time below
            GetTimeAgo getTimeAgo = new GetTimeAgo();
            // The timestamp list holds numbers as strings. A non-numeric entry makes
            // Long.parseLong throw NumberFormatException and fails the bind.
            long lastTime = Long.parseLong(ArrayListLiveFeed.TimeStampList.get(position));

            String result = getTimeAgo.getTimeAgo(lastTime,context);
            viewHolder.time.setText(result);

            // Like and report counts are shown as the stored strings, with no formatting.
            viewHolder.likeCount.setText(ArrayListLiveFeed.LikesList.get(position));
            viewHolder.reportCount.setText(ArrayListLiveFeed.ReportsList.get(position));

            //Check if user has liked the post
            if (ArrayListLiveFeed.LikedList.get(position).equals("false"))
            {
                // LikedList entries are compared to the exact strings "false" and "true". Any
                // other value leaves the icon and colour from whatever story the recycled view
                // showed before.
                viewHolder.likeButton.setImageResource(R.drawable.like_grey);
                viewHolder.likeCount.setTextColor(Color.parseColor("#c1c1c1"));
            }
            else if (ArrayListLiveFeed.LikedList.get(position).equals("true"))
            {
                viewHolder.likeButton.setImageResource(R.drawable.like_given);
                viewHolder.likeCount.setTextColor(Color.parseColor("#f7971e"));
            }

            //Check if post has received a chat request from user
            if (ArrayListLiveFeed.ChatRequestList.get(position).equals("false"))
            {
                // ChatRequestList uses the same "false"/"true" strings, choosing between the plain
                // and the coloured chat bubble.
                viewHolder.chatRequestButton.setImageResource(R.drawable.chat_bubble_light_grey);
            }
            else if (ArrayListLiveFeed.ChatRequestList.get(position).equals("true"))
            {
                viewHolder.chatRequestButton.setImageResource(R.drawable.chat_buttble_colored);
            }

            //Check if user has reported the post
            if (ArrayListLiveFeed.ReportedList.get(position).equals("false"))
            {
                // ReportedList uses the same "false"/"true" strings. The button label switches
                // between "Reports" and "Reported".
                viewHolder.reportButton.setText("Reports");
                viewHolder.reportButton.setTextColor(Color.parseColor("#c1c1c1"));
            }
            else if (ArrayListLiveFeed.ReportedList.get(position).equals("true"))
            {
                viewHolder.reportButton.setText("Reported");
                viewHolder.reportButton.setTextColor(Color.parseColor("#ccdf0024"));
            }

            //Setting the Maker logo below
            if (ArrayListLiveFeed.MakerList.get(position).equals("User"))
            {
                // The MakerList entry "User" hides both badges, a match with the p1 string shows
                // the moderator logo, and a match with p2 shows the bot badge. An entry matching
                // none of these keeps the badge visibility of the recycled view.
                viewHolder.moderatorLogo.setVisibility(View.GONE);
                viewHolder.tuktukBotBadge.setVisibility(View.GONE);
            }
            else if (ArrayListLiveFeed.MakerList.get(position).equals(context.getResources().getString(R.string.p1)))
            {
                viewHolder.moderatorLogo.setVisibility(View.VISIBLE);
                viewHolder.tuktukBotBadge.setVisibility(View.GONE);
            }
            else if (ArrayListLiveFeed.MakerList.get(position).equals(context.getResources().getString(R.string.p2)))
            {
                viewHolder.moderatorLogo.setVisibility(View.GONE);
                viewHolder.tuktukBotBadge.setVisibility(View.VISIBLE);
            }

            // The "Default" sentinel means the post has no GIF, so the media container is hidden.
            // Any other value is handed to Glide as the GIF source.
            if (!ArrayListLiveFeed.GifUrlList.get(position).equals("Default"))
            {
                // DiskCacheStrategy.DATA caches the downloaded source bytes rather than decoded
                // frames, and centerCrop fills the image view while cropping the overflow.
                viewHolder.container.setVisibility(View.VISIBLE);
                //Loading the gif
                Glide.with(context).asGif()
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                        .centerCrop())
                                .load(ArrayListLiveFeed.GifUrlList.get(position))
                                .listener(new RequestListener<GifDrawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                        // Returning false lets Glide carry on with its normal
                                        // failure handling on the target.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                        // Returning false lets Glide set the GIF on gifView as
                                        // usual.
                                        return false;
                                    }
                                }).into(viewHolder.gifView);
            }
            else
            {
                viewHolder.container.setVisibility(View.GONE);
            }

            // On each tap the menu is inflated anew, and the four items all call banUser with the
            // post's key, story and pen name read at the current adapter position.
            viewHolder.optionMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeats the visibility check, so only a user whose UserInfo.Post equals p1
                    // gets the popup. For anyone else the tap does nothing.
                    String Maker = context.getResources().getString(R.string.p1);
                    if (UserInfo.Post.equals(Maker))
                    {
                        PopupMenu popup = new PopupMenu(context,viewHolder.optionMenu);
                        popup.inflate(R.menu.moderator_feed_options_menu);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                switch (menuItem.getItemId())
                                {
                                    //Ban post.
                                    case R.id.FOP_BU_1_HOUR:
                                        // NetworkStateUtility.networkState must equal 1 for a
                                        // network action. Any other value shows the "No Internet
                                        // Connection" toast instead, and the same check guards
                                        // every write in this adapter.
                                        if ( NetworkStateUtility.networkState == 1 )
                                        {
                                            try {
                                                // The three ban items differ only in the term
                                                // string: "1Hour", "6Hours" or "24Hours". Each
                                                // passes "true" as the ban value. An exception, such
                                                // as the one from getAdapterPosition() returning -1
                                                // and making get(-1) throw, ends the handler with
                                                // false.
                                                banUser(ArrayListLiveFeed.KeyList.get(viewHolder.getAdapterPosition()),ArrayListLiveFeed.StoryList.get(viewHolder.getAdapterPosition()),ArrayListLiveFeed.PenNameList.get(viewHolder.getAdapterPosition()),"1Hour","Offensive or Sexual Post","true");

                                            }catch (Exception ex)
                                            {
                                                return false;
                                            }
                                        }
                                        else
                                        {
                                            Toast toast = Toast.makeText(context,"No Internet Connection",Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER,0,0);
                                            toast.show();
                                        }
                                        break;
                                    case R.id.FOP_BU_6_HOURS:
                                        if ( NetworkStateUtility.networkState == 1 )
                                        {
                                            try {
                                                banUser(ArrayListLiveFeed.KeyList.get(viewHolder.getAdapterPosition()),ArrayListLiveFeed.StoryList.get(viewHolder.getAdapterPosition()),ArrayListLiveFeed.PenNameList.get(viewHolder.getAdapterPosition()),"6Hours","Offensive or Sexual Post","true");

                                            }catch (Exception ex)
                                            {
                                                return false;
                                            }
                                        }
                                        else
                                        {
                                            Toast toast = Toast.makeText(context,"No Internet Connection",Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER,0,0);
                                            toast.show();
                                        }
                                        break;
                                    case R.id.FOP_BU_24_HOURS:
                                        if ( NetworkStateUtility.networkState == 1 )
                                        {
                                            try {
                                                banUser(ArrayListLiveFeed.KeyList.get(viewHolder.getAdapterPosition()),ArrayListLiveFeed.StoryList.get(viewHolder.getAdapterPosition()),ArrayListLiveFeed.PenNameList.get(viewHolder.getAdapterPosition()),"24Hours","Offensive or Sexual Post","true");

                                            }catch (Exception ex)
                                            {
                                                return false;
                                            }
                                        }
                                        else
                                        {
                                            Toast toast = Toast.makeText(context,"No Internet Connection",Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER,0,0);
                                            toast.show();
                                        }
                                        break;
                                    case R.id.FOP_WARN:
                                        if ( NetworkStateUtility.networkState == 1 )
                                        {
                                            try {
                                                // The warn item records a "6Hours" term with ban
                                                // value "warn", and like the ban items it also
                                                // deletes the post through banUser.
                                                banUser(ArrayListLiveFeed.KeyList.get(viewHolder.getAdapterPosition()),ArrayListLiveFeed.StoryList.get(viewHolder.getAdapterPosition()),ArrayListLiveFeed.PenNameList.get(viewHolder.getAdapterPosition()),"6Hours","Offensive or Sexual Post","warn");

                                            }catch (Exception ex)
                                            {
                                                return false;
                                            }
                                        }
                                        else
                                        {
                                            Toast toast = Toast.makeText(context,"No Internet Connection",Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER,0,0);
                                            toast.show();
                                        }
                                // Every path through this handler returns false.
                                return false;
                                }
                                return false;
                            }
                        });
                        popup.show();
                    }
                }
            });

            //onClickListener for like button
            viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping toggles the like. A "false" entry writes this device's like, and a
                    // "true" entry removes it. The row is not re-bound here, so the displayed icon
                    // changes only when the lists are updated and the row is bound again.
                    if ( NetworkStateUtility.networkState == 1 )
                    {
                        // An entry other than "false" or "true" makes the tap do nothing.
                        if (ArrayListLiveFeed.LikedList.get(viewHolder.getAdapterPosition()).equals("false"))
                        {
                            //Increase like
                            increaseLike(ArrayListLiveFeed.KeyList.get(viewHolder.getAdapterPosition()));
                        }
                        else if (ArrayListLiveFeed.LikedList.get(viewHolder.getAdapterPosition()).equals("true"))
                        {
                            //Remove like
                            decreaseLike(ArrayListLiveFeed.KeyList.get(viewHolder.getAdapterPosition()));
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(context,"No Internet Connection",Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                    }
                }
            });

            viewHolder.chatRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // These locals match the PREF_POST_ID and DEFAULT_POST constants and shadow
                    // the PREF_POST_ID field.
                    String PREF_POST_ID = "POST ID";
                    String DefaultPostId = "DEFAULT";

                    if ( NetworkStateUtility.networkState == 1 )
                    {
                        // Reads the id of this device's last post from the "LAST POST"
                        // preferences. If nothing has been stored yet, the "DEFAULT" fallback is
                        // returned, which never matches a real key unless a key is literally
                        // "DEFAULT".
                        MyLastPost = context.getSharedPreferences(PREFS_NAME_LAST_POST,Context.MODE_PRIVATE);
                        String lastPostId = MyLastPost.getString(PREF_POST_ID,DefaultPostId);

                        // A request is allowed only to a post other than this device's last one
                        // and only when ChatRequestList shows none sent. The dialog itself then
                        // checks for a request already pending from this device.
                        if (!ArrayListLiveFeed.KeyList.get(viewHolder.getAdapterPosition()).equals(lastPostId))
                        {
                            //Check if user has already sent a message to the post
                            if (ArrayListLiveFeed.ChatRequestList.get(viewHolder.getAdapterPosition()).equals("false"))
                            {
                                //The post did not receive a chat request from the user yet
                                //Display a dialog informing them.
                                displayDialogOfChatRequest(ArrayListLiveFeed.KeyList.get(viewHolder.getAdapterPosition()));
                            }
                            else if (ArrayListLiveFeed.ChatRequestList.get(viewHolder.getAdapterPosition()).equals("true"))
                            {
                                //The post already received a chat request from the user
                                Toast toast = Toast.makeText(context,"A chat request is already made to the post.", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER,0,0);
                                toast.show();
                            }
                        }
                        else
                        {
                            // The tapped key equals this device's stored last-post id, so the
                            // request is refused.
                            Toast toast = Toast.makeText(context,"Are you trying to send a chat request to your own post : )", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER,0,0);
                            toast.show();
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(context,"No Internet Connection",Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                    }
                }
            });

            //OnCLickListener for report button
            viewHolder.reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping toggles the report in the same way the like is toggled, writing or
                    // removing this device's entry under Reports.
                    if ( NetworkStateUtility.networkState == 1 )
                    {
                        // An entry other than "false" or "true" makes the tap do nothing.
                        if (ArrayListLiveFeed.ReportedList.get(viewHolder.getAdapterPosition()).equals("false"))
                        {
                            //Increase report
                            increaseReport(ArrayListLiveFeed.KeyList.get(viewHolder.getAdapterPosition()));
                        }
                        else if (ArrayListLiveFeed.ReportedList.get(viewHolder.getAdapterPosition()).equals("true"))
                        {
                            //Remove report
                            decreaseReport(ArrayListLiveFeed.KeyList.get(viewHolder.getAdapterPosition()));
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(context,"No Internet Connection",Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                    }
                }
            });
        }
        else if (holder instanceof LoadingViewHolder)
        {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
            // Loading rows only need the spinner in indeterminate mode, and no listeners are
            // attached.
            loadingViewHolder.item_loading_progress_bar.setIndeterminate(true);
        }

    }

    /**
     * Runs only when UserInfo.Post equals p1. It reads the post's node once to learn its author,
     * deletes the post, then writes a suspension record under SuspendedUsers. Reading before
     * deleting matters because the author fields come from the same node that deletePost removes.
     * ban is written as given ("true" or "warn"), and banTerm and banReason are stored as plain
     * strings.
     */
    private void banUser(String postId,String postStory,String postPenName,String banTerm,String banReason,String ban)
    {
        Log.i("MOD","Ban user method called");

        String adminPostType = context.getResources().getString(R.string.p1);
        if (UserInfo.Post.equals(adminPostType))
        {
            // Reads the post's own node in Timeline/GlobalFeed, where the author fields Id,
            // IpInfo, Email, Device and HardwareSerial are expected.
            DatabaseReference ReviewRef = FirebaseDatabase.getInstance().getReference().child("Timeline").child("GlobalFeed").child(postId);
            //Get User information
            ReviewRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    try {
                        // getValue(String.class) returns null for a missing child. Each null is
                        // replaced below with the "Error~404" marker so that the later equals
                        // calls and path building never see null.
                        id = dataSnapshot.child("Id").getValue(String.class);

                        ipInfo = dataSnapshot.child("IpInfo").getValue(String.class);
                        email = dataSnapshot.child("Email").getValue(String.class);

                        device = dataSnapshot.child("Device").getValue(String.class);
                        serialNumber = dataSnapshot.child("HardwareSerial").getValue(String.class);

                        // The id marker later selects which key the record goes under: a real id
                        // is used when present, otherwise the email-derived key.
                        if (id == null)
                        {
                            id = "Error~404";
                        }
                        if (ipInfo == null)
                        {
                            ipInfo = "Error~404";
                        }
                        if (email == null)
                        {
                            email = "Error~404";
                        }
                        // A key can't hold '.', so the e-mail is keyed as in Users, with '@'.
                        email = email.replace('.', '@');
                        if (device == null)
                        {
                            device = "Error~404";
                        }
                        if (serialNumber == null)
                        {
                            serialNumber = "Error~404";
                        }

                        // Values are logged after the null replacement, so a missing field shows
                        // up as "Error~404".
                        Log.i("MOD","ip" + ipInfo);
                        Log.i("MOD","email" + email);
                        Log.i("MOD","device" + device);
                        Log.i("MOD","serialNumber" + serialNumber);

                        try {
                            // The post is removed before the record is written. A failure to
                            // remove it is swallowed, so the suspension write still goes ahead.
                            deletePost(postId);
                        }
                        catch (Exception ex)
                        {

                        }

                        // The path built from id goes in updatePathUserWithEmail and the one built
                        // from email goes in updatePathUserWithId. Each ends in '/' so that child
                        // names can be appended. For example, id "abc" gives
                        // "SuspendedUsers/abc/Ban".
                        String updatePathUserWithEmail = "SuspendedUsers/" + id + "/";
                        String updatePathUserWithId = "SuspendedUsers/" + email + "/";

                        Map<String,Object> userInfo = new HashMap<>();

                        //With Email
                        if (!id.equals("Error~404"))
                        {
                            // Branch taken when the snapshot had an Id. Every field goes under
                            // SuspendedUsers/<id>/, with the post's story, pen name and IP stored
                            // under Stories/<postId>.
                            userInfo.put(updatePathUserWithEmail + "Ban",ban);
                            userInfo.put(updatePathUserWithEmail + "Created", ServerValue.TIMESTAMP);
                            userInfo.put(updatePathUserWithEmail + "Cause",postId);
                            userInfo.put(updatePathUserWithEmail + "Term",banTerm);

                            userInfo.put(updatePathUserWithEmail + "SerialNumber",serialNumber);
                            userInfo.put(updatePathUserWithEmail + "Device",device);
                            userInfo.put(updatePathUserWithEmail + "Reason",banReason);

                            userInfo.put(updatePathUserWithEmail + "Stories/" + postId + "/Post",postStory);
                            userInfo.put(updatePathUserWithEmail + "Stories/" + postId + "/PenName",postPenName);

                            userInfo.put(updatePathUserWithEmail + "Stories/" + postId + "/IpInfo",ipInfo);
                        }
                        else
                        {
                            //With Id
                            userInfo.put(updatePathUserWithId + "Ban",ban);
                            // Branch taken when Id was missing. The record goes under
                            // SuspendedUsers/<email key>/, and when Email was missing as well that
                            // key is the literal "Error~404".
                            userInfo.put(updatePathUserWithId + "Created", ServerValue.TIMESTAMP);
                            userInfo.put(updatePathUserWithId + "Cause",postId);
                            userInfo.put(updatePathUserWithId + "Term",banTerm);

                            userInfo.put(updatePathUserWithId + "SerialNumber",serialNumber);
                            userInfo.put(updatePathUserWithId + "Device",device);
                            userInfo.put(updatePathUserWithId + "Reason",banReason);

                            userInfo.put(updatePathUserWithId + "Stories/" + postId + "/Post",postStory);
                            userInfo.put(updatePathUserWithId + "Stories/" + postId + "/PenName",postPenName);

                            userInfo.put(updatePathUserWithId + "Stories/" + postId + "/IpInfo",ipInfo);
                        }

                        try {
                            // updateChildren writes all the paths in one multi-path update, and
                            // ServerValue.TIMESTAMP is replaced by the server's time in
                            // milliseconds. The completion listener logs "Successful Update"
                            // whether or not databaseError is null.
                            FirebaseDatabase.getInstance().getReference().updateChildren(userInfo, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                    Log.i("MOD","Successful Update");
                                }
                            });
                        }catch (Exception ex)
                        {
                            // Reached only if updateChildren throws synchronously. It writes the
                            // same record in two steps instead: first the user node, then the
                            // Stories entry.
                            if (!id.equals("Error~404"))
                            {
                                 Map<String,Object> userInfoW = new HashMap<>();

                                userInfoW.put("Ban",ban);
                                userInfoW.put("Created", ServerValue.TIMESTAMP);
                                userInfoW.put("Cause",postId);
                                userInfoW.put("Term",banTerm);

                                userInfoW.put("SerialNumber",serialNumber);
                                userInfoW.put("Device",device);
                                userInfoW.put("Reason",banReason);

                                // setValue replaces the whole SuspendedUsers/<id> node. The
                                // Stories child is written only in the completion callback, and
                                // that callback runs whether or not the first write succeeded.
                                FirebaseDatabase.getInstance().getReference().child("SuspendedUsers").child(id).setValue(userInfoW).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                            // Reads postStory, postPenName and ipInfo when the
                                            // callback fires. ipInfo is a field and may have been
                                            // changed by a later ban in the meantime.
                                            Map<String,Object> postInfoW = new HashMap<>();
                                            postInfoW.put("Post",postStory);
                                            postInfoW.put("PenName",postPenName);

                                            postInfoW.put("IpInfo",ipInfo);

                                            // Only this second write's success or failure is
                                            // logged.
                                            FirebaseDatabase.getInstance().getReference().child("SuspendedUsers").child(id).child("Stories").child(postId).setValue(postInfoW).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    if (task.isSuccessful())
                                                    {
                                                        Log.i("MOD","Successful");
                                                    }
                                                    else
                                                    {
                                                        Log.i("MOD","Unsuccessful");
                                                    }
                                                }
                                            });
                                    }
                                });

                            }
                            else
                            {
                                Map<String,Object> userInfoW = new HashMap<>();

                                userInfoW.put("Ban",ban);
                                userInfoW.put("Created", ServerValue.TIMESTAMP);
                                userInfoW.put("Cause",postId);
                                userInfoW.put("Term",banTerm);

                                userInfoW.put("SerialNumber",serialNumber);
                                userInfoW.put("Device",device);
                                userInfoW.put("Reason",banReason);

                                // Same two-step fallback keyed by the email-derived key, for a
                                // snapshot without an Id.
                                FirebaseDatabase.getInstance().getReference().child("SuspendedUsers").child(email).setValue(userInfoW).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        Map<String,Object> postInfoW = new HashMap<>();
                                        postInfoW.put("Post",postStory);
                                        postInfoW.put("PenName",postPenName);

                                        postInfoW.put("IpInfo",ipInfo);

                                        FirebaseDatabase.getInstance().getReference().child("SuspendedUsers").child(email).child("Stories").child(postId).setValue(postInfoW).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful())
                                                {
                                                    Log.i("MOD","Successful");
                                                }
                                                else
                                                {
                                                    Log.i("MOD","Unsuccessful");
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any runtime exception during the read handling, including one from the
                        // writes being started, is only logged, and the remaining steps are
                        // skipped.
                        Log.i("MOD","Got Exception");
                    }
                }

                // A cancelled read, for example one denied by database rules, ends the ban
                // silently with no toast and no write.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }

    }

    /**
     * Removes the whole post node, including its Likes, Reports and ChatRequest children, and only
     * when UserInfo.Post equals p1. The removal result is not observed.
     */
    private void deletePost(String postId)
    {
        String adminPostType = context.getResources().getString(R.string.p1);

        if (UserInfo.Post.equals(adminPostType))
        {
            FirebaseDatabase.getInstance().getReference().child("Timeline").child("GlobalFeed").child(postId).removeValue();
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows KeyList, loading placeholders included. The other lists must be at
        // least this long or binding a story row fails.
        return ArrayListLiveFeed.KeyList.size();
    }

    //ViewHolder
    class LiveFeedViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Views of one story row, looked up once per holder so that binding does not repeat
         * findViewById. progressBar is looked up but not used in the shown code.
         */
        ConstraintLayout layout;
        TextView story,penName,time,likeCount,reportCount;
        ImageButton likeButton,chatRequestButton;
        Button reportButton;

        ProgressBar progressBar;
        ImageView gifView;

        TextView moderatorLogo,optionMenu,tuktukBotBadge;

        ConstraintLayout container;

        public LiveFeedViewHolder(View itemView)
        {
            // Any id missing from the inflated layout leaves its field null, and the first bind
            // that uses that field throws NullPointerException.
            super(itemView);

            // container wraps the GIF view and is hidden for posts without a GIF.
            container = (ConstraintLayout)itemView.findViewById(R.id.LF_CON);

            layout = (ConstraintLayout)itemView.findViewById(R.id.LF_LAYOUT);
            story = (TextView)itemView.findViewById(R.id.LF_STORY);
            penName = (TextView)itemView.findViewById(R.id.LF_PEN_NAME);
            time = (TextView)itemView.findViewById(R.id.LF_TIME);

            likeCount = (TextView)itemView.findViewById(R.id.LF_LIKE_COUNT);
            reportCount = (TextView)itemView.findViewById(R.id.LF_REPORT_COUNT);

            likeButton = (ImageButton)itemView.findViewById(R.id.LF_LIKE_BUTTON);
            chatRequestButton = (ImageButton)itemView.findViewById(R.id.LF_CHAT_REQUEST_BUTTON);
            reportButton = (Button)itemView.findViewById(R.id.LF_REPORT_BUTTON);

            moderatorLogo = (TextView)itemView.findViewById(R.id.LF_MODERATOR_LOGO);
            optionMenu = (TextView)itemView.findViewById(R.id.LF_OPTION_MENU);

            //For handling gif
            gifView = (ImageView) itemView.findViewById(R.id.LF_GIF_VIEW);
            // The progress bar is stored alongside the GIF view, but the Glide listener does not
            // change it.
            progressBar = (ProgressBar) itemView.findViewById(R.id.LF_PROGRESS_BAR);

            tuktukBotBadge = (TextView)itemView.findViewById(R.id.LF_TUKTUK_BOT_BADGE);
        }
    }

    //Send a chat request to the owner of the post
    //Display a on a dialog a text Filed that will contain the text that is to be sent to the destination post.
    private void displayDialogOfChatRequest(final String postKey)
    {
        // Both stored values must still be "Default" for the dialog to open, so this device can
        // have only one chat request outstanding. A successful send below stores the post and chat
        // ids and closes that gate.
        SentRequestPrefs = context.getSharedPreferences(PREFS_SENT_REQUEST, Context.MODE_PRIVATE);
        String lastSentRequestChatId = SentRequestPrefs.getString(PSR_CHAT_ID, DefaultLastSentRequestChatId);
        String lastSentRequestPostId = SentRequestPrefs.getString(PSR_POST_ID,DefaultLastSentRequestPostId);

        // The chat id is the current minute and second as "mm_ss", then
        // RandomStringUtility.RANDOM, then the GSF id. For example, a send at 12:34:56 starts with
        // "34_56". If getGsfAndroidId returns null, string concatenation appends the text "null".
        final String myChatId = new SimpleDateFormat("mm_ss").format(new Date()) + RandomStringUtility.RANDOM + getGsfAndroidId(context);
        // The device id doubles as the sender's StrangerId in the request.
        final String myPostId = getGsfAndroidId(context);
        // Points at the target post's node. Both the existence check and the write go through it.
        final DatabaseReference PostReference = FirebaseDatabase.getInstance().getReference().child("Timeline").child("GlobalFeed").child(postKey);

        // With & both comparisons run; the dialog opens only when both ids equal the default.
        if (lastSentRequestChatId.equals(DefaultLastSentRequestChatId) & lastSentRequestPostId.equals(DefaultLastSentRequestPostId))
        {
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.dialog_chat_request);

            // Views of the request dialog: the message field and the send and cancel buttons.
            final EditText editTextMessage = (EditText)dialog.findViewById(R.id.CRD_MESSAGE);
            Button button_SendRequest = (Button)dialog.findViewById(R.id.CRD_SEND_REQUEST);
            Button button_CancelRequest = (Button)dialog.findViewById(R.id.CRD_CANCEL_REQUEST);

            button_CancelRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            button_SendRequest.setOnClickListener(new View.OnClickListener() {
                // The message is trimmed, so a message of only spaces counts as empty. Sending
                // needs a non-empty message and a network state of 1, then a one-time read of the
                // post confirms it has no ChatRequest yet before writing one.
                @Override
                final public void onClick(View view) {
                    final String message = editTextMessage.getText().toString().trim();
                    if (!message.equals(""))
                    {
                        if ( NetworkStateUtility.networkState == 1 ) {
                            PostReference.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    try {
                                        // getChildrenCount() is 0 both when ChatRequest is absent
                                        // and when it is a plain value. The write goes ahead only
                                        // in that case; an existing request with children shows
                                        // the "already made" toast instead.
                                        if (dataSnapshot.child("ChatRequest").getChildrenCount() == 0)
                                        {
                                            Map<String,Object> ChatRequestMap = new HashMap<>();
                                            ChatRequestMap.put("Message",message);
                                            ChatRequestMap.put("ChatId",myChatId);
                                            ChatRequestMap.put("Status",DEFAULT);

                                            ChatRequestMap.put("StrangerId",myPostId);
                                            ChatRequestMap.put("TimeStamp",ServerValue.TIMESTAMP);

                                        // setValue replaces the ChatRequest node with a new map.
                                        // Status starts as the string "false" from DEFAULT, and
                                        // TimeStamp is filled in by the server.
                                        PostReference.child("ChatRequest").setValue(ChatRequestMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    if (task.isSuccessful())
                                                    {
                                                        Log.i("LFA","SCR-postId:" + postKey);
                                                        Log.i("LFA","SCR-chatId:" + myChatId);

                                                        // The ids are stored only after a successful write,
                                                        // so a failed send leaves the gate open for another
                                                        // try. Two separate apply() calls each write
                                                        // asynchronously.
                                                        SentRequestPrefs.edit().putString(PSR_POST_ID,postKey).apply();
                                                        SentRequestPrefs.edit().putString(PSR_CHAT_ID,myChatId).apply();

                                                        Toast toast = Toast.makeText(context,"Chat request sent : )", Toast.LENGTH_SHORT);
                                                        toast.setGravity(Gravity.CENTER,0,0);
                                                        toast.show();
                                                    }
                                                }
                                            });
                                        }
                                        else if (dataSnapshot.child("ChatRequest").getChildrenCount() > 0)
                                        {
                                            // Another request already exists on the post, so
                                            // nothing is written and no ids are stored.
                                            Toast toast = Toast.makeText(context,"A chat request is already made to the post.", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER,0,0);
                                            toast.show();
                                        }
                                    }
                                    catch (Exception ex)
                                    {

                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }
                        else
                        {
                            Toast toast = Toast.makeText(context,"No Internet Connection",Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER,0,0);
                            toast.show();
                        }
                    }
                    else
                    {
                        // An empty message returns before the dismiss below.
                        Toast toast = Toast.makeText(context,"Type a message",Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                        // The dialog stays open so that the message can be typed.
                        return;
                    }
                    // Reached after an empty-message check passes, whether the read was started or
                    // the network toast was shown. The dialog closes right away, and the outcome
                    // of the read arrives later as a toast.
                    dialog.dismiss();
                }
            });
            //Transparent background
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            //prevent dialog box from getting dismissed on outer touch
            dialog.setCanceledOnTouchOutside(false);

            // setLayout is called after show(), with the window sized to the full display width
            // and height. The 1.0 factors leave the sizes unchanged; for example, a 1080 by 2160
            // display gives a 1080 by 2160 window.
            dialog.show();
            dialog.getWindow().setLayout((int)(getScreenWidth(activity) * 1.0), (int)(getScreenHeight(activity)*1.0));
        }
        else
        {
            // A previous request is still recorded in the preferences, so the dialog does not
            // open.
            Toast toast = Toast.makeText(context,"You already have sent a chat request to someone, end the previous chat to send a new chat request.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }
    }

    //Get screen's height and width respectively
    private static int getScreenWidth(Activity activity)
    {
        // Display.getSize fills the Point with the app's usable display size in pixels. On many
        // devices this excludes the navigation bar area.
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        return width;
    }

    /**
     * Reads the height the same way getScreenWidth reads the width, through the activity's default
     * display.
     */
    private static int getScreenHeight(Activity activity)
    {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        int height = size.y;
        return height;
    }

    //Get the Google Services Framework android id as hex.
    private static String getGsfAndroidId(Context context)
    {
        // Queries the Google Services Framework content provider for the "android_id" entry. The
        // id is expected in column 1 as a decimal number.
        Uri GSF_CONTENT_URI = Uri.parse("content://com.google.android.gsf.gservices");
        String QUERY = "android_id";
        String[] params = { QUERY };

        // The result can be null when the provider is missing or refuses the query, and that case
        // returns null below.
        Cursor c = context.getContentResolver().query(GSF_CONTENT_URI,null,null,params,null);
        // A cursor with no rows or fewer than two columns is closed and gives null. Callers treat
        // null as no id and skip their write.
        if (c != null && (!c.moveToFirst() || c.getColumnCount() < 2))
        {
            if (!c.isClosed())
            {
                c.close();
            }
            return null;
        }
        try
        {
            if (c != null)
            {
                // The decimal value is converted to lowercase hex. For example, "255" becomes
                // "ff", and a negative value gives its 16-digit two's-complement form.
                String gsfId = Long.toHexString(Long.parseLong(c.getString(1)));
                if (!c.isClosed())
                {
                    c.close();
                }
                // The cursor is closed before returning, so every non-null path closes it.
                return gsfId ;
            }
            else
            {
                return null;
            }
        }
        catch (NumberFormatException ex)
        {
            // A value that is not a valid long, such as an empty or non-numeric string, gives null
            // after the cursor is closed.
            if (!c.isClosed())
            {
                c.close();
            }
            return null;
        }
    }

    /**
     * Holder for the placeholder row shown where KeyList has a null key.
     */
    class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar item_loading_progress_bar;

        /**
         * Expects the loading layout to contain a ProgressBar with id ITEM_LOADING.
         */
        public LoadingViewHolder(View itemView) {
            super(itemView);
            item_loading_progress_bar = (ProgressBar) itemView.findViewById(R.id.ITEM_LOADING);
        }
    }

    /**
     * Inflates the layout that matches the type from getItemViewType, without attaching it to
     * parent, because RecyclerView adds the view itself.
     */
    @NonNull
    @Override//initialize the particular layout of story/post
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        // VIEW_TYPE_ITEM rows use the single-story layout, and VIEW_TYPE_LOADING rows use the
        // spinner layout.
        if (viewType == VIEW_TYPE_ITEM)
        {
            view = LayoutInflater.from(context).inflate(R.layout.layout_for_single_story,parent,false);
            return new LiveFeedViewHolder(view);
        }
        else if(viewType == VIEW_TYPE_LOADING)
        {
            view = LayoutInflater.from(context).inflate(R.layout.layout_loading,parent,false);
            return new LoadingViewHolder(view);
        }
        // Not reached for the two types getItemViewType returns, though the @NonNull contract
        // would be broken if it were.
        return null;

    }

    //Increase like.
    private void increaseLike(String postListKey)
    {
        // The like is stored as Likes/<device hex id> = "Y", so one device has at most one like
        // per post, and repeating the write changes nothing.
        String myPostId = getGsfAndroidId(context);

        // With no device id, the tap writes nothing and shows no message.
        if (myPostId  != null)
        {
            // The result of the write is not observed, so a failure does not show a toast.
            FirebaseDatabase.getInstance().getReference().child("Timeline").child("GlobalFeed").child(postListKey).child("Likes").child(myPostId).setValue("Y");
        }
    }

    //Remove the post's like
    private void decreaseLike(String postListKey)
    {
        // Removes only this device's entry, so other devices' likes remain. Removing an entry that
        // does not exist does nothing.
        String myPostId = getGsfAndroidId(context);

        if (myPostId  != null)
        {
            // The result of the removal is not observed.
            FirebaseDatabase.getInstance().getReference().child("Timeline").child("GlobalFeed").child(postListKey).child("Likes").child(myPostId).removeValue();
        }
    }

    //Increase the report.
    private void increaseReport(String postListKey)
    {
        // The report is stored as Reports/<device hex id> = "Y", at most one per device per post.
        String myPostId = getGsfAndroidId(context);

        if (myPostId != null)
        {
            // The result of the write is not observed.
            FirebaseDatabase.getInstance().getReference().child("Timeline").child("GlobalFeed").child(postListKey).child("Reports").child(myPostId).setValue("Y");
        }
    }

    //Remove the post's report.
    private void decreaseReport(String postListKey)
    {
        // With no device id, nothing is removed.
        String myPostId = getGsfAndroidId(context);

        if (myPostId != null)
        {
            // Deletes only this device's report entry. The post and its other reports are
            // unchanged.
            FirebaseDatabase.getInstance().getReference().child("Timeline").child("GlobalFeed").child(postListKey).child("Reports").child(myPostId).removeValue();
        }
    }

    //Setter for scroll listener
    public void setLoadMoreStories(ILoadMoreStories iLoadMoreListener)
    {
        // Passing null turns load-more off, but the scroll listener still sets loading on reaching
        // the top.
        this.loadMoreListener = iLoadMoreListener;
    }

    /**
     * Must be called after each batch of stories is loaded. Without it, loading stays true and the
     * top-of-list trigger never fires again.
     */
    public void setLoaded()
    {
        // Only clears the guard. It does not notify the adapter of new rows.
        loading = false;
    }


}

/*
 * Shows and posts the comments of one manga, backed by a realtime database node keyed by the manga
 * id. getInstance hands out one static instance, and setup or updateManga supply the manga.
 * onCreateView fills in the user, rebuilds the manga from a saved id after recreation, and calls
 * loadComments. loadComments binds a recycler adapter to the latest 30 comments, watches the node
 * for emptiness, and wires the input box and send button; releaseComments detaches the previous
 * adapter and listener before each rebind and on destroy. Posting goes through a confirmation
 * dialog and needs a signed-in user.
 */
package com.obvelor.mangaz.control.comments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.lanhuong.manga.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvelor.mangaz.control.firebase.CommentViewHolder;
import com.obvelor.mangaz.control.firebase.FirebaseUtil;
import com.obvelor.mangaz.model.database.MangaDatabase;
import com.obvelor.mangaz.model.object.Manga;
import com.obvelor.mangaz.model.object.comment.Comment;

/**
 * a simple {@link android.support.v4.app.Fragment} subclass that shows the comments of a manga.
 */
public class CommentsFragment extends Fragment {
    private final String tag = "CommentsFragment";
    private static CommentsFragment instance = null;
    private Manga manga;
    private RecyclerView recyclerView;
    private RelativeLayout rootView;
    private EditText commentInput;
    private TextView noCommentText;
    private ProgressBar progressBar;
    private LinearLayoutManager layoutManager;
    private TextView sendButton;
    /**
     * Set by setup; when it is still null at view creation, the hosting activity is used instead.
     */
    private Context context;
    /**
     * Read from the account each time the view is created and written into every comment this
     * fragment sends.
     */
    private String userName, photoUrl;
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private FirebaseRecyclerAdapter<Comment, CommentViewHolder> adapter;
    /**
     * Kept together with noCommentListener so that releaseComments removes exactly the listener
     * that was added, from the same reference.
     */
    private DatabaseReference commentsRef;
    private ValueEventListener noCommentListener;
    /**
     * The most recently built dialog, kept so that its own buttons can dismiss it.
     */
    private AlertDialog dialog = null;

    public CommentsFragment() {
    }

    /**
     * Double-checked creation: the lock is taken only while no instance exists, and the inner
     * check stops two threads that both saw null from creating two instances.
     */
    public static CommentsFragment getInstance(){
        if(instance == null){
            synchronized (CommentsFragment.class){
                if (instance == null){
                    instance = new CommentsFragment();
                }
            }
        }
        return instance;
    }

    /**
     * Has to run before the view is created when there is no saved state, because loadComments
     * reads manga.getId() straight away.
     */
    public void setup(Context c, Manga m){
        context = c;
        manga = m;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.comments_fragment, container, false);

        if(context == null) {
            context = getActivity();
        }

        // get active account
        if (FirebaseUtil.getAccount() == null) {
            // With no account, comments are posted under this fixed name and without a photo, so
            // populateViewHolder shows the default icon for them.
            userName = "Anonymous";
            photoUrl = null;
        } else {
            userName = FirebaseUtil.getAccount().getUser_name();
            photoUrl =  FirebaseUtil.getAccount().getPhoto_url();
        }

        // get manga model
        if(savedInstanceState != null){
            // After recreation, the manga is rebuilt from the id stored by onSaveInstanceState,
            // which replaces whatever setup passed in.
            MangaDatabase database = new MangaDatabase(context);
            manga = database.getManga(savedInstanceState.getLong("onSaveMangaId"));
        }

        // comment text
        rootView = view.findViewById(R.id.root_view);
        noCommentText = view.findViewById(R.id.tv_no_comment);
        commentInput = view.findViewById(R.id.edt_comment);
        sendButton = view.findViewById(R.id.btn_send);
        progressBar = view.findViewById(R.id.pr_comment);

        // setup comments recycler view
        recyclerView = view.findViewById(R.id.comments_recycle);
        layoutManager = new LinearLayoutManager(context);
        // Fills the list from the bottom, so the newest comments, which come last from the query,
        // sit next to the input box.
        layoutManager.setStackFromEnd(true);

        // load comments on firebase server
        loadComments();

        return view;
    }

    /**
     * Rebinds to another manga, and this needs the view to exist, because loadComments touches the
     * list, the input box and the send button.
     */
    public void updateManga(Manga manga){
        this.manga = manga;
        loadComments();
    }

    /**
     * Binds the list to the comments stored under the manga id as a child key. This runs on every
     * view creation and on each updateManga call, each time releasing the previous adapter and
     * listener, then building a new adapter and registering new listeners.
     */
    private void loadComments() {
        // Runs first, so that a rebind never leaves the previous adapter or listener attached.
        releaseComments();
        // load comments
        commentsRef = FirebaseUtil.getCommentRef().child(manga.getId() + "");
        // addValueEventListener returns the listener it registered; that returned listener is
        // stored so that releaseComments can remove it.
        noCommentListener = commentsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only the empty node is handled here; when comments exist, populateViewHolder
                // hides the placeholder and the spinner instead.
                if(!dataSnapshot.exists()) {
                    noCommentText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // query
        Query comments = FirebaseUtil.getCommentRef().child(manga.getId() + "").limitToLast(30);

        // create an adapter bound to the comments query
        adapter =
                new FirebaseRecyclerAdapter<Comment, CommentViewHolder>(
                        Comment.class, R.layout.item_comment, CommentViewHolder.class, comments) {

                    @Override
                    protected void populateViewHolder(
                            final CommentViewHolder viewHolder, final Comment comment, final int position) {

                        // Any bound comment means the node is not empty, so the placeholder and
                        // the spinner are hidden.
                        noCommentText.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);

                        // msg for user comment
                        String commentMsg = comment.getText();
                        viewHolder.commentTv.setText(commentMsg);

                        // comment's name
                        String name = comment.getName();
                        viewHolder.messengerTv.setText(name);

                        // user image
                        if(comment.getPhotoUrl() == null){
                            viewHolder.messengerImage.setImageDrawable(ContextCompat.getDrawable(context,
                                    R.drawable.ic_account_circle_black_36dp));
                        }else{
                            imageLoader.displayImage(comment.getPhotoUrl(), viewHolder.messengerImage);
                        }
                    }
                };

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                // Example: 10 items are shown with the last fully visible at position 9, and a
                // comment arrives at 10. The count becomes 11, so positionStart 10 is at least 10
                // and 9 equals 10 minus 1, and the list scrolls. If the user had scrolled up to 5,
                // the list stays put.
                int commentCount = adapter.getItemCount();
                Log.d(tag, "commentCount: " + commentCount);

                int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                Log.d(tag, "lastVisiblePosition: " + lastVisiblePosition);

                Log.d(tag, "positionStart: " + positionStart);

                // If the recycler view is initially being loaded or the
                // user is at the bottom of the list, scroll to the bottom
                // of the list to show the newly added message.
                if (lastVisiblePosition == -1 ||
                        (positionStart >= (commentCount - 1) &&
                                lastVisiblePosition == (positionStart - 1)) ||
                        (positionStart >= (commentCount - 1) &&
                                lastVisiblePosition == positionStart)) {
                    // A last-visible value of -1 means nothing is fully laid out yet, which
                    // happens on the first load, so the list always scrolls in that case.
                    recyclerView.scrollToPosition(positionStart);
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // user comment
        commentInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(300)});
        // Input is capped at 300 characters by the filter set just above, and the send button
        // follows whether the trimmed text is empty.
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Only non-blank text enables sending, so text of spaces only keeps the button
                // disabled.
                if(charSequence.toString().trim().length() > 0) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Starts disabled until the watcher sees non-blank text.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentDialog();
            }
        });
    }

    private void showCommentDialog() {
        // Signed-in state comes from the auth service, not from the account that supplies the name
        // and photo.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            Toast.makeText(context, R.string.not_signin_yet, Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.submit_comment));
            builder.setMessage(context.getResources().getString(R.string.send_message));
            builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    sendComment();
                    commentInput.setText("");
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (dialog != null){
                        dialog.dismiss();
                    }
                }
            });

            // Stored in the field so that both button handlers can dismiss this dialog.
            dialog = builder.create();
            dialog.show();
        }
    }

    private void releaseComments() {
        // Does nothing before the first bind; otherwise it stops the adapter's database listening
        // and removes the emptiness listener.
        if (adapter != null) {
            adapter.cleanup();
            commentsRef.removeEventListener(noCommentListener);
            adapter = null;
        }
    }

    private void sendComment() {
        // The text is sent as typed, untrimmed, with the name and photo taken when the view was
        // created.
        Comment comment = new Comment(manga.getId() + "", commentInput.getText().toString(),
                userName, photoUrl);

        // push creates a child with a generated, time-ordered key, so a new comment sorts last and
        // reaches the list through the adapter.
        FirebaseUtil.getCommentRef().child(manga.getId() + "").push().setValue(comment);
        commentInput.setText("");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreateView to rebuild the manga, so manga has to be set by this point.
        outState.putLong("onSaveMangaId", manga.getId());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Released here so the database listeners stop delivering to this fragment after it is
        // destroyed.
        releaseComments();
        super.onDestroy();
    }
}

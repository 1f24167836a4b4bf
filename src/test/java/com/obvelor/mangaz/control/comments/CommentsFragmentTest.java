/*
 * Checks the comment list and comment box on the chapter screen. Comments are seeded per comic id
 * through the comment reference, and the screen for comic 7 must show only its own. Sending needs
 * text that is not blank and a signed-in user; a signed-in send is confirmed in a dialog and then
 * appears in the list. Opening the same comic a second time checks that a destroyed screen's list
 * stops receiving updates.
 */
package com.obvelor.mangaz.control.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.lanhuong.manga.R;
import com.obvelor.mangaz.TestSupport;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.control.activity.list.ChapActivityTest;
import com.obvelor.mangaz.control.firebase.CommentViewHolder;
import com.obvelor.mangaz.control.firebase.FirebaseUtil;
import com.obvelor.mangaz.model.object.comment.Comment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentsFragmentTest {
    @Rule
    public final TestSupport host = new TestSupport();


    /**
     * Returns null when no view holder is bound at that position, such as a row not yet laid out.
     */
    private static CommentViewHolder row(RecyclerView recycler, int position) {
        return (CommentViewHolder) recycler.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void showsTheComicsCommentsAndPostsOnlyWhenSignedIn() throws Exception {
        // Two comments go under comic 7 and one under comic 8, so the screen for 7 must show
        // exactly two, in the order they were written.
        FirebaseUtil.getCommentRef().child("7").push().setValue(new Comment("7", "Great start", "Ann", null));
        FirebaseUtil.getCommentRef().child("7").push().setValue(new Comment("7", "Love the art", "Ben", null));
        FirebaseUtil.getCommentRef().child("8").push().setValue(new Comment("8", "Other comic", "Cy", null));

        ActivityController<ChapActivity> first = ChapActivityTest.openComic(host.server, "/blogtruyen.com/sky-pirates.html");
        ChapActivity activity = first.get();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.comments_recycle);
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Ann", row(recycler, 0).messengerTv.getText().toString());
        assertEquals("Love the art", row(recycler, 1).commentTv.getText().toString());
        assertNotNull(row(recycler, 0).messengerImage.getDrawable());
        // With comments present, the empty text is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_no_comment).getVisibility());

        EditText input = (EditText) activity.findViewById(R.id.edt_comment);
        TextView send = (TextView) activity.findViewById(R.id.btn_send);
        // Text of only spaces counts as empty, so send stays disabled; any real text enables it.
        input.setText("   ");
        assertFalse(send.isEnabled());
        input.setText("When is the next one?");
        assertTrue(send.isEnabled());

        // Without a sign-in, the click only shows the not_signin_yet toast, and the list keeps its
        // two comments.
        send.performClick();
        assertEquals(activity.getString(R.string.not_signin_yet), ShadowToast.getTextOfLatestToast());
        assertEquals(2, recycler.getAdapter().getItemCount());

        // Back, sign in and open the same comic again: that screen's list shows the sent comment,
        // and the closed screen's list no longer listens.
        activity.onBackPressed();
        // The first controller is paused, stopped and destroyed before the second screen opens, so
        // the later count check sees the closed list.
        first.pause().stop().destroy();
        // Signs in a test user, so the next send passes the sign-in check and carries that user's
        // name.
        FirebaseAuth.getInstance().signIn(new FirebaseUser("u1", "Dee", null, "dee@example.org"));
        ChapActivity again = ChapActivityTest.openComic(host.server, "/blogtruyen.com/sky-pirates.html").get();
        RecyclerView comments = (RecyclerView) again.findViewById(R.id.comments_recycle);
        EditText comment = (EditText) again.findViewById(R.id.edt_comment);
        comment.setText("When is the next one?");
        again.findViewById(R.id.btn_send).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking the dialog's positive button confirms the send. The wait needs a third item and
        // a bound row at position 2, since row() returns null until then.
        TestSupport.waitUntil(() -> comments.getAdapter().getItemCount() == 3 && row(comments, 2) != null);
        assertEquals("When is the next one?", row(comments, 2).commentTv.getText().toString());
        assertEquals("Dee", row(comments, 2).messengerTv.getText().toString());
        // After a confirmed send the input field is emptied.
        assertEquals("", comment.getText().toString());
        assertEquals(0, recycler.getAdapter().getItemCount());
    }

    @Test
    public void comicWithoutCommentsShowsTheNoCommentText() throws Exception {
        ChapActivity activity = ChapActivityTest.openComic(host.server, "/blogtruyen.com/sky-pirates.html").get();

        // With no comments seeded for comic 7, the empty text is VISIBLE and the list has no
        // items.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_comment).getVisibility());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.comments_recycle)).getAdapter().getItemCount());
    }
}

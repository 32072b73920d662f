/*
 * Drives the comment list screen of a newly created post against the test API server. A helper
 * creates the post with one account, comments on it with a second account, then logs back in as
 * the author and opens the list. Each test types into the comment box, taps send and waits on the
 * adapter's list, where the newest comment is at index 0. pick opens a row's menu dialog so a test
 * can reply to or delete a comment.
 */
package com.velvoto.estel.ui.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;

import com.velvoto.estel.R;
import com.velvoto.estel.adapter.CommentAdapter;
import com.velvoto.estel.model.base.CommentItem;
import com.velvoto.estel.ui.FragmentContainerActivity;
import com.velvoto.estel.ui.Screens;
import com.velvoto.estel.view.widget.CommentEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.FormBody;

@RunWith(RobolectricTestRunner.class)
public class CommentListFragmentTest extends Screens.Base {
    /** Taps a row once the rows show the adapter's list, then menu item 0 reply or 2 delete (own comments only). */
    private static void pick(RecyclerView list, int row, int item) throws Exception {
        // Waiting for pending adapter updates first makes the child views match the current list;
        // otherwise getChildAt could return a stale row.
        Screens.waitFor(() -> !list.hasPendingAdapterUpdates());
        // The child index counts visible rows, and these lists are short enough that it matches
        // the adapter position. Because the list is newest first, row 1 after one new comment is
        // the earlier comment.
        list.getChildAt(row).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /** Bob's comment list of a new post of his that Dave commented on, seen by Bob. */
    private static FragmentContainerActivity openWithDavesComment(String text) throws Exception {
        // addPosts returns the new post's uuid, and the ticket passed to it decides who the author
        // is.
        String post = Screens.addPosts(Screens.login("13800000002", "bob12345"), "t02", 1, 1);
        // The comment goes straight to the API with the second account's ticket, so the list
        // already holds one item when the screen opens.
        Screens.call(Screens.login("13800000004", "dave1234"), "v1/post/" + post + "/comment/add", new FormBody.Builder().add("text", text).build());
        // Logging in again makes the author the current user, which is what lets pick offer delete
        // on the author's own comments later.
        Screens.login("13800000002", "bob12345");
        return Screens.open(FragmentContainerActivity.class, host -> CommentListFragment.start(host, post));
    }

    @Test
    public void sendsRepliesToAndDeletesComments() throws Exception {
        FragmentContainerActivity activity = openWithDavesComment("Green tea only.");
        final CommentListFragment fragment = (CommentListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        final CommentAdapter adapter = fragment.getAdapter();
        Screens.waitFor(() -> adapter.list.size() == 1);
        CommentEditText editText = (CommentEditText) activity.findViewById(R.id.comment_edit_text);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);

        editText.setText("Milk tea!");
        activity.findViewById(R.id.comment_send_button).performClick();
        Screens.waitFor(() -> adapter.list.size() == 2);
        // A sent comment is placed at the top, index 0, ahead of the existing one.
        assertEquals("Milk tea!", adapter.list.get(0).getComment().getText());

        // Row 1 holds the other account's comment, and item 0 starts a reply to it. That puts a
        // mention in the box, so the test appends to the text rather than replacing it.
        pick(list, 1, 0);
        editText.append("Agreed");
        activity.findViewById(R.id.comment_send_button).performClick();
        Screens.waitFor(() -> adapter.list.size() == 3);
        // This keeps the locally inserted item. onRefresh reloads from the server, and the wait
        // ends once index 0 is a different object, so the assertions below check what the server
        // stored, including the reply target.
        final CommentItem sent = adapter.list.get(0);
        fragment.onRefresh();
        Screens.waitFor(() -> adapter.list.get(0) != sent);
        assertEquals("Dave", adapter.list.get(0).getReplyUser().getName());
        assertEquals("Agreed", adapter.list.get(0).getComment().getText());

        // Row 0 is the author's own reply and item 2 deletes it. That leaves two comments, with
        // the first one sent back on top.
        pick(list, 0, 2);
        Screens.waitFor(() -> adapter.list.size() == 2);
        assertEquals("Milk tea!", adapter.list.get(0).getComment().getText());
    }

    /** Deleting one character at the end of the mention drops all of it and the reply. */
    @Test
    public void partlyDeletedMentionGoesWithTheReply() throws Exception {
        FragmentContainerActivity activity = openWithDavesComment("Tea?");
        final CommentAdapter adapter = ((CommentListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getAdapter();
        Screens.waitFor(() -> adapter.list.size() == 1);
        CommentEditText editText = (CommentEditText) activity.findViewById(R.id.comment_edit_text);

        pick((RecyclerView) activity.findViewById(R.id.recycler_view), 0, 0);
        // Putting the cursor at the end means the single-character delete below removes the
        // mention's last character.
        editText.setSelection(editText.length());
        // The delete goes through the same input connection a soft keyboard uses, instead of
        // editing the text directly.
        editText.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
        editText.append("Hello");
        activity.findViewById(R.id.comment_send_button).performClick();
        Screens.waitFor(() -> adapter.list.size() == 2);
        assertEquals("Hello", adapter.list.get(0).getComment().getText());
        // A null reply user shows that the reply target was dropped together with the mention.
        assertNull(adapter.list.get(0).getReplyUser());
    }
}

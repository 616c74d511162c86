/*
 * Drives the chat page of the home screen against the Firestore "chat" collection. Tests seed
 * messages with write, which backdates each timestamp by a given number of seconds. They then open
 * the chat as alice through openChat and check three things: row layout, the jump to the newest
 * message, and loading of older pages as the list is scrolled to its top. shownAtBottom reads only
 * bound rows, so checks built on it go through waitFor before rowWith picks the row.
 */
package com.zallazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zallazo.app.chat.ChatAdapter;
import com.zallazo.app.chat.paging.LoadingState;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.home.HomeActivity;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class ChatTest extends AppTestBase {

    /**
     * Waits until the stored username is alice before moving the info pager to page 2, the page
     * that holds the chat list the tests read.
     */
    private HomeActivity openChat() throws Exception {
        loginAs("alice", "alice-secret");
        HomeActivity home = openHome();
        waitFor(() -> "alice".equals(new SecurePreference(context).getUsername()));
        ((ViewPager) home.findViewById(R.id.info_view_pager)).setCurrentItem(2);
        idle();
        return home;
    }

    /**
     * Timestamps are whole seconds before now with zero nanos, and a negative secondsAgo lands in
     * the future, so -1 gives now + 1 s. The add call is not awaited here.
     */
    private static void write(String username, String content, long secondsAgo) {
        Map<String, Object> message = new HashMap<>();
        message.put("content", content);
        message.put("username", username);
        message.put("timestamp", new Timestamp(Timestamp.now().getSeconds() - secondsAgo, 0));
        FirebaseFirestore.getInstance().collection("chat").add(message);
    }

    /**
     * Checks only attached child views, so a row scrolled out of view gives null.
     */
    private static View rowWith(RecyclerView list, String content) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(content)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The newest row is the one at the bottom of the list, whole.
     */
    private static boolean shownAtBottom(RecyclerView list, String content) {
        int last = list.getAdapter().getItemCount() - 1;
        // row is null when position last has no bound view, and that counts as not shown yet.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(last);
        return ((LinearLayoutManager) list.getLayoutManager()).findLastCompletelyVisibleItemPosition() == last
                && row != null && texts(row.itemView).contains(content);
    }

    @Test
    public void ownMessageShowsOnTheRightAndOthersOnTheLeft() throws Exception {
        // Twelve bohdan messages, 600 s to 1260 s old and a minute apart, give history to scroll
        // past: i = 11 gives 600 + 660 = 1260 s.
        for (int i = 0; i < 12; i++) {
            write("bohdan", "Earlier " + i, 600 + i * 60);
        }
        HomeActivity home = openChat();
        RecyclerView list = home.findViewById(R.id.chat_recycler_view);
        EditText input = home.findViewById(R.id.chat_message);
        // A whitespace-only send comes first, before the real message below.
        input.setText("   ");
        home.findViewById(R.id.chat_send).performClick();
        input.setText("Hello from Alice");
        home.findViewById(R.id.chat_send).performClick();
        waitFor(() -> shownAtBottom(list, "Hello from Alice"));
        View own = rowWith(list, "Hello from Alice");
        assertEquals(View.VISIBLE, own.findViewById(R.id.message_by_me).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.message_by_other).getVisibility());
        // Sending clears the input field.
        assertEquals("", input.getText().toString());

        // secondsAgo -1 dates this a second ahead of now, so it sorts after Alice's message and is
        // expected as the bottom row.
        write("bohdan", "Hi Alice, Bohdan here", -1);
        waitFor(() -> shownAtBottom(list, "Hi Alice, Bohdan here"));
        View other = rowWith(list, "Hi Alice, Bohdan here");
        assertEquals(View.VISIBLE, other.findViewById(R.id.message_by_other).getVisibility());
        assertEquals("@bohdan", ((TextView) other.findViewById(R.id.messageContentHead)).getText().toString());
        // The avatar shows the first two letters of the username: "bohdan" gives "bo".
        assertEquals("bo", ((TextView) other.findViewById(R.id.image_message_profile)).getText().toString());
    }

    @Test
    public void scrollingUpLoadsOlderPages() throws Exception {
        for (int i = 0; i < 25; i++) {
            // Message i is 3600 + 60·i s old, so "Old message 0" is newest and "Old message 24"
            // oldest. Senders alternate by parity of i.
            write(i % 2 == 0 ? "bohdan" : "market-maker", "Old message " + i, 3600 + i * 60);
        }
        HomeActivity first = openChat();
        waitFor(() -> ((RecyclerView) first.findViewById(R.id.chat_recycler_view)).getAdapter().getItemCount() == 10);
        // The app starts again with only the first page cached.
        first.finish();
        destroyFinished();
        HomeActivity home = openChat();
        RecyclerView list = home.findViewById(R.id.chat_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        // Stepping from position 9 to 0, with an idle at each step, walks the view to the top,
        // where older pages are asked for.
        for (int position = 9; position >= 0; position--) {
            list.scrollToPosition(position);
            idle();
        }
        waitFor(() -> list.getAdapter().getItemCount() >= 20);
        String oldest = ((ChatAdapter) list.getAdapter()).getData().get(0).getContent();
        // With pages of 10, newest first, the second page adds messages 10 to 19, so the oldest
        // loaded index is at least 10.
        assertTrue(oldest, Integer.parseInt(oldest.substring("Old message ".length())) >= 10);
        ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        // The third page holds only messages 20 to 24. Scrolling to the top repeats until the
        // loading state is FINISHED, after which index 0 is message 24.
        waitFor(() -> {
            for (int position = 9; position >= 0; position--) {
                list.scrollToPosition(position);
                idle();
            }
            return adapter.getLoadingState().getValue() == LoadingState.FINISHED;
        });
        assertEquals("Old message 24", adapter.getData().get(0).getContent());
    }
}

/*
 * Builds the chat screen from a ChatAdapter-backed list and a send button. The adapter gets the
 * secure preference and the fragment's root view before it is attached. The list stacks from the
 * bottom so the newest rows sit above the input. Sending writes a new document straight to the
 * Firestore "chat" collection without touching the adapter, and the adapter's NEW_ITEM state
 * decides when to scroll.
 */
package com.zallazo.app.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zallazo.app.R;
import com.zallazo.app.chat.paging.LoadingState;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.home.support.HomeBaseFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * The chat room on the Info tab: the messages of the "chat" collection and a field to write one.
 */
public class ChatFragment extends HomeBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        final SecurePreference securePreference = new SecurePreference(getCont().getApplicationContext());
        final ChatAdapter adapter = new ChatAdapter(this);
        // These fields are set directly on the adapter before setAdapter, so they are in place
        // when the first rows bind.
        adapter.preference = securePreference;
        adapter.parentView = view;
        final RecyclerView recyclerView = view.findViewById(R.id.chat_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps a short list against the bottom, next to the input, rather
        // than at the top.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // A message sent or received while the room is open is brought into view; older pages
        // keep the position the user scrolled to.
        adapter.getLoadingState().observe(getViewLifecycleOwner(), new Observer<LoadingState>() {
            @Override
            public void onChanged(LoadingState state) {
                if (state == LoadingState.NEW_ITEM) {
                    // The last index is the newest row, given the bottom-stacked order.
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        });

        final EditText input = view.findViewById(R.id.chat_message);
        view.findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are removed, so input that is only whitespace sends
                // nothing.
                String content = input.getText().toString().trim();
                if (content.isEmpty()) {
                    return;
                }
                Map<String, Object> message = new HashMap<>();
                message.put("content", content);
                // The time comes from the device clock, not the server, and it is the field the
                // room is ordered and filtered on.
                message.put("timestamp", Timestamp.now());
                message.put("username", securePreference.getUsername());
                // Firestore assigns the document id.
                FirebaseFirestore.getInstance().collection("chat").add(message);
                // The field is cleared right away, without waiting for the write to finish.
                input.setText("");
            }
        });
        return view;
    }
}

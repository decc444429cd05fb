/*
 * Shows and sends messages between the signed-in user and the user named by the "userid" extra. On
 * create it wires up the list and starts a live listener on that user's profile for the name and
 * photo. It also starts a second listener on all of Chats, which rebuilds the shared message list
 * whenever anything under Chats changes. Sending writes one message under a fresh push key, then
 * writes both users' Chatlist entries in one multi-path update. Each step calls getUid on the
 * current Firebase user directly, so a signed-in user is required before this screen opens.
 */
package com.ixnefen.mobicare.fchat;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.fchat.Adapter.MessageAdapter;
import com.ixnefen.mobicare.fchat.Model.Chat;
import com.ixnefen.mobicare.fchat.Model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * One-to-one chat with the user whose Users key comes in the "userid" extra. Messages live in
 * Chats; each message also puts both users in each other's Chatlist, which the chat screen lists.
 */
public class MessageActivity extends AppCompatActivity {

    CircleImageView profile_image;
    TextView username;
    EditText text_send;
    RecyclerView recyclerView;
    FirebaseUser fuser;
    String userid;
    /**
     * Shared with messageAdapter by reference, and readMessages clears and refills it in place.
     * Assigning a new list here would leave the adapter showing the old one.
     */
    List<Chat> mchat = new ArrayList<>();
    MessageAdapter messageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        profile_image = findViewById(R.id.profile_image);
        username = findViewById(R.id.username);
        text_send = findViewById(R.id.text_send);
        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages, which come last, at the bottom when the
        // list is shorter than the screen.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        userid = getIntent().getStringExtra("userid");
        fuser = FirebaseAuth.getInstance().getCurrentUser();
        messageAdapter = new MessageAdapter(this, mchat, fuser.getUid());
        recyclerView.setAdapter(messageAdapter);

        findViewById(R.id.btn_send).setOnClickListener(v -> {
            // Whitespace-only input is not sent, but the box is cleared either way; for example, "
            // " sends nothing and still empties the field.
            String msg = text_send.getText().toString().trim();
            if (!msg.isEmpty()) {
                sendMessage(fuser.getUid(), userid, msg);
            }
            text_send.setText("");
        });

        // The listener stays attached, so later changes to the name or photo redraw the header. A
        // missing profile (a null value) leaves the header as laid out.
        FirebaseDatabase.getInstance().getReference("Users").child(userid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                if (user == null) {
                    return;
                }
                username.setText(user.getUsername());
                // A null URL or the literal "default" means there is no uploaded picture, so the
                // bundled image is shown instead of a Glide load.
                if (user.getImageURL() == null || user.getImageURL().equals("default")) {
                    profile_image.setImageResource(R.drawable.profile_img);
                } else {
                    Glide.with(getApplicationContext()).load(user.getImageURL()).into(profile_image);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        readMessages(fuser.getUid(), userid);
    }

    private void sendMessage(String sender, String receiver, String message) {
        // The timestamp is taken once and reused for the message and both Chatlist entries, so all
        // three carry the same time. It comes from the sender's device clock, and readMessages
        // orders by this value.
        long now = System.currentTimeMillis();
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();

        HashMap<String, Object> chat = new HashMap<>();
        chat.put("sender", sender);
        chat.put("receiver", receiver);
        chat.put("message", message);
        chat.put("timestamp", now);
        // push() generates a new unique key for each message, so two identical texts still become
        // two separate records.
        reference.child("Chats").push().setValue(chat);

        // Each user's entry is keyed by the other user's key, so repeated messages overwrite one
        // entry per pair and only refresh its timestamp. For example, sender a to receiver b
        // writes Chatlist/a/b = {id: b} and Chatlist/b/a = {id: a}.
        HashMap<String, Object> lists = new HashMap<>();
        lists.put("Chatlist/" + sender + "/" + receiver, chatlistEntry(receiver, now));
        lists.put("Chatlist/" + receiver + "/" + sender, chatlistEntry(sender, now));
        // Both paths go in one updateChildren call, so the two entries are written as a single
        // update, separate from the message write above.
        reference.updateChildren(lists);
    }

    /**
     * Builds one Chatlist value from the partner's key and the message time, matching the fields
     * of the Chatlist model.
     */
    private static HashMap<String, Object> chatlistEntry(String id, long timestamp) {
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("id", id);
        entry.put("timestamp", timestamp);
        return entry;
    }

    private void readMessages(final String myid, final String userid) {
        // Orders the whole Chats node by timestamp and keeps only the messages between the two
        // users, in either direction. The listener stays attached and reruns on any change under
        // Chats, including changes to other users' messages.
        FirebaseDatabase.getInstance().getReference("Chats").orderByChild("timestamp").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each snapshot holds the full node, so appending without clearing first would
                // duplicate every message.
                mchat.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    Chat chat = snapshot.getValue(Chat.class);
                    // && binds tighter than ||, so this reads as: received from userid, or sent to
                    // userid.
                    if (chat != null && (myid.equals(chat.getReceiver()) && userid.equals(chat.getSender())
                            || myid.equals(chat.getSender()) && userid.equals(chat.getReceiver()))) {
                        mchat.add(chat);
                    }
                }
                messageAdapter.notifyDataSetChanged();
                // Jumps to the last, newest message after each rebuild.
                recyclerView.scrollToPosition(mchat.size() - 1);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
}

/*
 * Binds each Chat in a list to one item_message row, and picks the bubble background and alignment
 * by comparing the message's sender with the user key given at construction. The adapter keeps the
 * caller's list, not a copy. The owner fills or clears that list and then calls a notify method to
 * redraw.
 */
package com.ixnefen.mobicare.fchat.Adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.fchat.Model.Chat;

import java.util.List;

/** Chat messages in time order: one's own on the right, the other user's on the left. */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    private final Context mContext;
    private final List<Chat> mChat;
    /**
     * Key of the signed-in user; a message counts as mine only when its sender equals this key
     * exactly.
     */
    private final String myid;

    public MessageAdapter(Context mContext, List<Chat> mChat, String myid) {
        this.mContext = mContext;
        this.mChat = mChat;
        this.myid = myid;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Chat chat = mChat.get(position);
        // A null sender counts as the other user's, so such a message shows on the left with the
        // other user's background.
        boolean mine = chat.getSender() != null && chat.getSender().equals(myid);
        holder.show_message.setText(chat.getMessage());
        // The row's root must be a LinearLayout, because the next line casts itemView to one. Its
        // gravity then pushes the bubble to the end edge for one's own messages and to the start
        // edge for the other user's.
        holder.show_message.setBackgroundResource(mine ? R.drawable.bg_message_mine : R.drawable.bg_message_theirs);
        ((LinearLayout) holder.itemView).setGravity(mine ? Gravity.END : Gravity.START);
    }

    @Override
    public int getItemCount() {
        return mChat.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView show_message;

        public ViewHolder(View itemView) {
            super(itemView);
            show_message = itemView.findViewById(R.id.show_message);
        }
    }
}

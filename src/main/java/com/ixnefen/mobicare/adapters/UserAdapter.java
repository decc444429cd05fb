/*
 * Binds a list of chat users to rows showing name and picture, plus an online or offline dot when
 * built for the chat list. A tap first passes the username to the optional OnItemClick listener,
 * then opens MessageActivity with the user's id under "userid". The list is kept by reference, so
 * a caller that changes it must notify the adapter.
 */
package com.ixnefen.mobicare.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.fchat.MessageActivity;
import com.ixnefen.mobicare.fchat.Model.User;

import java.util.List;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Lists chat partners with name, picture and (in the chat list) an online dot. A tap opens the
 * chat with that user.
 */
public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {

    private final Context mContext;
    private final OnItemClick onItemClick;
    private final List<User> mUsers;
    /**
     * True for the chat list, which shows the status dot; false hides the dot.
     */
    private final boolean isChat;

    public UserAdapter(Context mContext, OnItemClick onItemClick, List<User> mUsers, boolean isChat) {
        this.mContext = mContext;
        this.onItemClick = onItemClick;
        this.mUsers = mUsers;
        this.isChat = isChat;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.user_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final User user = mUsers.get(position);
        holder.username.setText(user.getUsername());
        // A missing URL or the string "default" means the bundled placeholder image; anything else
        // is loaded by Glide.
        if (user.getImageURL() == null || user.getImageURL().equals("default")) {
            holder.profile_image.setImageResource(R.drawable.profile_img);
        } else {
            Glide.with(mContext).load(user.getImageURL()).into(holder.profile_image);
        }
        if (isChat) {
            holder.img_status.setVisibility(View.VISIBLE);
            // Only a status of exactly "online" shows the online dot; null or any other value
            // shows offline.
            holder.img_status.setBackgroundResource("online".equals(user.getStatus()) ? R.drawable.status_online : R.drawable.status_offline);
        } else {
            holder.img_status.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(v -> {
            // The listener may be null; the chat still opens.
            if (onItemClick != null) {
                onItemClick.onItemCLick(user.getUsername(), v);
            }
            mContext.startActivity(new Intent(mContext, MessageActivity.class).putExtra("userid", user.getId()));
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of throwing.
        return mUsers != null ? mUsers.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView username;
        public CircleImageView profile_image;
        public View img_status;

        public ViewHolder(View itemView) {
            super(itemView);
            username = itemView.findViewById(R.id.username);
            profile_image = itemView.findViewById(R.id.profile_image);
            img_status = itemView.findViewById(R.id.img_status);
        }
    }
}

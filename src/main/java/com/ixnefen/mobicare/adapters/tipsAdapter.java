/*
 * Binds message items to rows of text, time and an unread marker. A tap shows the full text in a
 * dialog titled by the item type. For an unread item, the tap also writes read=true to the user's
 * Firestore list and flips the local flag, so the row redraws as read. The caller supplies the
 * items and Firestore; a null Firestore shows items without marking them.
 */
package com.ixnefen.mobicare.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.utils.tipsitem;

import java.util.ArrayList;

/**
 * Health tips (item5 "1"), reminders ("2") and notification messages ("3"). Opening an unread
 * reminder or message marks it read in Firestore.
 */
public class tipsAdapter extends RecyclerView.Adapter<tipsAdapter.itemViewHolder> {

    ArrayList<tipsitem> items;
    Activity activity;
    FirebaseFirestore firestore;

    public tipsAdapter(ArrayList<tipsitem> items, Activity activity, FirebaseFirestore firestore) {
        this.items = items;
        this.activity = activity;
        this.firestore = firestore;
    }

    @Override
    public itemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tips, parent, false);
        return new itemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final itemViewHolder holder, int position) {
        final tipsitem item = items.get(position);
        // Health tips are never unread. Other types are unread unless item4 is exactly "true", so
        // a reminder with a null item4 shows bold with the marker.
        boolean unread = !item.getItem5().equals("1") && !"true".equals(item.getItem4());
        holder.text.setText(item.getItem2());
        holder.text.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        holder.time.setText(item.getItem3());
        holder.unread.setVisibility(unread ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            // item5 picks the title by position: "1" gives tips_titles[0] and "3" gives
            // tips_titles[2]; a non-numeric item5 throws.
            String[] titles = activity.getResources().getStringArray(R.array.tips_titles);
            new AlertDialog.Builder(activity)
                    .setTitle(titles[Integer.parseInt(item.getItem5()) - 1])
                    .setMessage(item.getItem2())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            if (unread && firestore != null) {
                // Type "2" writes to messages/<uid>/reminders and any other unread type writes to
                // notificationmessages, using item1 as the document id.
                String list = item.getItem5().equals("2") ? "/reminders" : "/notificationmessages";
                firestore.collection("messages/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + list)
                        .document(item.getItem1()).update("read", true);
                // The local flag changes at once, without waiting for the write, so the rebind
                // below shows the item as read.
                item.setItem4("true");
                notifyItemChanged(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public class itemViewHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public TextView time;
        public TextView unread;

        public itemViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.item1);
            time = itemView.findViewById(R.id.item2);
            unread = itemView.findViewById(R.id.item3);
        }
    }
}

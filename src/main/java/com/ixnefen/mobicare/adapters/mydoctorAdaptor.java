/*
 * Lists a patient's doctors in a RecyclerView, one row per pojocontitem_main, showing the name, a
 * star rating and how many facilities the doctor works in, counted from a comma-separated field.
 * Each row has its own actions: the audio and video buttons pass the item and a code to a shared
 * call listener, a chat button opens MessageActivity, and a facilities button opens a dialog. That
 * dialog's nested list is built by splitting three comma-separated fields in step with each other.
 * A hidden panel, lay2, is shown by item4 and hidden again by a tap on the row body.
 */
package com.ixnefen.mobicare.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.fchat.MessageActivity;
import com.ixnefen.mobicare.utils.pojocontitem_main;

import java.util.ArrayList;
import java.util.Arrays;

public class mydoctorAdaptor extends RecyclerView.Adapter<mydoctorAdaptor.itemViewHolder> {

    public interface getFaciltyDoctorsListner {
        void onViewDetails(pojocontitem_main pojocontitem_main);
    }
    public interface CallListner {
        void onViewCallOptions(pojocontitem_main pojocontitem_main, String call);
    }

    static getFaciltyDoctorsListner listener;
    /**
     * Static and typed as historyAdaptor's listener, so every instance shares it; each constructor
     * call replaces it, and the listener given to the most recently built adapter receives call
     * clicks from every row.
     */
    static historyAdaptor.CallListner calllistener;

    Activity activity;
    /**
     * Held by reference, not copied; the owner must call a notify method after changing it so rows
     * stay in sync.
     */
    public ArrayList<pojocontitem_main> paymentOptions;

    public mydoctorAdaptor(Activity activity, ArrayList<pojocontitem_main> lessons, com.ixnefen.mobicare.adapters.historyAdaptor.CallListner callListner) {
        this.activity = activity;
        this.paymentOptions = lessons;
        this.listener = listener;
        this.calllistener=callListner;
    }

    @Override
    public itemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_mydoctor, parent, false);
        itemViewHolder viewHolder = new itemViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final itemViewHolder holder, int position) {
        final pojocontitem_main item = paymentOptions.get(position);
        holder.name.setText(item.getItem1());
        // The first comma-separated entry is skipped and each later one counts as one facility,
        // e.g. "x,a,b" splits into three parts and gives a count of 2.
        ArrayList<String> as=new ArrayList<String>(Arrays.asList(item.getItem2().split(",")));
        int count=0;
        ArrayList<pojocontitem_main> facilites=new ArrayList<>();
        for(int ii=1;ii<as.size();ii++){
            facilites.add(new pojocontitem_main(as.get(ii),"","","",""));
            count++;
        }
        // count is joined straight into the markup, so Html.fromHtml shows the number in bold
        // black inside the sentence.
        holder.count.setText(Html.fromHtml(String.format("Works in <b><font color='black'>" + count + "</font></b> facilities")));
        // item3 must parse as a float or binding throws NumberFormatException.
        holder.item7.setRating(Float.parseFloat(item.getItem3()));
    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows instead of throwing.
        return paymentOptions != null ? paymentOptions.size() : 0;
    }


    /**
     * Arguments come from the item6 click: item7 is the row's name (getItem1) used in the heading,
     * item1 is the comma list of facility entries (getItem2), item5 and fees are parallel comma
     * lists (getItem6, getItem12), and item3 and usrid are copied into every row.
     */
    private void getFacility(View vv, String item7, String item1, String item3, String item5, String usrid, String fees) {
        ViewGroup viewGroup = (ViewGroup) vv.findViewById(android.R.id.content);
        // attachToRoot is false, so viewGroup only supplies layout parameters; builder.setView
        // attaches the view to the dialog.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_facilities, viewGroup, false);
        TextView heading=dialogView.findViewById(R.id.title);
        RecyclerView recyclerView=dialogView.findViewById(R.id.items);
        heading.setText(""+item7+" Works in");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        // A transparent window background inset by 20 pixels on each side lets the layout's own
        // background show, with a margin around it.
        alertDialog.getWindow().setBackgroundDrawable(new InsetDrawable(new ColorDrawable(Color.TRANSPARENT),20));
        alertDialog.show();
        ArrayList<String> as=new ArrayList<String>(Arrays.asList(item1.split(",")));
        ArrayList<String> what=new ArrayList<String>(Arrays.asList(item5.split(",")));
        ArrayList<String> fee=new ArrayList<String>(Arrays.asList(fees.split(",")));

        ArrayList<pojocontitem_main> facilites=new ArrayList<>();
        // Index 0 is skipped in all three lists, and the same index ii is read from each, so item5
        // and fees need at least as many entries as item1 or get() throws; e.g. item1 "h,a,b",
        // item5 "h,p,q" and fees "h,5,9" give rows (a,p,5) and (b,q,9).
        for(int ii=1;ii<as.size();ii++){
            facilites.add(new pojocontitem_main(as.get(ii),item3,what.get(ii),usrid,fee.get(ii)));
        }
        mydoctorsfaciltiesAdaptor adaptor2now = new mydoctorsfaciltiesAdaptor(activity, facilites);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // setHasFixedSize tells RecyclerView that adapter changes won't resize it, and nested
        // scrolling is switched off for the list inside the dialog.
        recyclerView.setHasFixedSize(true);
        recyclerView.smoothScrollToPosition(0);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adaptor2now);
        adaptor2now.notifyDataSetChanged();
    }

    public class itemViewHolder extends RecyclerView.ViewHolder {
        public TextView name,count;
        public LinearLayout item4,lay2,item5,item6,videocall,audiocall;
        public RatingBar item7;

        public itemViewHolder(View itemView) {
            super(itemView);
            name=(TextView)itemView.findViewById(R.id.item1);
            count=(TextView)itemView.findViewById(R.id.item2);
            item5=(LinearLayout)itemView.findViewById(R.id.item5);
            item6=(LinearLayout)itemView.findViewById(R.id.item6);
            lay2=(LinearLayout)itemView.findViewById(R.id.lay2);
            videocall=(LinearLayout)itemView.findViewById(R.id.videocall);
            audiocall=(LinearLayout)itemView.findViewById(R.id.audiocall);
            item4=(LinearLayout)itemView.findViewById(R.id.item4);
            item7=(RatingBar) itemView.findViewById(R.id.item7);
            // A tap on the row body hides the lay2 panel that item4 reveals.
            itemView.setOnClickListener(v -> {
                 lay2.setVisibility(View.GONE);
            });
            audiocall.setOnClickListener(v -> {
                // NO_POSITION means the holder is detached or its position is being recalculated,
                // so the click is ignored instead of indexing the list.
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    pojocontitem_main pojocontitem_main = paymentOptions.get(pos);
                    // Code "1" marks an audio call; the video button sends "2" to the same
                    // listener method.
                    calllistener.onViewCallOptions(pojocontitem_main,"1");
                }
            });
            videocall.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    pojocontitem_main pojocontitem_main = paymentOptions.get(pos);
                    calllistener.onViewCallOptions(pojocontitem_main,"2");
                }
            });
            item4.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    lay2.setVisibility(View.VISIBLE);
                }
            });
            item5.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    pojocontitem_main pojocontitem_main = paymentOptions.get(pos);
                    Intent obj = new Intent(activity, MessageActivity.class);
                    // The chat screen is keyed by the item's getItem7 value, sent under the
                    // "userid" extra.
                    obj.putExtra("userid", pojocontitem_main.getItem7());
                    activity.startActivity(obj);
                }
            });

            item6.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    pojocontitem_main pojocontitem_main = paymentOptions.get(pos);
                    // getItem1 is passed twice, once as the heading name and once as the usrid
                    // copied into each facility row.
                    getFacility(v,pojocontitem_main.getItem1(),pojocontitem_main.getItem2(),pojocontitem_main.getItem4(),pojocontitem_main.getItem6(),pojocontitem_main.getItem1(),pojocontitem_main.getItem12());
                }
            });
        }
    }
}

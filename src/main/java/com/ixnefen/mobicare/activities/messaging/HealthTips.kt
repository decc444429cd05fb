/*
 * Lists the documents of the Firestore tips collection, newest first, in a RecyclerView. onCreate
 * sets the layout and the Firestore instance before it calls loadTipsList, and that order matters
 * because loadTipsList dereferences mFirestore with !!. The query runs asynchronously. On success
 * every document becomes a tipsitem and the full list goes into a new tipsAdapter attached to
 * R.id.recyclerview; on failure the error is only printed and no adapter is set.
 */
package com.ixnefen.mobicare.activities.messaging

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.adapters.tipsAdapter
import com.ixnefen.mobicare.utils.tipsitem

class HealthTips : AppCompatActivity() {


    private var mAdapter: tipsAdapter? = null
    private var mFirestore: FirebaseFirestore? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health_tips)


        mFirestore = FirebaseFirestore.getInstance()



        loadTipsList()
    }









    private fun loadTipsList() {
        // When Firestore orders by a field it leaves out documents that lack that field, so tips
        // without a timestamp never show.
        mFirestore!!.collection("tips").orderBy("timestamp", Query.Direction.DESCENDING)
            .get()
            .addOnCompleteListener(OnCompleteListener<QuerySnapshot?> { task ->
                if (task.isSuccessful) {
                    val tips_list = ArrayList<tipsitem>()
                    for (document in task.result!!) {
                        val tip = document.toObject(tipsitem::class.java)
                        tip.setItem1(document.id)
                        // Concatenating onto an empty string turns a missing field into the text
                        // "null" instead of a Kotlin null.
                        tip.setItem2("" + document.get("tip"))
                        tip.setItem3("" + document.get("timestamp"))
                        // Item5 is "1" here, while the sibling screens use "2" for reminders and
                        // "3" for notification messages with the same adapter.
                        tip.setItem5("1")

                        tips_list.add(tip)
                    }
                    mAdapter = tipsAdapter(
                        tips_list,
                        this@HealthTips,
                        mFirestore
                    )
                    val mLayoutManager: RecyclerView.LayoutManager =
                        LinearLayoutManager(this@HealthTips)
                    findViewById<RecyclerView>(R.id.recyclerview).setLayoutManager(mLayoutManager)
                    findViewById<RecyclerView>(R.id.recyclerview).setItemAnimator(DefaultItemAnimator())
                    findViewById<RecyclerView>(R.id.recyclerview).setAdapter(mAdapter)
                } else {
                    println("Error getting documents: " + task.exception)
                }
            })
    }




}

/*
 * Lists the signed-in user's reminders, newest first, in a RecyclerView inflated from
 * activity_messaging_home. onCreate sets the Firestore instance and the current user before
 * loadReminders runs, because that method dereferences both with !! and throws if no user is
 * signed in. A successful query maps each document to a tipsitem holding its id, reminder text,
 * timestamp and read flag as strings, and shows the list through a new tipsAdapter. A failed query
 * only prints the error.
 */
package com.ixnefen.mobicare.activities.messaging

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.adapters.tipsAdapter
import com.ixnefen.mobicare.utils.tipsitem

class Reminders : AppCompatActivity() {

    var firebaseUser: FirebaseUser? = null
    private var mAdapter: tipsAdapter? = null
    private var mFirestore: FirebaseFirestore? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messaging_home)
        mFirestore = FirebaseFirestore.getInstance()
        firebaseUser= FirebaseAuth.getInstance().currentUser
        loadReminders()
    }


    private fun loadReminders() {
        // Reads the reminders subcollection under the user's uid, so uid abc gives
        // messages/abc/reminders. Documents lacking a timestamp are not returned by this ordering.
        mFirestore!!.collection("messages/"+firebaseUser!!.uid+"/reminders").orderBy("timestamp", Query.Direction.DESCENDING)
            .get()
            .addOnCompleteListener(OnCompleteListener<QuerySnapshot?> { task ->
                if (task.isSuccessful) {
                    val reminders = ArrayList<tipsitem>()
                    for (document in task.result!!) {
                        val reminder = document.toObject(tipsitem::class.java)
                        reminder.setItem1(document.id)
                        // A reminder without a remindertext field shows the text "null", since the
                        // value is concatenated onto an empty string.
                        reminder.setItem2("" + document.get("remindertext"))
                        reminder.setItem3("" + document.get("timestamp"))
                        reminder.setItem4("" + document.get("read"))
                        // Item5 is "2" here, against "1" in HealthTips and "3" in
                        // NotificationMessages, which share the same adapter.
                        reminder.setItem5("2")

                        reminders.add(reminder)
                    }
                    mAdapter = tipsAdapter(
                        reminders,
                        this@Reminders,
                        mFirestore
                    )
                    val mLayoutManager: RecyclerView.LayoutManager =
                        LinearLayoutManager(this@Reminders)
                    findViewById<RecyclerView>(R.id.recyclerview).setLayoutManager(mLayoutManager)
                    findViewById<RecyclerView>(R.id.recyclerview).setItemAnimator(DefaultItemAnimator())
                    findViewById<RecyclerView>(R.id.recyclerview).setAdapter(mAdapter)
                } else {
                    println("Error getting documents: " + task.exception)
                }
            })
    }



}

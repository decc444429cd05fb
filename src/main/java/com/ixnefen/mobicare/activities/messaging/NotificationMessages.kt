/*
 * Lists the signed-in user's notification messages, newest first, in a RecyclerView. onCreate sets
 * the layout, the Firestore instance and the current user before it calls
 * loadNotificationMessages, which dereferences both with !!, so calling it earlier would throw. On
 * a successful query each document becomes a tipsitem carrying its id, text, timestamp and read
 * flag as strings, and the list is shown through a new tipsAdapter. On failure the error is only
 * printed.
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

class NotificationMessages : AppCompatActivity() {

    var firebaseUser: FirebaseUser? = null

    private var mAdapter: tipsAdapter? = null
    private var mFirestore: FirebaseFirestore? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_messages)
        mFirestore = FirebaseFirestore.getInstance()
        // currentUser is null when nobody is signed in, and the later firebaseUser!! then throws a
        // NullPointerException.
        firebaseUser= FirebaseAuth.getInstance().currentUser
        loadNotificationMessages()
    }


    private fun loadNotificationMessages() {
        // The path is built from the user's uid, so uid abc gives
        // messages/abc/notificationmessages. Documents without a timestamp field are left out by
        // the ordering.
        mFirestore!!.collection("messages/"+firebaseUser!!.uid+"/notificationmessages").orderBy("timestamp", Query.Direction.DESCENDING)
            .get()
            .addOnCompleteListener(OnCompleteListener<QuerySnapshot?> { task ->
                if (task.isSuccessful) {
                    val messages = ArrayList<tipsitem>()
                    for (document in task.result!!) {
                        val message = document.toObject(tipsitem::class.java)
                        message.setItem1(document.id)
                        message.setItem2("" + document.get("messagetext"))
                        message.setItem3("" + document.get("timestamp"))
                        // The read field is kept as text, so a boolean true becomes "true" and a
                        // missing field becomes "null".
                        message.setItem4("" + document.get("read"))
                        message.setItem5("3")

                        messages.add(message)
                    }
                    mAdapter = tipsAdapter(
                        messages,
                        this@NotificationMessages,
                        mFirestore
                    )
                    val mLayoutManager: RecyclerView.LayoutManager =
                        LinearLayoutManager(this@NotificationMessages)
                    findViewById<RecyclerView>(R.id.recyclerview).setLayoutManager(mLayoutManager)
                    findViewById<RecyclerView>(R.id.recyclerview).setItemAnimator(DefaultItemAnimator())
                    findViewById<RecyclerView>(R.id.recyclerview).setAdapter(mAdapter)
                } else {
                    println("Error getting documents: " + task.exception)
                }
            })
    }




}

/*
 * Shows the signed-in user's name and picture and a list of the users they have chats with, newest
 * chat first, all kept live from Firebase Realtime Database. onCreate attaches one listener to the
 * user's own Users record and another to a query over their Chatlist node. Each chat list change
 * refills chatlistEntries and calls chatList, which listens on the whole Users node, matches users
 * to entries by id and installs a new adapter. The shared `reference` field is pointed at three
 * different paths in turn, so each use reads it right after it is set. onDestroy detaches the
 * listeners that onCreate and chatList attached.
 */
package com.ixnefen.mobicare.activities.messaging

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.adapters.OnItemClick
import com.ixnefen.mobicare.adapters.UserAdapter
import com.ixnefen.mobicare.fchat.Model.Chatlist
import com.ixnefen.mobicare.fchat.Model.User
import com.ixnefen.mobicare.fchat.Notifications.Token
import kotlinx.android.synthetic.main.activity_chat.*

class chat : AppCompatActivity() {

    var firebaseUser: FirebaseUser? = null
    var reference: DatabaseReference? = null
    private var userAdapter: UserAdapter? = null
    private var mUsers: MutableList<User>? = null
    private var chatlistEntries: MutableList<Chatlist>? = null
    var dialog: ProgressDialog? = null
    // Kept so that chatList replaces its listener and onDestroy removes all three.
    private var profileListener: ValueEventListener? = null
    private var chatlistQuery: Query? = null
    private var chatlistListener: ValueEventListener? = null
    private var usersListener: ValueEventListener? = null


    companion object {
        /**
         * Shared by every instance of this activity and handed to each UserAdapter built in
         * chatList.
         */
        var onItemClick: OnItemClick? = null
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        // Reset on each create, so adapters get whatever value this holds at the moment chatList
        // builds them.
        onItemClick=null


        firebaseUser = FirebaseAuth.getInstance().currentUser
        // Needs a signed-in user; with none, the `!!` throws before any listener is attached.
        reference = FirebaseDatabase.getInstance().getReference("Users").child(firebaseUser!!.uid)

        // Stays attached until onDestroy, so every later change to this user's record redraws the
        // name and picture.
        profileListener = reference!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val user = dataSnapshot.getValue<User>(User::class.java)

                // Needs the user's record to exist, since a missing record makes `user` null and
                // the `!!` throws.
                username.text = user!!.getUsername()

                // The stored value "default" selects the bundled placeholder, and any other value
                // is loaded as an image address through Glide.
                if (user.getImageURL() == "default") {
                    profile_image.setImageResource(R.drawable.profile_img)
                } else {
                    Glide.with(applicationContext).load(user.getImageURL()).into(profile_image)

                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })

        recycler_view.setHasFixedSize(true)
        recycler_view.setLayoutManager(LinearLayoutManager(this))

        // Add dividers to list
        val dividerItemDecoration = DividerItemDecoration(
            recycler_view.context,
            DividerItemDecoration.VERTICAL
        )

        recycler_view.addItemDecoration(dividerItemDecoration)

        chatlistEntries = ArrayList()

        reference = FirebaseDatabase.getInstance().getReference("Chatlist").child(firebaseUser!!.uid)

        // Sorts by the timestamp child and keeps only the last 100, which are the newest, in
        // ascending order; with 150 entries the oldest 50 are never shown.
        chatlistQuery = reference!!.orderByChild("timestamp").limitToLast(100)
        chatlistListener = chatlistQuery!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                chatlistEntries!!.clear()
                for (snapshot in dataSnapshot.children) {
                    val chatlist = snapshot.getValue<Chatlist>(Chatlist::class.java)
                    // Any child that does not map to a Chatlist throws here.
                    chatlistEntries!!.add(chatlist!!)
                }
                // Shows the empty-state layout only when the query returned no entries.
                if (chatlistEntries!!.size == 0) {
                    es_layout.visibility = View.VISIBLE
                } else {
                    es_layout.visibility = View.GONE
                }
                // Runs on every chat list change; each run replaces the listener on Users and
                // builds a new adapter.
                chatList()
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })

        // Skipped while no instance ID token is available yet.
        FirebaseInstanceId.getInstance().token?.let { updateToken(it) }
    }

    override fun onDestroy() {
        // Builds the Users/uid reference again because `reference` has since been pointed at
        // Chatlist and then at Users.
        FirebaseDatabase.getInstance().getReference("Users").child(firebaseUser!!.uid).removeEventListener(profileListener!!)
        chatlistQuery!!.removeEventListener(chatlistListener!!)
        // usersListener is still null if the chat list never delivered data, and in that case
        // there is nothing to remove.
        usersListener?.let { FirebaseDatabase.getInstance().getReference("Users").removeEventListener(it) }
        super.onDestroy()
    }

    private fun updateToken(token: String) {
        val reference = FirebaseDatabase.getInstance().getReference("Tokens")
        // One Token per user under Tokens, and each call overwrites the previous one.
        reference.child(firebaseUser!!.uid).setValue(Token(token))
    }

    private fun chatList() {
        // A new list on each call, so an adapter built earlier keeps the list it was given.
        mUsers = ArrayList()

        reference = FirebaseDatabase.getInstance().getReference("Users")
        usersListener?.let { reference!!.removeEventListener(it) }
        usersListener = reference!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                mUsers!!.clear()
                // Newest chat first: the chat list comes oldest first.
                for (chatlist in chatlistEntries!!.asReversed()) {
                    for (snapshot in dataSnapshot.children) {
                        val user = snapshot.getValue<User>(User::class.java)
                        // Matches each entry against every user. For entries [A (older), B
                        // (newer)] the reversed walk gives [user B, user A]. An id that appears
                        // twice in the chat list adds that user twice.
                        if (user != null && user.getId() != null && chatlist.getId() != null && user.getId() == chatlist.getId()) {
                            mUsers!!.add(user)
                        }
                    }



                }
                // Rebuilt on every change under Users, not only when the chat list changes.
                userAdapter = UserAdapter(this@chat,onItemClick, mUsers, true)



                recycler_view!!.adapter = userAdapter


            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })

    }

    private fun readUsers() {
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        val reference = FirebaseDatabase.getInstance().getReference("Users")

        reference.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                mUsers!!.clear()


                for (snapshot in dataSnapshot.children) {

                    val user = snapshot.getValue<User>(User::class.java)
                    if (user != null && user.getId() != null && firebaseUser != null && user.getId() != firebaseUser.uid) {

                        mUsers!!.add(user)


                    }

                }

                if (mUsers!!.size==0){

                   es_layout.visibility = View.VISIBLE


                }
                else
                {

                   es_layout.visibility = View.GONE


                }

                userAdapter = UserAdapter(this@chat,onItemClick, mUsers, false)

                recycler_view.adapter = userAdapter

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }
}

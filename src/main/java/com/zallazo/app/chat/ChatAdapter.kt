/*
 * Shows the chat room's messages in a RecyclerView list, fed by a paginating Firestore adapter
 * built from the paging query and the new-messages query. Messages sit in a SortedList that keeps
 * them ordered by timestamp and tells the adapter about changes. Each row inflates one layout
 * holding both an "own" and an "other" bubble, and bindData toggles between them on every bind.
 * Binding also sets the date header and updates a toast view in parentView. preference and
 * parentView must be assigned before the first row is bound.
 */
package com.zallazo.app.chat

import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback

import com.google.firebase.Timestamp
import com.zallazo.app.R
import com.zallazo.app.chat.paging.FirestoreRealTimePaginationAdapter
import com.zallazo.app.data.pref.SecurePreference

import java.util.Date

/**
 * The last two constructor arguments are passed straight to the paging base class; each snapshot
 * becomes a Message through toObject.
 */
class ChatAdapter(
    lifecycleOwner: LifecycleOwner
) :
    FirestoreRealTimePaginationAdapter<Message, ChatAdapter.ViewHolder>(
        getMessagesQuery(),
        getNewMessagesQuery(),
        lifecycleOwner,
        { snapshot ->
            snapshot.toObject(Message::class.java)
        },
        3,
        10
    ) {
    // Called with the row's message on a long press; when null, the press is still consumed but
    // nothing runs.
    var longClick: ((Message) -> Unit)? = null
    // Set to each bound message's timestamp, so it tracks the most recently bound row, not list
    // order; it starts at the adapter's creation time.
    var preTimestamp = Timestamp.now()
    // Passing this to the callback lets SortedList inserts, moves and removals notify this adapter
    // directly.
    override val data = SortedList(Message::class.java, object : SortedListAdapterCallback<Message>(this) {
        // Orders ascending, so older messages come first.
        override fun compare(a: Message, b: Message) = a.timestamp.compareTo(b.timestamp)
        // Only content is compared, so a message whose other fields change but whose text does not
        // is not rebound.
        override fun areContentsTheSame(oldItem: Message, newItem: Message) = oldItem.content == newItem.content
        // Identity is the document id; a message with the same id replaces the old one instead of
        // being added twice.
        override fun areItemsTheSame(item1: Message, item2: Message) = item1.id == item2.id
    })

    // Read in bindData, so it must be set before any row binds, or Kotlin throws
    // UninitializedPropertyAccessException.
    lateinit var preference: SecurePreference
    // Must hold a TextView with id toast; bindData writes the day label into it.
    lateinit var parentView: View
    // Every row uses the same layout; sent and received styles are chosen in bindData.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater.inflate(R.layout.item_message_received, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.bindData(data[position])
    }

    inner class ViewHolder(private val containerView: View) : RecyclerView.ViewHolder(containerView) {
        /**
         * Because holders are recycled, each branch sets visibility both ways, so no state from a
         * previous message lingers.
         */
        fun bindData(message: Message) {
            // The pattern keeps only the day, so two timestamps fall on the same day exactly when
            // their formatted strings are equal.
            val simpleDateFormat: java.text.SimpleDateFormat =
                    java.text.SimpleDateFormat("dd MMMM yyyy")
            val preTimestampData = simpleDateFormat.format(preTimestamp.toDate())
            val timestampData = simpleDateFormat.format(message.timestamp.toDate())
            preTimestamp = message.timestamp

            // A message counts as the user's own only when its username equals the stored one
            // exactly.
            if (message.username == preference.username) {
                containerView.findViewById<ConstraintLayout>(R.id.message_by_me).visibility = View.VISIBLE
                containerView.findViewById<ConstraintLayout>(R.id.message_by_other).visibility = View.GONE
                containerView.findViewById<TextView>(R.id.messageContentMe).text = message.content
                containerView.findViewById<TextView>(R.id.messageTimestampMe).text =
                        formatTimestamp(message.timestamp.toDate())
            } else {
                containerView.findViewById<ConstraintLayout>(R.id.message_by_me).visibility = View.GONE
                containerView.findViewById<ConstraintLayout>(R.id.message_by_other).visibility = View.VISIBLE
                containerView.findViewById<TextView>(R.id.messageContent).text = message.content
                containerView.findViewById<TextView>(R.id.messageContentHead).text = "@" + message.username
                containerView.findViewById<TextView>(R.id.messageTimestamp).text =
                        formatTimestamp(message.timestamp.toDate())
                Log.e("messagelastUsername", "messagelastUsername " + message.lastUsername)
                // When false, the row shows the sender's initials, the corner arrow and the padded
                // first-bubble background; when true, these are hidden for a compact follow-on
                // bubble.
                if (!message.lastUsername) {
                    containerView.findViewById<TextView>(R.id.image_message_profile).text =
                        firstTwo(message.username)

                    containerView.findViewById<TextView>(R.id.image_message_profile).visibility =
                        View.VISIBLE
                    containerView.findViewById<ImageView>(R.id.arrow_corner).visibility=View.VISIBLE
                    containerView.findViewById<LinearLayout>(R.id.messageContent_layout)
                        .setBackgroundResource(R.drawable.chat_back_rounded_rect)
                    containerView.findViewById<View>(R.id.paddingBottomView).visibility =
                        View.VISIBLE
                } else {
                    containerView.findViewById<ImageView>(R.id.arrow_corner).visibility=View.INVISIBLE
                    containerView.findViewById<LinearLayout>(R.id.messageContent_layout)
                        .setBackgroundResource(R.drawable.chat_back_rounded_rect_2)
                    containerView.findViewById<TextView>(R.id.image_message_profile).visibility =
                        View.GONE
                    containerView.findViewById<View>(R.id.paddingBottomView).visibility =
                        View.GONE
                }
            }
            // When false, this row starts a new day and gets a header; otherwise the header and
            // the toast are hidden.
            if (!message.lastTimestamp) {
                containerView.findViewById<TextView>(R.id.messageDate).visibility = View.VISIBLE
                if (simpleDateFormat.format(Timestamp.now().toDate()) == timestampData) {
                    containerView.findViewById<TextView>(R.id.messageDate).text = "Today"
                    parentView.findViewById<TextView>(R.id.toast).text = "Today"
                    parentView.findViewById<TextView>(R.id.toast).visibility = View.VISIBLE
                } else {
                    // Same time one day earlier, to check whether the message is from yesterday
                    val oneDayInSeconds = 24 * 60 * 60
                    // The result is in seconds since the epoch; Date needs milliseconds, hence the
                    // factor of 1000 on the next line.
                    val daysSince1970 = Timestamp.now().getSeconds() - oneDayInSeconds
                    val startTimestamp1970msec = (daysSince1970 * 1000)
                    val yyyymmdd = simpleDateFormat.format(Date(startTimestamp1970msec))
                    // For example, a message sent at 23:00 of the previous day formats to the same
                    // day as now minus 86400 seconds, so it is labelled Yesterday.
                    if (yyyymmdd == timestampData) {
                        containerView.findViewById<TextView>(R.id.messageDate).text = "Yesterday"
                        parentView.findViewById<TextView>(R.id.toast).text = "Yesterday"
                        parentView.findViewById<TextView>(R.id.toast).visibility = View.VISIBLE
                    } else {
                        containerView.findViewById<TextView>(R.id.messageDate).text =
                            timestampData
                        parentView.findViewById<TextView>(R.id.toast).text = timestampData
                        parentView.findViewById<TextView>(R.id.toast).visibility = View.VISIBLE
                    }
                }
            } else {
                containerView.findViewById<TextView>(R.id.messageDate).visibility = View.GONE
                parentView.findViewById<TextView>(R.id.toast).visibility = View.GONE
            }

            // Runs after the sender branch, so a row that starts a new day always shows initials,
            // arrow and padding, even for the user's own messages or when lastUsername is true.
            if (!message.lastTimestamp) {
                containerView.findViewById<TextView>(R.id.image_message_profile).text =
                    firstTwo(message.username)

                containerView.findViewById<TextView>(R.id.image_message_profile).visibility =  View.VISIBLE
                containerView.findViewById<LinearLayout>(R.id.messageContent_layout)
                    .setBackgroundResource(R.drawable.chat_back_rounded_rect)
                containerView.findViewById<ImageView>(R.id.arrow_corner).visibility= View.VISIBLE
                containerView.findViewById<View>(R.id.paddingBottomView).visibility =  View.VISIBLE
            }
            containerView.findViewById<RelativeLayout>(R.id.messageListItem)
                .setOnLongClickListener {
                    longClick?.invoke(message)
                    // Returning true consumes the press, so no normal click follows.
                    true
                }
        }

        /**
         * For example, "alex" gives "al", while "a" and "" come back unchanged.
         */
        fun firstTwo(str: String): String {
            return if (str.length < 2) str else str.substring(0, 2)
        }

        /**
         * Uses a 12-hour clock with an AM/PM marker, so 14:05 becomes "02:05 PM".
         */
        private fun formatTimestamp(date: Date): String {
            return DateFormat.format("hh:mm a", date).toString()

        }
    }


}

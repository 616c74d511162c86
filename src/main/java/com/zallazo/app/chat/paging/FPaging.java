/*
 * Sets two grouping flags on chat messages. lastUsername is set when a message has the same
 * username as its neighbour, and lastTimestamp when both fall on the same calendar day under the
 * pattern ddMMMMyyyy. Each list method reverses the list in place, walks it comparing every
 * message with the one walked before it, then reverses it back, so each message is compared with
 * the one after it in the caller's order. getMessageToAdd and addNewMessage keep the previous user
 * and time in static fields that survive between calls, so a later batch or a single new message
 * continues from where the last walk stopped. loadMoreMessageToAdd uses only local trackers. A
 * message walked with no previous one keeps the flags it already had.
 */
package com.zallazo.app.chat.paging;

import android.util.Log;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.zallazo.app.chat.Message;
import com.zallazo.app.chat.MessageCache;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

public class FPaging {
 /**
  * Username of the message last walked by getMessageToAdd or addNewMessage. It is null until the
  * first such call and is never reset here.
  */
 static String lastUser;
 private static Message lMessage;
 private static Message lMessageTime;
 private static Message firstU;
 static long lastTimestamp;
 /**
  * Timestamp of the message last walked by getMessageToAdd or addNewMessage, carried across calls
  * like lastUser.
  */
 private static Timestamp lastUserTime;
 static String firstName;
 private static final String TAG = "FPaging";
 static boolean preInit = true;

 /**
  * Only logs the id, content and timestamp of each document in the query result; it changes
  * nothing.
  */
 public static void showsDS(QuerySnapshot dataSnapshot) {
  Log.e("FirestorePaginationDS", "addOnSuccessListener " + dataSnapshot.size());
  for (DocumentSnapshot ds : dataSnapshot) {
   Log.e("FirestorePaginationDS", "getId " + ds.getId());
   Log.e("FirestorePaginationDS", "content " + ds.getString("content"));
   Log.e("FirestorePaginationDS", "timestamp " + ds.getTimestamp("timestamp"));
  }
 }

 public static MessageCache getMessageToAdd(MessageCache cachedM, boolean newItem) {
  // The cache's own list is edited in place and the same cache is returned, so the caller's object
  // carries the new flags.
  List<Message> mList = cachedM.messages;
  int getSize = mList.size();
  // Uses the device's default locale and time zone, so two messages share a day only if they do in
  // local time.
  SimpleDateFormat fm = new SimpleDateFormat("ddMMMMyyyy");
  // Example with fresh static state and the list [A day1, A day1, B day2]. The walk sees B first
  // and only seeds the trackers. The second A is then compared with B and gets false and false,
  // and the first A, compared with the second, gets true and true. After the list is reversed
  // back, index 0 is true/true, index 1 is false/false and index 2 is untouched.
  Collections.reverse(mList);
  for (Message currentUser : mList) {
   // With no previous user, this message only seeds the trackers and its lastUsername is left as
   // it was.
   if (lastUser == null) {
    lastUser = currentUser.getUsername();
    lMessage = currentUser;

   } else {
    if (lastUser.equals(currentUser.getUsername())) {
     Log.e(TAG, "lastUser curr same " + lastUser);
     Log.e(TAG, "lastUser " + lMessage);
     Log.e(TAG, "currentUser Id " + currentUser);
     currentUser.setLastUsername(true);
    } else {
     currentUser.setLastUsername(false);
    }
    lastUser = currentUser.getUsername();
    lMessage = currentUser;
   }

   if (lastUserTime == null) {
    lastUserTime = currentUser.getTimestamp();
    lMessageTime = currentUser;
   } else {
    // Formatted day strings are compared rather than instants, so 23:59 and 00:01 on consecutive
    // days give false. A null timestamp throws here, leaving the list reversed.
    String yestTime = fm.format(lastUserTime.toDate());
    String currTime = fm.format(currentUser.getTimestamp().toDate());
    if (yestTime.equals(currTime)) {
     Log.e(TAG, "lastTimestamp curr same " + lastUser);
     Log.e(TAG, "lastTimestamp " + lMessageTime);
     Log.e(TAG, "currentTimestamp Id " + currentUser);
     currentUser.setLastTimestamp(true);
    } else {
     currentUser.setLastTimestamp(false);
    }
    lastUserTime = currentUser.getTimestamp();
    lMessageTime = currentUser;
   }
  }

  for (Message showingAll : mList) {
   Log.e(TAG, "showingAll user" + showingAll.getLastUsername());
   Log.e(TAG, "showingAll user" + showingAll);
   Log.e(TAG, "showingAll time" + showingAll.getLastTimestamp());
  }
  // Restores the caller's order; the flags set during the walk remain.
  Collections.reverse(mList);

  Log.e(TAG, "lastUserName " + lastUser);
  Log.e(TAG, "lastUser " + lMessage);

  return cachedM;
 }

 /**
  * Same walk as the MessageCache overload, using the same static state. The raw list must hold
  * only Message objects, or the cast loop throws ClassCastException.
  */
 public static List<Message> getMessageToAdd(List mList, boolean newItem) {
  int getSize = mList.size();
  SimpleDateFormat fm = new SimpleDateFormat("ddMMMMyyyy");
  Collections.reverse(mList);
  for (Message currentUser : (List<Message>) mList) {
   if (lastUser == null) {
    lastUser = currentUser.getUsername();
    lMessage = currentUser;

   } else {
    if (lastUser.equals(currentUser.getUsername())) {
     Log.e(TAG, "lastUser curr same " + lastUser);
     Log.e(TAG, "lastUser " + lMessage);
     Log.e(TAG, "currentUser Id " + currentUser);
     currentUser.setLastUsername(true);
    } else {
     currentUser.setLastUsername(false);
    }
    lastUser = currentUser.getUsername();
    lMessage = currentUser;
   }

   if (lastUserTime == null) {
    lastUserTime = currentUser.getTimestamp();
    lMessageTime = currentUser;
   } else {
    String yestTime = fm.format(lastUserTime.toDate());
    String currTime = fm.format(currentUser.getTimestamp().toDate());
    if (yestTime.equals(currTime)) {
     Log.e(TAG, "lastTimestamp curr same " + lastUser);
     Log.e(TAG, "lastTimestamp " + lMessageTime);
     Log.e(TAG, "currentTimestamp Id " + currentUser);
     currentUser.setLastTimestamp(true);
    } else {
     currentUser.setLastTimestamp(false);
    }
    lastUserTime = currentUser.getTimestamp();
    lMessageTime = currentUser;
   }
  }

  for (Message showingAll : (List<Message>) mList) {
   Log.e(TAG, "showingAll user" + showingAll.getLastUsername());
   Log.e(TAG, "showingAll user" + showingAll);
   Log.e(TAG, "showingAll time" + showingAll.getLastTimestamp());
  }
  Collections.reverse(mList);

  Log.e(TAG, "lastUserName " + lastUser);
  Log.e(TAG, "lastUser " + lMessage);

  return mList;
 }

 public static List<Message> loadMoreMessageToAdd(List mList, boolean newItem) {
  int getSize = mList.size();
  SimpleDateFormat fm = new SimpleDateFormat("ddMMMMyyyy");
  // These are local trackers, so an older page is flagged on its own and the static state that
  // addNewMessage relies on is left unchanged.
  String lastUserId = null;
  Message lastMessage = null;
  Timestamp lastTimestamp = null;
  Message lastMessageTime = null;
  Collections.reverse(mList);
  for (Message currentUser : (List<Message>) mList) {
   if (lastUserId == null) {
    lastUserId = currentUser.getUsername();

   } else {
    if (lastUserId.equals(currentUser.getUsername())) {
     Log.e(TAG, "lastUser curr same " + lastUserId);
     Log.e(TAG, "lastUser " + lastMessage);
     Log.e(TAG, "currentUser Id " + currentUser);
     currentUser.setLastUsername(true);
    } else {
     currentUser.setLastUsername(false);
    }
    lastUserId = currentUser.getUsername();

   }

   if (lastTimestamp == null) {
    lastTimestamp = currentUser.getTimestamp();
   } else {
    String yestTime = fm.format(lastTimestamp.toDate());
    String currTime = fm.format(currentUser.getTimestamp().toDate());
    if (yestTime.equals(currTime)) {
     Log.e(TAG, "lastTimestamp curr same " + lastUserId);
     Log.e(TAG, "lastTimestamp " + lastMessageTime);
     Log.e(TAG, "currentTimestamp Id " + currentUser);
     currentUser.setLastTimestamp(true);
    } else {
     currentUser.setLastTimestamp(false);
    }
    lastTimestamp = currentUser.getTimestamp();
   }

   // lastMessage and lastMessageTime only feed the log lines.
   lastMessage = currentUser;
   lastMessageTime = lastMessage;
  }
  for (Message showingAll : (List<Message>) mList) {
   Log.e(TAG, "showingAll user" + showingAll.getLastUsername());
   Log.e(TAG, "showingAll user" + showingAll);
   Log.e(TAG, "showingAll time" + showingAll.getLastTimestamp());
  }
  Collections.reverse(mList);

  // These lines log the static fields, which this method never updates.
  Log.e(TAG, "lastUserName " + lastUser);
  Log.e(TAG, "lastUser " + lMessage);

  return mList;
 }


 /**
  * Flags one message against the static trackers left by the last walk or call, then makes it the
  * new reference, so calls chain. Two messages from user A on the same day, passed in turn, leave
  * the second with both flags true.
  */
 public static Message addNewMessage(Message currentUser) {
  Log.e(TAG, "addNewMessage  " + currentUser);
  SimpleDateFormat fm = new SimpleDateFormat("ddMMMMyyyy");
  String yestTime;
  String currTime;
  // If no walk has run yet, the first message only seeds the static fields.
  if (lastUser == null) {
   lastUser = currentUser.getUsername();
   lMessage = currentUser;

  } else {
   if (lastUser.equals(currentUser.getUsername())) {
    Log.e(TAG, "lastUser curr same " + lastUser);
    Log.e(TAG, "lastUser " + lMessage);
    Log.e(TAG, "currentUser Id " + currentUser);
    currentUser.setLastUsername(true);
   } else {
    currentUser.setLastUsername(false);
   }
   lastUser = currentUser.getUsername();
   lMessage = currentUser;
  }

  if (lastUserTime == null) {
   lastUserTime = currentUser.getTimestamp();
   lMessageTime = currentUser;
  } else {
   yestTime = fm.format(lastUserTime.toDate());
   currTime = fm.format(currentUser.getTimestamp().toDate());
   if (yestTime.equals(currTime)) {
    Log.e(TAG, "lastTimestamp curr same " + lastUser);
    Log.e(TAG, "lastTimestamp " + lMessageTime);
    Log.e(TAG, "currentTimestamp Id " + currentUser);
    currentUser.setLastTimestamp(true);
   } else {
    currentUser.setLastTimestamp(false);
   }
   lastUserTime = currentUser.getTimestamp();
   lMessageTime = currentUser;
  }
  Log.e(TAG, "lastUserName " + lastUser);
  Log.e(TAG, "lastUser " + lMessage);

  return currentUser;
 }
}

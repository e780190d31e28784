package com.fentabex.ringemail.ui.laac;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

/**
 * @class MessageTools
 * @purpose This class handles SMS operations for a phone: you can send a
 *          message and write a message to the inbox
 */

public class MessageTools {
  
  /**
   * Provider URIs for the system SMS store; the insert below always targets the inbox URI,
   * whatever the type.
   */
  public static final String CONTENT_INBOX = "content://sms/inbox";
  public static final String CONTENT_SENT = "content://sms/sent";

  public static final int READED_YES = 1;
  public static final int READED_NO = 0;
  public static final int TYPE_RECEIVE = 1; // received
  public static final int TYPE_SEND = 2; // sent
  public static final int TYPE_DRAFT = 3; // built for sending, but stays in the box
  public static final int TYPE_UNKNOWN = 4;
  public static final int TYPE_FAILED = 5; // failed to send
  
  Activity act;    
  
  String SENT = "SMS_SENT";
  String DELIVERED = "SMS_DELIVERED";
  
  /** *
   * @param activity
   *            a parent activity
   */
  public MessageTools(Activity activity) {
    act = activity;
  }


 
  /**
   * @description Inserts/writes a message into the inbox
   * @param senderPhone
   *            Address of the sender
   * @param type
   *            Type of the message (one of the TYPE_* constants)
   * @param content
   *            Content of the message
   */
  public void insertMessageToInbox(String senderPhone, int type, String content) {
    String serviceCenter = null;
    String date = null;
    // The date and service centre are passed as null, so no date column is written and the
    // provider applies its own default; the message is stored already read.
    writeMessage(senderPhone, date, type, content, serviceCenter, READED_YES);
  }
  
  /**
   * @description This method sends a message to an specified address using the
   *              service of the phone and shows a toast with the send result
   * @param address
   *            Destination address
   * @param body
   *            Contents of the message
   */
  public void sendMessage(String address, String body) {
    SmsManager sm = SmsManager.getDefault();

    // create the sentIntent parameter
    Intent sentIntent = new Intent(SENT);
    // Request code 0 and flags 0 give the same PendingIntent each time for the same action, so
    // repeated sends reuse it.
    PendingIntent sentPI = PendingIntent.getBroadcast(act, 0, sentIntent, 0);
    // A new receiver is registered on every send and never unregistered here, so each later SENT
    // broadcast is seen by every receiver registered so far.
    act.registerReceiver(new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            switch (getResultCode())
            {
                case Activity.RESULT_OK:
                    Toast.makeText(act.getBaseContext(), "SMS sent", 
                            Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Toast.makeText(act.getBaseContext(), "Generic failure", 
                            Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Toast.makeText(act.getBaseContext(), "No service", 
                            Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Toast.makeText(act.getBaseContext(), "Null PDU", 
                            Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Toast.makeText(act.getBaseContext(), "Radio off", 
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        
    }, new IntentFilter (SENT));
    
    // No delivery intent is passed, so DELIVERED is never broadcast for this send; the result only
    // arrives through sentPI.
    sm.sendTextMessage(address, null, body, sentPI, null);
  }


  /**
   * @description Inserts a message into the SMS inbox
   * @param senderPhone
   *            String that has the sender phone
   * @param date
   *            String that has the date the message was sent/received
   * @param type
   *            int representing the type (one of the TYPE_* constants)
   * @param content
   *            String holding the message body
   */
  public void writeMessage(String senderPhone, String date, int type,
      String content, String serviceCenter, int read) {
    Log.i("SMS controller", "Writer - Writing message to inbox");

    ContentValues vals = new ContentValues();
    // date is optional; when it is null the column is left out rather than set to null.
    if (date != null) {
      vals.put("date", date);
    }

    vals.put("address", senderPhone);
    vals.put("type", type);
    vals.put("body", content);

    // put with a null value stores an explicit null in this column.
    vals.put("service_center", serviceCenter);

    vals.put("read", read);
    act.getContentResolver().insert(Uri.parse(CONTENT_INBOX), vals);
  
  }
}

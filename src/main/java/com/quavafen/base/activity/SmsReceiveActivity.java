/*
 * A base activity that takes incoming SMS broadcasts only while it is resumed, joins the parts of
 * each message per sender and passes each sender's full text to onSmsReceived, which subclasses
 * override. onCreate asks for RECEIVE_SMS when it is not yet granted. onResume registers the one
 * receiver instance without waiting for that answer, and onPause unregisters it, so each
 * registration is paired with exactly one removal.
 */
package com.quavafen.base.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base activity that receives incoming SMS while it is in front and hands each sender's text to
 * onSmsReceived.
 */
public class SmsReceiveActivity extends AppCompatActivity {
    /**
     * The action written out as text; it has the same value as
     * Telephony.Sms.Intents.SMS_RECEIVED_ACTION.
     */
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Request code passed to requestPermissions; a subclass that overrides
     * onRequestPermissionsResult can match on it.
     */
    private static final int REQUEST_RECEIVE_SMS = 1;

    /**
     * A single instance per activity, so the object registered in onResume is the same one
     * unregistered in onPause.
     */
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Decodes the PDUs carried by the broadcast into SmsMessage objects; a null result
            // means nothing is reported.
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (messages == null) {
                return;
            }
            // A long text arrives in several parts; they are joined per sender in order.
            Map<String, StringBuilder> bodies = new LinkedHashMap<String, StringBuilder>();
            // Example: parts A1, B1, A2 from senders A and B give A -> "A1A2" and then B -> "B1".
            // The LinkedHashMap keeps first-seen sender order, and a null sender also works as a
            // key.
            for (SmsMessage message : messages) {
                if (message == null) {
                    continue;
                }
                String sender = message.getOriginatingAddress();
                StringBuilder body = bodies.get(sender);
                if (body == null) {
                    body = new StringBuilder();
                    bodies.put(sender, body);
                }
                // A part with no body adds no text, but its sender still has an entry, so
                // onSmsReceived can get an empty text.
                if (message.getMessageBody() != null) {
                    body.append(message.getMessageBody());
                }
            }
            // Callbacks run only after all parts are joined, so each sender is reported once per
            // broadcast.
            for (Map.Entry<String, StringBuilder> entry : bodies.entrySet()) {
                onSmsReceived(entry.getKey(), entry.getValue().toString());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks only when the permission is missing; the answer comes back asynchronously, after
        // onResume has already registered the receiver.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS},
                    REQUEST_RECEIVE_SMS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the activity is in front; this is paired with the removal in
        // onPause.
        registerReceiver(smsReceiver, new IntentFilter(SMS_RECEIVED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Relies on the registration made in onResume; unregisterReceiver throws for a receiver
        // that is not registered.
        unregisterReceiver(smsReceiver);
    }

    /**
     * Called on the main thread with the whole text of one sender's message.
     */
    protected void onSmsReceived(String sender, String body) {
    }
}

package app.overlay;

import app.text.NotificationStyle;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralralin.kichele.MainActivity;

import engine.KeyEventResponseHandler;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import messaging.CallHandler;
import messaging.MessageReply;

import org.json.JSONException;
import org.json.JSONObject;

import results.ResultCallback;

import util.CommonUtils;

/**
 * Answers channel calls for permissions, settings screens, SIM details and SMS history. Each
 * branch replies to result exactly once; permission requests defer that reply.
 */
public final class PermissionChannelHandler implements CallHandler, MessageReply {
    public final Object activity;

    public PermissionChannelHandler(Object activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(NotificationStyle call, ResultCallback result) {
        // activity must be a MainActivity; anything else throws ClassCastException before any
        // reply is sent.
        MainActivity mainActivity = (MainActivity) this.activity;
        int defaultValue = MainActivity.defaultValue;
        Log.d(mainActivity.logTag, "MethodChannel received call: " + call.method);
        String method = call.method;
        if (method != null) {
            // Each case checks equals after matching the hash. A different name with a colliding
            // hash breaks out and reaches result.notImplemented() like any unmatched name.
            switch (method.hashCode()) {
                case -1588355216:
                    if (!method.equals("requestOverlayPermission")) {
                        break;
                    }
                    // This only opens a settings screen. TRUE means the screen started, not that
                    // overlay permission was granted.
                    try {
                        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + mainActivity.getPackageName()));
                        mainActivity.startActivity(intent);
                        result.success(Boolean.TRUE);
                        return;
                    } catch (Exception ignored) {
                        // If the overlay settings screen cannot be started, the app details screen
                        // is the fallback.
                        try {
                            Intent intent2 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + mainActivity.getPackageName()));
                            mainActivity.startActivity(intent2);
                            result.success(Boolean.TRUE);
                        } catch (Exception e) {
                            result.error("OVERLAY_PERMISSION_ERROR", e.getMessage(), null);
                        }
                    }
                    return;
                case -1461683499: {
                    if (!method.equals("getSimSubscriptions")) {
                        break;
                    }
                    // Checked first, because listing subscriptions without READ_PHONE_STATE throws
                    // SecurityException.
                    if (ContextCompat.checkSelfPermission(mainActivity, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                        result.error("PERMISSION_DENIED", "READ_PHONE_STATE permission not granted", null);
                        return;
                    }
                    Object systemService = mainActivity.getSystemService("telephony_subscription_service");
                    SubscriptionManager subscriptionManager = systemService instanceof SubscriptionManager ? (SubscriptionManager) systemService : null;
                    List emptyList = CollectionsKt.emptyList();
                    // With no subscription service, the reply is the same empty value as with no
                    // active SIMs.
                    if (subscriptionManager == null) {
                        result.success(emptyList);
                        return;
                    }
                    try {
                        List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                        if (activeSubscriptionInfoList != null && !activeSubscriptionInfoList.isEmpty()) {
                            ArrayList arrayList = new ArrayList(activeSubscriptionInfoList.size());
                            for (SubscriptionInfo subscriptionInfo : activeSubscriptionInfoList) {
                                CharSequence carrierName = subscriptionInfo.getCarrierName();
                                String carrier = carrierName != null ? carrierName.toString() : null;
                                // Null names become "", so carrierName and displayName are always
                                // strings.
                                if (carrier == null) {
                                    carrier = "";
                                }
                                CharSequence displayName = subscriptionInfo.getDisplayName();
                                String display = displayName != null ? displayName.toString() : null;
                                if (display == null) {
                                    display = "";
                                }
                                String phoneNumber;
                                // From API 33 the number comes from
                                // SubscriptionManager.getPhoneNumber. If that throws, the value
                                // stored on the subscription is used instead.
                                if (Build.VERSION.SDK_INT >= 33) {
                                    try {
                                        phoneNumber = subscriptionManager.getPhoneNumber(subscriptionInfo.getSubscriptionId());
                                    } catch (Exception e) {
                                        // Fall back to the number stored on the subscription itself
                                        phoneNumber = subscriptionInfo.getNumber();
                                    }
                                } else {
                                    phoneNumber = subscriptionInfo.getNumber();
                                }
                                String iccIdValue;
                                // Any exception here yields "" rather than failing the whole list.
                                try {
                                    String iccId = subscriptionInfo.getIccId();
                                    iccIdValue = iccId != null ? iccId.toString() : null;
                                    if (iccIdValue == null) {
                                        iccIdValue = "";
                                    }
                                } catch (Exception e) {
                                    iccIdValue = "";
                                }
                                String cardId;
                                try {
                                    // getCardId exists only from API 29; older devices report "".
                                    if (Build.VERSION.SDK_INT >= 29) {
                                        cardId = String.valueOf(subscriptionInfo.getCardId());
                                    } else {
                                        cardId = "";
                                    }
                                } catch (Exception e) {
                                    cardId = "";
                                }
                                // Each SIM gives seven keys. subscriptionId and slotIndex are
                                // taken straight from SubscriptionInfo.
                                arrayList.add(MapsKt.mapOf(new Pair[]{new Pair("subscriptionId", Integer.valueOf(subscriptionInfo.getSubscriptionId())), new Pair("slotIndex", Integer.valueOf(subscriptionInfo.getSimSlotIndex())), new Pair("carrierName", carrier), new Pair("displayName", display), new Pair("msisdn", phoneNumber), new Pair("iccId", iccIdValue), new Pair("cardId", cardId)}));
                            }
                            result.success(arrayList);
                        } else {
                            result.success(emptyList);
                        }
                    } catch (Exception e) {
                        // Any failure while listing replies ERROR with the exception message.
                        // Entries built so far are discarded.
                        Log.e(mainActivity.logTag, "Error getting active subscriptions", e);
                        result.error("ERROR", e.getMessage(), null);
                    }
                    return;
                }
                case -878759852:
                    if (!method.equals("hasNotificationPermission")) {
                        break;
                    } else {
                        // Before API 33, notifications need no runtime grant, so TRUE is reported.
                        if (Build.VERSION.SDK_INT >= 33) {
                            result.success(Boolean.valueOf(ContextCompat.checkSelfPermission(mainActivity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED));
                        } else {
                            result.success(Boolean.TRUE);
                        }
                    }
                    return;
                case -830276983:
                    if (!method.equals("requestNotificationPermission")) {
                        break;
                    } else if (Build.VERSION.SDK_INT < 33) {
                        result.success(Boolean.TRUE);
                    } else {
                        if (ContextCompat.checkSelfPermission(mainActivity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                            result.success(Boolean.TRUE);
                        } else {
                            // The reply is deferred: result is kept on the activity for whatever
                            // handles notificationRequestCode, which must answer it once. Calling
                            // again first replaces the stored result.
                            mainActivity.notificationPermissionCallback = result;
                            ActivityCompat.requestPermissions(mainActivity, new String[]{"android.permission.POST_NOTIFICATIONS"}, mainActivity.notificationRequestCode);
                        }
                    }
                    return;
                case -292874695: {
                    if (!method.equals("readHistoricalSms")) {
                        break;
                    }
                    // Only READ_SMS is needed for this query; RECEIVE_SMS is not checked.
                    if (ContextCompat.checkSelfPermission(mainActivity, "android.permission.READ_SMS") != PackageManager.PERMISSION_GRANTED) {
                        result.error("PERMISSION_DENIED", "READ_SMS permission not granted", null);
                        return;
                    }
                    try {
                        // Cast to Number so a Dart int arriving as either Integer or Long works. A
                        // non-number throws inside the try and replies SMS_READ_ERROR.
                        Number sinceNumber = (Number) call.argument("sinceMillis");
                        Long sinceMillis = sinceNumber != null ? Long.valueOf(sinceNumber.longValue()) : null;
                        // Matches senders whose address contains any of these strings. SQLite LIKE
                        // ignores ASCII case, so lowercase addresses match too.
                        String selection = "address LIKE '%MPESA%' OR address LIKE '%M-PESA%' OR address LIKE '%SAFARICOM%' OR address LIKE '%40404%'";
                        String[] selectionArgs = null;
                        // Null, zero or negative sinceMillis reads every matching message.
                        // Otherwise only messages at or after that epoch millisecond are read. The
                        // value is bound as an argument, not spliced into the SQL.
                        if (sinceMillis != null && sinceMillis > 0L) {
                            selection = "(address LIKE '%MPESA%' OR address LIKE '%M-PESA%' OR address LIKE '%SAFARICOM%' OR address LIKE '%40404%') AND date >= ?";
                            selectionArgs = new String[]{String.valueOf(sinceMillis.longValue())};
                        }
                        // Rows come oldest first by the date column.
                        Cursor cursor = mainActivity.getContentResolver().query(Uri.parse("content://sms/inbox"), null, selection, selectionArgs, "date ASC");
                        ArrayList arrayList2 = new ArrayList();
                        // A null cursor replies with an empty list.
                        if (cursor != null) {
                            try {
                                int bodyColumn = cursor.getColumnIndex("body");
                                int dateColumn = cursor.getColumnIndex("date");
                                int addressColumn = cursor.getColumnIndex("address");
                                // The subscription column name differs between vendors
                                int subscriptionColumn = cursor.getColumnIndex("sub_id");
                                // Fallback column names are tried in order. If all three return
                                // -1, subscriptionId is null for every row.
                                if (subscriptionColumn == -1) {
                                    subscriptionColumn = cursor.getColumnIndex("subscription_id");
                                }
                                if (subscriptionColumn == -1) {
                                    subscriptionColumn = cursor.getColumnIndex("sim_id");
                                }
                                while (cursor.moveToNext()) {
                                    String body = bodyColumn != -1 ? cursor.getString(bodyColumn) : "";
                                    // Without a date column, each row gets the current time, so
                                    // rows read in the same call can differ slightly.
                                    long dateMillis = dateColumn != -1 ? cursor.getLong(dateColumn) : System.currentTimeMillis();
                                    String address = addressColumn != -1 ? cursor.getString(addressColumn) : "";
                                    Integer subscriptionId = subscriptionColumn != -1 && !cursor.isNull(subscriptionColumn) ? Integer.valueOf(cursor.getInt(subscriptionColumn)) : null;
                                    // dateIso is the same instant as dateMillis, in UTC ISO form.
                                    arrayList2.add(MapsKt.mapOf(new Pair[]{new Pair("body", body), new Pair("dateMillis", Long.valueOf(dateMillis)), new Pair("dateIso", NotificationHelper.formatIsoInstant(Instant.ofEpochMilli(dateMillis))), new Pair("address", address), new Pair("subscriptionId", subscriptionId)}));
                                }
                            } catch (Throwable th) {
                                CommonUtils.closeFinally(cursor, th);
                                // Rethrown so the outer catch replies SMS_READ_ERROR; nothing
                                // inside the loop replies.
                                throw th;
                            }
                            cursor.close();
                        }
                        result.success(arrayList2);
                    } catch (Exception e) {
                        result.error("SMS_READ_ERROR", e.getMessage(), null);
                    }
                    return;
                }
                case -69637234:
                    if (!method.equals("hasSmsPermission")) {
                        break;
                    } else {
                        // Both RECEIVE_SMS and READ_SMS must be granted; either one alone reports
                        // false.
                        result.success(Boolean.valueOf(ContextCompat.checkSelfPermission(mainActivity, "android.permission.RECEIVE_SMS") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mainActivity, "android.permission.READ_SMS") == PackageManager.PERMISSION_GRANTED));
                    }
                    return;
                case 85412780:
                    if (!method.equals("hasPhoneStatePermission")) {
                        break;
                    } else {
                        result.success(Boolean.valueOf(ContextCompat.checkSelfPermission(mainActivity, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED));
                    }
                    return;
                case 347240634:
                    if (!method.equals("openAppSettings")) {
                        break;
                    } else {
                        try {
                            Intent intent3 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent3.setData(Uri.fromParts("package", mainActivity.getPackageName(), null));
                            mainActivity.startActivity(intent3);
                            result.success(Boolean.TRUE);
                        } catch (Exception e) {
                            result.error("APP_SETTINGS_ERROR", e.getMessage(), null);
                        }
                    }
                    return;
                case 405276905:
                    if (!method.equals("openOverlaySettings")) {
                        break;
                    }
                    try {
                        Intent intent4 = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + mainActivity.getPackageName()));
                        mainActivity.startActivity(intent4);
                        result.success(Boolean.TRUE);
                        return;
                    } catch (Exception ignored) {
                        try {
                            Intent intent5 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + mainActivity.getPackageName()));
                            mainActivity.startActivity(intent5);
                            result.success(Boolean.TRUE);
                        } catch (Exception e) {
                            result.error("OVERLAY_PERMISSION_ERROR", e.getMessage(), null);
                        }
                    }
                    return;
                case 1868701473:
                    if (!method.equals("requestPhoneStatePermission")) {
                        break;
                    } else if (ContextCompat.checkSelfPermission(mainActivity, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                        result.success(Boolean.TRUE);
                    } else {
                        // Deferred in the same way as the notification request: whatever handles
                        // simRequestCode must answer the stored result.
                        mainActivity.simPermissionCallback = result;
                        ActivityCompat.requestPermissions(mainActivity, new String[]{"android.permission.READ_PHONE_STATE"}, mainActivity.simRequestCode);
                    }
                    return;
                case 1992319417:
                    if (!method.equals("requestSmsPermission")) {
                        break;
                    } else {
                        boolean granted = ContextCompat.checkSelfPermission(mainActivity, "android.permission.RECEIVE_SMS") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mainActivity, "android.permission.READ_SMS") == PackageManager.PERMISSION_GRANTED;
                        if (granted) {
                            result.success(Boolean.TRUE);
                        } else {
                            mainActivity.smsPermissionCallback = result;
                            // Both SMS permissions are requested together under one request code,
                            // matching the pair that hasSmsPermission checks.
                            ActivityCompat.requestPermissions(mainActivity, new String[]{"android.permission.RECEIVE_SMS", "android.permission.READ_SMS"}, mainActivity.smsRequestCode);
                        }
                    }
                    return;
                case 2088351429:
                    if (!method.equals("hasOverlayPermission")) {
                        break;
                    } else {
                        // Reads the live grant, so calling this after returning from the settings
                        // screen shows the user's choice.
                        result.success(Boolean.valueOf(Settings.canDrawOverlays(mainActivity)));
                    }
                    return;
                default:
                    break;
            }
        }
        // Only unmatched names reach this line. Every handled branch returns above; dropping one
        // of those returns would reply twice.
        result.notImplemented();
    }

    @Override
    public void reply(Object message) {
        // Here activity holds another PermissionChannelHandler, whose own activity field is cast
        // to KeyEventResponseHandler to deliver the answer.
        PermissionChannelHandler handler = (PermissionChannelHandler) this.activity;
        // handled stays false when the message is null or its "handled" boolean cannot be read.
        boolean handled = false;
        if (message != null) {
            try {
                // Only JSONException is caught. A message that is not a JSONObject throws
                // ClassCastException from this cast, and no answer is delivered.
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventResponseHandler) handler.activity).onKeyEventHandled(handled);
    }
}

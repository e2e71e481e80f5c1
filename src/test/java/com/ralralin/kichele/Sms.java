package com.ralralin.kichele;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/** An SMS_RECEIVED broadcast as the radio sends it: 3GPP SMS-DELIVER PDUs in UCS-2. */
final class Sms {
    private Sms() {
    }

    static Intent intent(String sender, String text, long timestampMillis) {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", pdus(sender, text, timestampMillis));
        intent.putExtra("format", "3gpp");
        return intent;
    }

    static void deliver(Context context, Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static Object[] pdus(String sender, String text, long timestampMillis) {
        List<String> parts = new ArrayList<>();
        int size = text.length() <= 70 ? 70 : 67;
        for (int start = 0; start < text.length(); start += size) {
            parts.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        Object[] pdus = new Object[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            pdus[i] = pdu(sender, parts.get(i), timestampMillis, parts.size() > 1 ? new byte[] {5, 0, 3, 42, (byte) parts.size(), (byte) (i + 1)} : new byte[0]);
        }
        return pdus;
    }

    private static byte[] pdu(String sender, String text, long timestampMillis, byte[] header) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0); // no service centre address
        out.write(header.length > 0 ? 0x44 : 0x04); // SMS-DELIVER, UDHI when there is a header
        address(out, sender);
        out.write(0); // protocol identifier
        out.write(8); // UCS-2
        timestamp(out, timestampMillis);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(header.length + body.length);
        out.write(header, 0, header.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private static void address(ByteArrayOutputStream out, String sender) {
        String digits = sender.startsWith("+") ? sender.substring(1) : sender;
        if (digits.matches("[0-9]+")) {
            out.write(digits.length());
            out.write(sender.startsWith("+") ? 0x91 : 0x81);
            for (int i = 0; i < digits.length(); i += 2) {
                int low = digits.charAt(i) - '0';
                int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
                out.write(high << 4 | low);
            }
            return;
        }
        // Alphanumeric: GSM 7-bit packed, its length counted in semi-octets.
        out.write((sender.length() * 7 + 3) / 4);
        out.write(0xD0);
        int bits = 0;
        int acc = 0;
        for (char c : sender.toCharArray()) {
            acc |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            out.write(acc & 0xFF);
        }
    }

    private static void timestamp(ByteArrayOutputStream out, long millis) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.setTimeInMillis(millis);
        int[] fields = {time.get(Calendar.YEAR) % 100, time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
                time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND), 0};
        for (int field : fields) {
            out.write((field % 10) << 4 | field / 10);
        }
    }
}

package com.ralralin.kichele;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.*;

import static org.robolectric.Shadows.shadowOf;

/** An SMS_RECEIVED broadcast as the radio sends it: 3GPP SMS-DELIVER PDUs in UCS-2, split when long. */
final class Sms {
    static Intent intent(String sender, String text, long millis) {
        int size = text.length() <= 70 ? 70 : 67;
        int parts = (text.length() + size - 1) / size;
        ZonedDateTime time = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC);
        int[] stamp = {time.getYear() % 100, time.getMonthValue(), time.getDayOfMonth(), time.getHour(), time.getMinute(), time.getSecond(), 0};
        Object[] pdus = new Object[parts];
        for (int i = 0; i < parts; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0); // no service centre address
            out.write(parts > 1 ? 0x44 : 0x04); // SMS-DELIVER, with a user-data header when split
            address(out, sender);
            out.write(0);
            out.write(8); // UCS-2
            for (int field : stamp) {
                out.write((field % 10) << 4 | field / 10);
            }
            byte[] header = parts > 1 ? new byte[] {5, 0, 3, 42, (byte) parts, (byte) (i + 1)} : new byte[0];
            byte[] body = text.substring(i * size, Math.min(text.length(), (i + 1) * size)).getBytes(StandardCharsets.UTF_16BE);
            out.write(header.length + body.length);
            out.writeBytes(header);
            out.writeBytes(body);
            pdus[i] = out.toByteArray();
        }
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus).putExtra("format", "3gpp");
    }

    static void deliver(Context context, Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An alphanumeric address: 7-bit packed, its length in semi-octets. */
    private static void address(ByteArrayOutputStream out, String sender) {
        out.write((sender.length() * 7 + 3) / 4);
        out.write(0xD0);
        int bits = 0;
        int acc = 0;
        for (char c : sender.toCharArray()) {
            acc |= (c & 0x7F) << bits;
            for (bits += 7; bits >= 8; bits -= 8) {
                out.write(acc & 0xFF);
                acc >>= 8;
            }
        }
        if (bits > 0) {
            out.write(acc);
        }
    }
}

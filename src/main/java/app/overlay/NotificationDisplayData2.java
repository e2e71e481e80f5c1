package app.overlay;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable trio of display strings. equals compares all three fields in declaration order.
 */
public final class NotificationDisplayData2 {
    public final String directionSign;
    public final String amountFormatted;
    public final String counterpartySubtitle;

    public NotificationDisplayData2(String directionSign, String amountFormatted, String counterpartySubtitle) {
        this.directionSign = directionSign;
        this.amountFormatted = amountFormatted;
        this.counterpartySubtitle = counterpartySubtitle;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NotificationDisplayData2)) {
            return false;
        }
        NotificationDisplayData2 that = (NotificationDisplayData2) other;
        if (!Intrinsics.areEqual(this.directionSign, that.directionSign)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.amountFormatted, that.amountFormatted)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.counterpartySubtitle, that.counterpartySubtitle)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.directionSign.hashCode();
        // Uses the same 31-multiplier scheme as CategoryItem2: (sign*31 + amount)*31 + subtitle.
        // With each field hashing to 1: (31+1)*31+1 = 993. A null field throws
        // NullPointerException.
        return this.counterpartySubtitle.hashCode() + (((result * 31) + this.amountFormatted.hashCode()) * 31);
    }

    @Override
    public String toString() {
        return "NotificationDisplayData(directionSign=" + this.directionSign + ", amountFormatted=" + this.amountFormatted + ", counterpartySubtitle=" + this.counterpartySubtitle + ')';
    }
}

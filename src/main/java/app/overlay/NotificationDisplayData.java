package app.overlay;

import kotlin.jvm.internal.Intrinsics;

/**
 * amountFormatted and counterpartySubtitle are required; directionSign may be null.
 */
public final class NotificationDisplayData {

    public final String directionSign;

    public final String amountFormatted;

    public final String counterpartySubtitle;

    public NotificationDisplayData(String directionSign, String amountFormatted, String counterpartySubtitle) {
        // A null amount or subtitle throws at construction rather than later in hashCode.
        Intrinsics.checkNotNullParameter(amountFormatted, "amountFormatted");
        Intrinsics.checkNotNullParameter(counterpartySubtitle, "counterpartySubtitle");
        this.directionSign = directionSign;
        this.amountFormatted = amountFormatted;
        this.counterpartySubtitle = counterpartySubtitle;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NotificationDisplayData)) {
            return false;
        }
        // areEqual treats two null signs as equal.
        if (!Intrinsics.areEqual(this.directionSign, ((NotificationDisplayData) other).directionSign)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.amountFormatted, ((NotificationDisplayData) other).amountFormatted)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.counterpartySubtitle, ((NotificationDisplayData) other).counterpartySubtitle)) {
            return false;

        }
        return true;
    }

    /**
     * With a null sign this reduces to amount*31 + subtitle.
     */
    public int hashCode() {
        // directionSign may be null
        return this.counterpartySubtitle.hashCode() + ((this.amountFormatted.hashCode() + ((this.directionSign == null ? 0 : this.directionSign.hashCode()) * 31)) * 31);
    }

    public String toString() {
        return "NotificationDisplayData(directionSign=" + this.directionSign + ", amountFormatted=" + this.amountFormatted + ", counterpartySubtitle=" + this.counterpartySubtitle + ")";
    }
}

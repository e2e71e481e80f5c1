package app.overlay

/** What SmsReceiver.parseTransaction reads out of a message. */
class TransactionDetails(val sign: String, val amount: String, val description: String)

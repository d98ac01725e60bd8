/**
 * Stand-in for the SMS billing helper's result callback (see SmsConnection). It is not the
 * helper's own code; SmsController implements it.
 */
public interface Callback {
    /**
     * Reports whether the message was sent (and so paid for).
     */
    void handleSend(boolean sent);
}

/**
 * Stand-in for the SMS billing helper that SmsController uses to send purchase messages. It is
 * not the helper's own code and sends nothing: every send is answered as not sent, at once
 * (handleSend(false) on the caller's thread, as SmsController itself does when a send fails), so
 * nothing is ever paid for. (It is not final, so that a test can hand SmsController a connection
 * of its own.)
 */
public class SmsConnection {
    private Callback callback;

    public SmsConnection(Callback callback) {
        this.callback = callback;
    }

    public void open(String url) {
    }

    public void send(String address, String text, Object extra) {
        this.callback.handleSend(false);
    }
}

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the billing service (not rebuilt here). It answers unpaid: requestPay returns
 * false and tells the listener false. Only a test's own call to setPaid may switch it to paid.
 */
public class PayManager {
    private static PayManager instance;
    private boolean paid = false;

    public static PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }

    /** For tests only: switches the answer of every later request. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean requestPay(MIDlet midlet, GameCanvas canvas, int amount, String record, ResultListener listener) {
        if (listener != null) {
            listener.onResult(paid);
        }
        return paid;
    }
}

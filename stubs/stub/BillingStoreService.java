// Stands in for the app store's in-app billing service and its purchase screen: every purchase is
// answered as not paid, unless a test calls answerPaid(true).
package stub;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStoreService extends Service {
    private static boolean paid;

    /** Test only: makes the store answer purchases as paid (true) or not paid (false). */
    public static void answerPaid(boolean value) {
        paid = value;
    }

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code != 1) {
                return false;
            }
            Bundle request = data.readBundle(getClass().getClassLoader());
            Intent result = new Intent();
            if (paid) {
                try {
                    JSONObject purchase = new JSONObject();
                    purchase.put("productId", request.getString("productId"));
                    purchase.put("developerPayload", request.getString("developerPayload"));
                    purchase.put("orderId", Long.toHexString(System.nanoTime()));
                    result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                result.putExtra("RESPONSE_CODE", 1);
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", new Intent(BillingStoreService.this, PurchaseScreen.class)
                    .putExtra("paid", paid).putExtra("result", result));
            reply.writeBundle(answer);
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The store's purchase screen: returns the answer the service put in its intent. */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent result = getIntent().getParcelableExtra("result");
            setResult(getIntent().getBooleanExtra("paid", false) ? RESULT_OK : RESULT_CANCELED, result);
            finish();
        }
    }
}

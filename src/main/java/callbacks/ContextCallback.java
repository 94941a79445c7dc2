/*
 * Posts work to the main thread of a context, so a restore that ends on a worker moves its queue on there.
 */
package callbacks;

import android.content.Context;
import android.os.Handler;

public class ContextCallback {
    private final Context context;

    public ContextCallback(Context context) {
        this.context = context;
    }

    public void post(Runnable step) {
        new Handler(context.getMainLooper()).post(step);
    }
}

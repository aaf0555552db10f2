/*
 * Keeps one process-wide Volley RequestQueue and gives every queued request the same retry policy
 * and a tag. getInstance must run before cancelAll, because cancelAll reads the static instance
 * directly. The queue is created once from the application context, so the stored context is the
 * application's rather than the caller's.
 */
package ir.melnolor.sdk;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;

/** A singleton class to maintain the global request queue
 */
public final class RequestManager {

    private static RequestManager instance;
    private RequestQueue requestQueue;
    private Context context;

    private RequestManager(Context context) {
        this.context = context.getApplicationContext();
        getRequestQueue();
    }

    /** returns or creates the instance of RequestQueue
     *
     * @return RequestQueue
     */
    private RequestQueue getRequestQueue() {
        if(requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this.context.getApplicationContext());
            VolleyLog.DEBUG = true;
        }

        return requestQueue;
    }

    /** adds the request to the queue
     *
     * @param request request object
     * @param tag tag for this request
     * @param <T> {@link Request} object of specified type T
     */
    public final <T> void addToRequestQueue(Request<T> request, String tag) {
        // The timeout is 5000 ms with 0 retries, so a request with no answer in five seconds fails
        // once and goes straight to its error listener; with zero retries the backoff multiplier
        // has no effect.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag groups requests so they can be dropped together through cancelAll;
        // AccountActivity uses "AccountHelper" and cancels that tag in onDestroy.
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    /** returns singleton instance of {@link RequestManager}
     *
     * @param context to be passed
     * @return instance of {@link RequestManager}
     */
    public static synchronized RequestManager getInstance(Context context) {
        if(instance == null) {
            instance = new RequestManager(context);
        }

        return instance;
    }

    /** cancels all the {@link Request} with the specified tag from the queue
     *
     * @param tag identifier for the requested to be cancelled
     */
    public static void cancelAll(String tag) {
        instance.getRequestQueue().cancelAll(tag);
    }
}

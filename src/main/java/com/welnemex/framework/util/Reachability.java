/*
 * Checks in the background whether a fixed host answers an HTTP GET within about four seconds, and
 * tells a listener the result on the UI thread. Each factory sets the listener, host and context,
 * then executes the task with the host. doInBackground first checks the network state. It then
 * runs the request on its own thread and polls a volatile flag that thread sets.
 */
package com.welnemex.framework.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class Reachability extends AsyncTask<String, Void, Boolean> {
    /* Called on the UI thread with the result of the reachability check and the host that was checked */

    public interface ReachabilityListener {
        public void onReachabilityResult(boolean reachable, String host);
    }


    protected String host;

    private Context context;
    protected ReachabilityListener listener;
    /**
     * Written by the request thread and read by the polling loop in doInBackground; volatile so
     * the loop sees the write without locking.
     */
    private volatile boolean exists;

    private Reachability() {
    }

    /**
     * Fields are set before execute because doInBackground reads context and onPostExecute reads
     * listener and host; execute must be called from the UI thread.
     */
    public static Reachability startCAPServerReachableCheckWithListener(ReachabilityListener listener, Context context) {
        final Reachability rc = new Reachability();
        rc.listener = listener;
        rc.host = "https://capserver.example";
        rc.context = context;
        rc.execute(rc.host);
        return rc;
    }


    public static Reachability startChromaCloudReachableCheckWithListener(ReachabilityListener listener, Context context) {
        final Reachability rc = new Reachability();
        rc.listener = listener;
        rc.host = "https://www.heroku.com";
        rc.context = context;
        rc.execute(rc.host);
        return rc;
    }


    @Override
    final protected Boolean doInBackground(final String... hostnames) {
        Boolean reachable;
        exists = false;
        if (isOnline(context)) {
            // A separate thread lets the wait be capped by polling, since the blocking execute
            // below has no timeout of its own here.
            Thread t = new Thread() {
                public void run() {
                    HttpGet requestForTest = new HttpGet(hostnames[0]);
                    DefaultHttpClient client = new DefaultHttpClient();
                    try {
                        // Any response, whatever its status code, counts as reachable; only an
                        // exception leaves the flag false.
                        client.execute(requestForTest); // can last...for...ever

                        exists = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        exists = false;
                    } finally {
                        client.getConnectionManager().shutdown();
                    }

                }
            };
            t.start();
            // poll for the request result, giving up after about 4 seconds
            int timeElapsed = 0;
            try {
                // At most 40 sleeps of 100 ms, and the counter grows only while the flag is unset;
                // a response after 250 ms ends the loop on the third check, about 300 ms in.
                while (!exists && timeElapsed < 4000) {
                    Thread.sleep(100);
                    if (!exists) {
                        timeElapsed += 100;
                    }
                }
            } catch (InterruptedException e) {

            } catch (Throwable e) {

            } finally {
                // Reads the flag once, when the loop ends or is interrupted; a response arriving
                // later does not change the returned value.
                reachable = exists;
            }
        } else {
            reachable = false;

        }
        return reachable;
    }

    /**
     * Runs on the UI thread and calls the listener without a null check, so every factory must be
     * given one.
     */
    protected void onPostExecute(Boolean result) {
        Log.d("Reach", "exists is " + result);

        this.listener.onReachabilityResult(result, this.host);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * A null active network, or one neither connected nor connecting, gives false.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());

    }

}

/*
 * Qt activity that hosts the app and links it through broadcasts to a separate VPN service. Native
 * code calls the public methods to store connection settings, obtain VPN consent, and start or
 * stop the service. State, traffic and service-destroy broadcasts are forwarded to static native
 * callbacks, but only while the native side has enabled forwarding. Connection settings wait in
 * fields between startSoftEtherVpnService and startSoftEtherVpn, because the system consent dialog
 * can interrupt the flow, which then resumes in onActivityResult. On creation the activity also
 * passes any launch URI to native code and reads the install referrer on a background thread until
 * one read succeeds.
 */
package com.brabevik.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.qtproject.qt5.android.bindings.QtActivity;

public class AppActivity extends QtActivity
{
    /**
     * Request code that ties the VPN consent dialog result back to onActivityResult.
     */
    private static final int VPN_REQUEST_CODE = 1;
    private static final String ACTION_SOFTETHER_CONNECT = "esoftether.connect";
    private static final String ACTION_SOFTETHER_DISCONNECT = "esoftether.disconnect";
    private static final String PROTOCOL_SOFTETHER = "SOFTETHER";
    /**
     * Used both as the error code passed to onErrorOccurred and as the request code of the
     * notification permission request.
     */
    private static final int PERMISSION_DENIED = 1;
    /**
     * Action strings that must match the ones the VPN service broadcasts.
     */
    private static final String FILTER_SOFTETHER_STATE_CHANGED = "filter.esoftether.state.changed";
    private static final String FILTER_SOFTETHER_STATE_GET = "filter.esoftether.state.get";
    private static final String FILTER_SOFTETHER_TRAFFIC_CHANGED = "filter.esoftether.traffic.changed";
    private static final String FILTER_SOFTETHER_SERVICE_DESTROY = "filter.esoftether.service.destroy";

    private String m_host;
    private String m_username;
    private String m_password;
    private String m_filename;
    private int m_port;
    private String m_hubname;
    private int m_authtype;
    private int m_maxconnection;
    private int m_udpacceleration;
    private int m_activitytimeout;

    private String m_config;
    private String m_country;
    /**
     * Set when receivers are registered in onCreate or onResume and cleared in onPause. This stops
     * a second registration while one is active.
     */
    private boolean m_isRegisterReceiver = false;
    /**
     * Starts false, so every broadcast is dropped until native code calls
     * setBroadcastReceiverEnabled(true).
     */
    private boolean m_broadcastReceiverEnabled = false;
    private String m_lastIntent;

    /**
     * Stays null until a referrer read succeeds within this activity instance.
     */
    private String utmTags;
    private final String prefKey = "checkedInstallReferrer";
    private final int REQUEST_POST_NOTIFICATIONS = 1;
    /**
     * A single worker thread, so referrer lookups run one at a time, off the main thread.
     */
    private final Executor backgroundExecutor = Executors.newSingleThreadExecutor();

    void checkInstallReferrer() {
        try
        {
            // The flag is stored in this activity's private preferences. Once true, no lookup is
            // made again.
            boolean checkedInstallReferrer = getPreferences(MODE_PRIVATE).getBoolean(prefKey, false);
            if (checkedInstallReferrer) {
                return;
            }
            final InstallReferrerClient referrerClient =
                    InstallReferrerClient.newBuilder(this).build();

            // Exceptions from building the client are printed and swallowed, so a failure here
            // never blocks onCreate.
            backgroundExecutor.execute(() -> getInstallReferrerFromClient(referrerClient));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void getInstallReferrerFromClient(InstallReferrerClient referrerClient) {

        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                try
                {
                    // Only the OK branch sets the preference flag. FEATURE_NOT_SUPPORTED and
                    // SERVICE_UNAVAILABLE leave it false, so the lookup repeats on the next
                    // onCreate.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            ReferrerDetails response = null;
                            try {
                                response = referrerClient.getInstallReferrer();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                // Returns with the flag still unset, so a later launch retries.
                                return;
                            }
                            final String referrerUrl = response.getInstallReferrer();
                            Log.i("getInstallReferrerFromClient referrerUrl", referrerUrl);
                            utmTags = referrerUrl;
                            Log.i("getInstallReferrerFromClient utmTags", utmTags);
                            // commit writes synchronously on the listener thread before the
                            // connection is ended.
                            getPreferences(MODE_PRIVATE).edit().putBoolean(prefKey, true).commit();
                            referrerClient.endConnection();
                            break;

                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            Log.i("getInstallReferrerFromClient referrerUrl", "FEATURE_NOT_SUPPORTED");
                            break;

                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            Log.i("getInstallReferrerFromClient referrerUrl", "SERVICE_UNAVAILABLE");
                            break;
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });


    }

    /**
     * Returns null on any launch after the first successful read, because the stored flag skips
     * the lookup that would fill utmTags.
     */
    public String getUtmTags()
    {
        return utmTags;
    }

    public void getLastState()
    {
        // Sends the broadcast and returns at once. Any answer has to arrive as one of the actions
        // the receiver handles.
        Intent intent = new Intent(FILTER_SOFTETHER_STATE_GET);
        sendBroadcast(intent);
    }

    public int getDeviceType()
    {
        // The same resource decides in onCreate whether the orientation is locked. A value of 0
        // means portrait.
        return getResources().getInteger(R.integer.device_type);
    }


    public String getLatsIntent()
    {
        // Filled only in onCreate. URIs delivered later through onNewIntent go to onOpenIntent but
        // are not stored here.
        return m_lastIntent;
    }

    public void setBroadcastReceiverEnabled(boolean broadcastReceiverEnabled)
    {
        m_broadcastReceiverEnabled = broadcastReceiverEnabled;
    }

    BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts received while disabled are discarded, not queued.
            if(!m_broadcastReceiverEnabled) {

                Log.d("AppActivity onReceive","disabled!");
                return;
            }

            String action = intent.getAction();
            if ( action == FILTER_SOFTETHER_STATE_CHANGED )
            {
                try
                {
                    String state = intent.getStringExtra("state");
                    // A broadcast without a "state" extra is ignored.
                    if(state != null)
                    {
                        Log.d("AppActivity onReceive", "filter.esoftether.state.changed");
                        onNetworkStateChanged(state, PROTOCOL_SOFTETHER);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            } else if(action == FILTER_SOFTETHER_TRAFFIC_CHANGED)
            {
                try
                {
                    // A missing extra counts as 0 bytes.
                    long incoming = intent.getLongExtra("incoming", 0);
                    long outgoing = intent.getLongExtra("outgoing", 0);
                    onTraficChanged(incoming, outgoing);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            } else if(action == FILTER_SOFTETHER_SERVICE_DESTROY)
            {
                try
                {
                    Log.d("AppActivity onReceive", "filter.esoftether.service.destroy");
                    onServiceDestroy();
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    // Android 14+ requires an explicit export flag when registering receivers
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // Not exported: only the system and this app's own processes can reach the receiver.
        int receiverFlags = Context.RECEIVER_NOT_EXPORTED;
        // On older levels the plain two-argument overload is used, so receiverFlags is unused
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            return super.registerReceiver(receiver, filter, receiverFlags);
        }
        else
            return super.registerReceiver(receiver, filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Together with the fullscreen layout flag and a transparent status bar, this lets the Qt
        // content draw behind the system bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);


        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        int type = getResources().getInteger(R.integer.device_type);
        if(type == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // This first registration goes through the registerReceiver override, so on TIRAMISU and
        // later the receivers are not exported.
        if(!m_isRegisterReceiver)
        {
            m_isRegisterReceiver = true;
            this.registerReceiver(m_broadcastReceiver, new IntentFilter(FILTER_SOFTETHER_STATE_CHANGED));
            this.registerReceiver(m_broadcastReceiver, new IntentFilter(FILTER_SOFTETHER_TRAFFIC_CHANGED));
            this.registerReceiver(m_broadcastReceiver, new IntentFilter(FILTER_SOFTETHER_SERVICE_DESTROY));
        }

        // A URI that launched the activity is both remembered and forwarded to native code.
        Intent intent = getIntent();
        Uri data = intent.getData();
        if(data != null)
        {
            m_lastIntent = data.toString();
            onOpenIntent(data.toString());
        }

        // Runs on every creation. The preference flag inside decides whether a lookup happens.
        checkInstallReferrer();
    }

    @Override
    protected void onRestart()
    {
        Log.d("AppActivity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        Log.d("AppActivity", "onResume");
        // After onCreate the flag is already true, so the first onResume skips this block.
        // Example: onCreate sets true, onResume skips, onPause clears it, the next onResume
        // registers through LocalBroadcastManager.
        if(!m_isRegisterReceiver)
        {
            LocalBroadcastManager.getInstance(this).registerReceiver(m_broadcastReceiver, new IntentFilter(FILTER_SOFTETHER_STATE_CHANGED));
            LocalBroadcastManager.getInstance(this).registerReceiver(m_broadcastReceiver, new IntentFilter(FILTER_SOFTETHER_TRAFFIC_CHANGED));
            LocalBroadcastManager.getInstance(this).registerReceiver(m_broadcastReceiver, new IntentFilter(FILTER_SOFTETHER_SERVICE_DESTROY));

            m_isRegisterReceiver = true;
        }
        super.onResume();
    }

    @Override
    public void onPause()
    {
        Log.d("AppActivity", "onPause");
        if(m_isRegisterReceiver)
        {
            // Removes the receiver from every LocalBroadcastManager filter it holds, then clears
            // the flag so onResume registers again.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(m_broadcastReceiver);

            m_isRegisterReceiver = false;
        }
        super.onPause();
    }

    @Override
    public void onStop()
    {
        Log.d("AppActivity", "onStop");
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the newest one.
        setIntent(intent);

        Uri data = intent.getData();
        if(data != null)
            onOpenIntent(data.toString());
    }

    public void startSoftEtherVpnService(String filename, String hostname, int port, String userName, String password, int authType, int maxConnections, int udpAcceleration, int activityTimeout, String hubname)
    {
        Log.d("AppActivity startSoftEtherVpnService", "start");

        try
        {
            // On TIRAMISU and later the notification permission is requested on each call. Its
            // result does not gate the VPN start, and any exception is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
                        PERMISSION_DENIED);
            }
        } catch (Exception ex){}

        // Kept in fields so startSoftEtherVpn can read them after the consent dialog returns.
        m_filename = filename;

        m_host = hostname;
        m_port = port;
        m_username = userName;
        m_password = password;
        m_hubname = hubname;
        m_authtype = authType;
        m_maxconnection = maxConnections;
        m_udpacceleration = udpAcceleration;
        m_activitytimeout = activityTimeout;

        Log.d("AppActivity startSoftEtherVpnService", "m_host: " + m_host + " m_port: " + m_port + " m_username: " + m_username + " m_hubname: " + m_hubname + " m_authtype: " + m_authtype + " m_maxconnection: " + m_maxconnection + " m_udpacceleration: " + m_udpacceleration + " m_activitytimeout: " + m_activitytimeout + " m_filename: " + m_filename);

        // A null return means consent already exists, so the service starts immediately. Otherwise
        // the consent dialog opens and the flow continues in onActivityResult.
        Intent prepareVpnService = VpnService.prepare(this);
        if (prepareVpnService != null)
        {
            startActivityForResult(prepareVpnService, VPN_REQUEST_CODE);
        } else {

            startSoftEtherVpn();
        }
    }

    public void startSoftEtherVpn()
    {
        Log.d("AppActivity startSoftEtherVpn", "start");
        // Only the username and host are checked. The other fields may still be null or 0.
        if(m_username != null && m_host != null)
        {
            Intent startIntent = new Intent(this, SoftetherVpnService.class);
            startIntent.setAction(ACTION_SOFTETHER_CONNECT);
            startIntent.putExtra("filename", m_filename);
            startIntent.putExtra("username", m_username);
            startIntent.putExtra("password", m_password);
            startIntent.putExtra("hostname", m_host);
            // These casts narrow the values. A port of 443 stays 443, but 40000 becomes -25536.
            // The byte extras hold -128 to 127, so 200 becomes -56.
            startIntent.putExtra("port", (short)m_port);
            startIntent.putExtra("hubname", m_hubname);
            startIntent.putExtra("authtype", (byte)m_authtype);
            startIntent.putExtra("maxconnection", (byte)m_maxconnection);
            startIntent.putExtra("udpacceleration", (byte)m_udpacceleration);
            startIntent.putExtra("activitytimeout", (byte)m_activitytimeout);
            startService(startIntent);
        } else {
            Log.d("AppActivity startSoftEtherVpn", "can't start: args invalid");
        }

    }

    public boolean stopSoftEtherVpn()
    {
        Log.d("AppActivity stopSoftEtherVpn", "start");
        // The disconnect action is delivered through startService, and the method returns true
        // whatever happens afterward.
        Intent stopIntent = new Intent(AppActivity.this, SoftetherVpnService.class);
        stopIntent.setAction(ACTION_SOFTETHER_DISCONNECT);

        startService(stopIntent);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the VPN consent result is handled. Result codes other than OK and CANCELED change
        // nothing.
        switch (requestCode) {
            case VPN_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    startSoftEtherVpn();
                } else if (resultCode == RESULT_CANCELED){

                    Log.d("AppActivity onErrorOccurred", "PERMISSION_DENIED");
                    // A declined consent reports error 1 and sends a disconnect to the service.
                    onErrorOccurred(PERMISSION_DENIED);
                    stopSoftEtherVpn();
                }
                break;
        }
    }

    /**
     * Static native callbacks. The receiver, onCreate and onNewIntent call them on the thread that
     * runs those methods.
     */
    public static native void onNetworkStateChanged(String state, String proto);
    public static native void onOpenIntent(String s);
    public static native void onErrorOccurred(int error);
    public static native void onServiceDestroy();
    public static native void onTraficChanged(long incoming, long outgoing);

    static List<ShortcutInfo> getShortcutList(ShortcutInfo shortcutInfo ) {
        // Wraps the single shortcut in a fixed-size list.
        return Arrays.asList(shortcutInfo);
    }

}

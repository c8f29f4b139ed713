/*
 * Runs a SoftEther VPN session through native libraries. A CONNECT intent has its extras packed
 * into a Bundle for native start, the returned socket is protected, native getConfig supplies the
 * addresses, and setup builds the tun interface and passes its file descriptor back to native
 * code. The public methods under the interface marker turn status codes and byte counts into state
 * changes, notifications and package-limited broadcasts. The last state is kept in m_lastState and
 * mirrored to the default SharedPreferences so that it survives a restart of the service. Wake
 * locks and a battery timer last from connect until disconnect or destroy.
 */
package com.brabevik.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class SoftetherVpnService extends VpnService {

    private final static String TAG = "SoftetherBrabevikVpnService";
    private final static String TAGWM = "eSoftetherVpnService_Wifi";
    private final static String TAGPM = "eSoftetherVpnService_Power";
    /**
     * Channel id used by every notification this service posts.
     */
    private final static String CHANNEL_ID = "excdevvpn.softether";
    private final static String CHANNEL_NAME = "BrabevikVPN SoftEther notification";

    /**
     * Broadcast actions; each outgoing intent is also limited to this app's package.
     */
    private final static String FILTER_SOFTETHER_SERVICE_DESTROY = "filter.esoftether.service.destroy";
    private final static String FILTER_SOFTETHER_STATE_CHANGED = "filter.esoftether.state.changed";
    private final static String FILTER_SOFTETHER_TRAFFIC_CHANGED = "filter.esoftether.traffic.changed";
    private final static String GET_CONNECTION_FILTER = "filter.esoftether.state.get";

    /**
     * Actions matched against the start intent in onStartCommand.
     */
    private final static String DISCONNECT_VPN = "esoftether.disconnect";
    private final static String CONNECT_VPN = "esoftether.connect";

    private SoftetherConfig m_config;
    private ParcelFileDescriptor m_vpnInterface;
    private Timer m_timer;
    /**
     * Last battery percentage seen by the timer, reset to 0 in onCreate.
     */
    private int m_battery;
    /**
     * Restored from preferences in onCreate and updated by setState and setStateClose.
     */
    private String m_lastState;
    private PowerManager.WakeLock m_wakeLockPower;
    private WifiManager.WifiLock m_wakeLockWifi;
    private String m_country = "";
    private String m_lastHost = "";
    /**
     * Running byte totals for the current session, reset to zero on each CONNECT.
     */
    private long m_incoming;
    private long m_outgoing;
    /**
     * Guards against registering the receiver twice and lets onDestroy unregister only after a
     * registration.
     */
    private boolean m_isRegisterReceiver = false;
    // NetworkCallback
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);

            Log.d(TAG, "[networkCallback] onAvailable");
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);

            Log.d(TAG, "[networkCallback] onLost");
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities nc) {
            super.onCapabilitiesChanged(network, nc);

            // Only logged here; the metered state does not change how the tunnel behaves.
            boolean notMetered = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);

            Log.d(TAG, "[networkCallback] onCapabilitiesChanged: " +  (notMetered ? "true" : "false"));
        }
    };

    /**
     * Answers a state query by broadcasting the current state again.
     */
    private BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            if (GET_CONNECTION_FILTER.equals(intent.getAction())) {
                Log.d(TAG, "[onReceive] GET_CONNECTION_FILTER");
                sendStatus(getLastStatus());
            }
        }
    };

    /**
     * On Android 14 and later, when the app targets 14 or later, a receiver must be registered
     * with an explicit export flag or the call throws, so this override passes RECEIVER_EXPORTED
     * there.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            return super.registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        else
            return super.registerReceiver(receiver, filter);
    }

    /**
     * Wake locks are reference counted by default, so the isHeld check keeps a second connect from
     * adding a count that would need a second release.
     */
    private void wakeLockAcquire() {
        if (m_wakeLockPower != null && !m_wakeLockPower.isHeld()) {
            m_wakeLockPower.acquire();

            Log.d(TAG, "[" + PowerManager.class.getSimpleName() + "] acquire");
        }

        if (m_wakeLockWifi != null && !m_wakeLockWifi.isHeld()) {
            m_wakeLockWifi.acquire();

            Log.d(TAG, "[" + WifiManager.class.getSimpleName() + "] acquire");
        }
    }

    /**
     * Releasing a lock that is not held throws, so each lock is released only while it is held.
     */
    private void wakeLockRelease() {
        if (m_wakeLockPower != null && m_wakeLockPower.isHeld()) {
            m_wakeLockPower.release();

            Log.d(TAG, "[" + PowerManager.class.getSimpleName() + "] release");
        }

        if (m_wakeLockWifi != null && m_wakeLockWifi.isHeld()) {
            m_wakeLockWifi.release();

            Log.d(TAG, "[" + WifiManager.class.getSimpleName() + "] release");
        }
    }

    /**
     * Returns early when the new state matches the last one, except ERROR_AUTH, so a failed
     * connect is still reported on each attempt.
     */
    private void setState(String state) {
        if (m_lastState == state && m_lastState != "ERROR_AUTH")
            return;

        m_lastState = state;
        // The old notification is cancelled first, so at most one state notification is shown.
        closeNotification();
        // DISCONNECTED and the error states post no notification, leaving none shown after
        // closeNotification.
        if (m_lastState == "CONNECTING") showNotification("Connecting");
        else if (m_lastState == "DISCONNECTED") ;
        else if (m_lastState == "CONNECTED") showNotification("Connected");
        else if (m_lastState == "RECONNECTING") showNotification("Reconnecting");

        // The state is saved before it is broadcast, so a receiver that asks again gets the same
        // value back.
        setLastStatus(m_lastState);
        sendStatus(m_lastState);
    }

    /**
     * Sets the state without the repeat check and without posting a notification.
     */
    private void setStateClose(String state) {
        m_lastState = state;
        closeNotification();
        setLastStatus(m_lastState);
        sendStatus(m_lastState);
    }

    private void sendStatus(String state) {
        Log.d(TAG, "[sendStatus] " + state);
        Intent intent = new Intent();
        intent.setAction(FILTER_SOFTETHER_STATE_CHANGED);
        intent.setPackage(getPackageName());
        intent.putExtra("state", m_lastState);
        sendBroadcast(intent);
    }

    /**
     * Sends the running totals, not the increments, so receivers can display the values directly.
     */
    private void sendTraffic() {
        Log.d(TAG, "[sendTraffic] " + m_incoming + " " + m_outgoing);
        Intent intent = new Intent();
        intent.setAction(FILTER_SOFTETHER_TRAFFIC_CHANGED);
        intent.setPackage(getPackageName());
        intent.putExtra("incoming", m_incoming);
        intent.putExtra("outgoing", m_outgoing);
        sendBroadcast(intent);
    }

    private void sendServiceDestroy() {
        Log.d(TAG, "[sendServiceDestroy]");
        Intent intent = new Intent();
        intent.setAction(FILTER_SOFTETHER_SERVICE_DESTROY);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Returns an empty string when no state has been saved yet.
     */
    private String getLastStatus() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        return pref.getString("lastStatus", "");
    }

    private void setLastStatus(String state) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("lastStatus", state);

        // commit writes synchronously before the broadcast that follows in setState.
        editor.commit();
    }

    /**
     * Posts notification id 1, the same id closeNotification cancels. Creating a channel whose id
     * already exists does not add a second channel.
     */
    private void showNotification(String state) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(channel);

        Intent notifyIntent = new Intent(getApplicationContext(), AppActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an AppActivity that is already running instead of
        // stacking a new one.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12, a PendingIntent must state whether it is mutable, so FLAG_MUTABLE is
        // added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flag |= PendingIntent.FLAG_MUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(SoftetherVpnService.this, 0, notifyIntent, flag);

        Notification notification = new NotificationCompat.Builder(this)
                .setSound(null)
                .setContentTitle("Brabevik")
                .setContentText(state + " to " + m_lastHost)
                .setColor(Color.parseColor("#E84729"))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setShowWhen(true)
                .setOngoing(true)
                .setAutoCancel(false)
                .setChannelId(CHANNEL_ID)
                .build();

        Log.d(TAG, "[showNotification] startForeground: " + state);

        mNotificationManager.notify(1, notification);
    }

    private void closeNotification() {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "[onCreate] start");

        // The locks are only created here; they are first held in wakeLockAcquire when a CONNECT
        // intent arrives.
        m_battery = 0;
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        m_wakeLockPower = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAGPM);

        WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        m_wakeLockWifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAGWM);
        ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(networkCallback);

        // Restores the state saved before the service last stopped, so a query after a restart
        // gets an answer.
        m_lastState = getLastStatus();

        if (!m_isRegisterReceiver) {
            // This three-argument overload bypasses the override above and registers the receiver
            // as not exported.
            registerReceiver(m_broadcastReceiver, new IntentFilter(DISCONNECT_VPN), RECEIVER_NOT_EXPORTED);
            registerReceiver(m_broadcastReceiver, new IntentFilter(GET_CONNECTION_FILTER), RECEIVER_NOT_EXPORTED);

            m_isRegisterReceiver = true;
        }
    }

    @Override
    public void onDestroy() {
        // Locks and the notification are cleared first, so they are released even if the native
        // stop below throws.
        wakeLockRelease();
        closeNotification();
        sendServiceDestroy();

        Log.d(TAG, "[onDestroy] begin. Current state: " + m_lastState);
        if (m_isRegisterReceiver) {
            try {
                // One call removes every filter registered for this receiver, which covers both
                // registrations made in onCreate.
                unregisterReceiver(m_broadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_isRegisterReceiver = false;
        }
        ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        if (m_timer != null) {
            try {
                m_timer.cancel();
                m_timer = null;
            } catch (Exception e) {
            }
        }

        try {
            // Exceptions from native stop are logged and ignored, so super.onDestroy always runs.
            boolean stopped = stop(1);
            Log.d(TAG, "[onDestroy] stopped: " + stopped);
        } catch (Exception e) {
            Log.d(TAG, "[onDestroy] stopped error: " + e.toString() + " " + e.getMessage());
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Upper-cases only the first character, e.g. "vendor x" becomes "Vendor x"; null or empty
     * input gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0)
            return "";
        char first = s.charAt(0);
        if (Character.isUpperCase(first))
            return s;
        else
            return Character.toUpperCase(first) + s.substring(1);
    }

    /**
     * With manufacturer "vendor" and model "vendor V2", the model already begins with the name and
     * "Vendor V2" is returned; with model "V2", the result is "Vendor V2" as well.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.toLowerCase().startsWith(manufacturer.toLowerCase()))
            return capitalize(model);

        return capitalize(manufacturer) + " " + model;
    }

    public static String currentOsVersion() {
        // The regex keeps the first "digits.digits" part, e.g. "8.1.0" becomes 8.1; a release
        // string such as "14" has no match, stays as it is and parses as 14.0. A string that does
        // not start with a number throws NumberFormatException.
        double currentOsVersion = Double.parseDouble(Build.VERSION.RELEASE.replaceAll("(\\d+[.]\\d+)(.*)", "$1"));
        String version = "";

        // Traced: 8.1 falls past each earlier test to "Android Oreo", and 14.0 gives "Android 14".
        // Any value below 4.1 is reported as Kit Kat.
        if (currentOsVersion >= 4.1 && currentOsVersion < 4.4)
            version = "Android Jelly Bean";
        else
            version = (currentOsVersion < 5.0 ? "Android Kit Kat" :
                    (currentOsVersion < 6.0) ? "Android Lollipop" :
                            (currentOsVersion < 7.0) ? "Android Marshmallow" :
                                    (currentOsVersion < 8.0) ? "Android Nougat" :
                                            (currentOsVersion < 9.0) ? "Android Oreo" :
                                                    (currentOsVersion < 10.0) ? "Android Pie" :
                                                            (currentOsVersion >= 10.0) ? "Android " + ((int) currentOsVersion) :
                                                                    "Unsupported");

        return version;
    }

    /**
     * Only builds a path inside the cache directory; the file itself is not created here.
     */
    public String prepareLog() {
        return new File(getCacheDir(), "softether.log").toString();
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so a null receiver only returns the latest
     * battery intent and registers nothing.
     */
    public Intent getBatteryIntent(BroadcastReceiver receiver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            return super.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), RECEIVER_EXPORTED);
        else
            return super.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Both battery helpers return -1 when the extra is missing.
     */
    public static int getScale(Intent intentBattery) {
        return intentBattery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    }

    public static int getLevel(Intent intentBattery) {
        return intentBattery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Disconnect path: stops the native session, cancels the timer and releases the locks.
        // START_NOT_STICKY keeps the system from restarting the service for this intent.
        if (intent != null && DISCONNECT_VPN.equals(intent.getAction())) {
            closeNotification();
            try {
                boolean stopped = stop(0);
                if (m_timer != null) {
                    try {
                        m_timer.cancel();
                        m_timer = null;
                    } catch (Exception e) {
                    }
                }

                Log.d(TAG, "[onStartCommand] DISCONNECT: " + stopped);
                wakeLockRelease();
            } catch (Exception e) {
                Log.d(TAG, "[onStartCommand] DISCONNECT ERROR: " + e.toString() + " " + e.getMessage());
                e.printStackTrace();
            }
            return START_NOT_STICKY;
        }
        else if (intent != null && CONNECT_VPN.equals(intent.getAction())) {
            // Totals restart at zero for each new session.
            m_incoming = 0;
            m_outgoing = 0;

            wakeLockAcquire();

            Bundle nconfig = new Bundle();

            m_country = intent.getStringExtra("country");
            m_lastHost = intent.getStringExtra("hostname");
            short port = intent.getShortExtra("port", (short)0);

            Log.d(TAG, "[onStartCommand] CONNECT " + m_lastHost + ":" + port);

            nconfig.putString("hostname", m_lastHost);
            nconfig.putShort("port", port);
            // Defaults when extras are missing: 4 for maxconnection and 2 for authtype. Encryption
            // is always on; compression and half connection are always off.
            nconfig.putByte("maxConnection", intent.getByteExtra("maxconnection", (byte)4));
            nconfig.putBoolean("useEncrypt", true);
            nconfig.putBoolean("useCompress", false);
            nconfig.putBoolean("halfConnection", false);
            nconfig.putString("hubname", intent.getStringExtra("hubname"));
            nconfig.putString("username", intent.getStringExtra("username"));
            nconfig.putString("password", intent.getStringExtra("password"));
            nconfig.putByte("authType", intent.getByteExtra("authtype", (byte)2));

            String osBuild = Build.DISPLAY;
            String deviceName = getDeviceName();
            String osName = currentOsVersion();

            String fileLog = intent.getStringExtra("filename");
            if (fileLog == null || fileLog.isEmpty())
                fileLog = prepareLog();
            // The log path is set before native start is called; without a "filename" extra it
            // falls back to the cache path.
            setLogFilePath(fileLog);

            nconfig.putString("deviceName", deviceName);
            nconfig.putString("osName", osName);
            nconfig.putString("osBuild", osBuild);
            // UDP acceleration is on only when the extra equals exactly 1; any other value,
            // including the default 0, turns it off.
            nconfig.putBoolean("udpAccelerationEnabled", intent.getByteExtra("udpacceleration", (byte)0) == 1);
            // The "activitytimeout" extra is passed to native code under the key "tcpreadtimeout".
            nconfig.putByte("tcpreadtimeout", intent.getByteExtra("activitytimeout", (byte)0));

            Log.d(TAG, "[onStartCommand] osName: " + osName);
            Log.d(TAG, "[onStartCommand] osBuild: " + osBuild);
            Log.d(TAG, "[onStartCommand] deviceName: " + deviceName);
            Log.d(TAG, "[onStartCommand] fileLog: " + fileLog);

            // A negative result is reported as ERROR_AUTH, and the locks taken above are released.
            int socket = start(nconfig);
            if (socket < 0) {
                Log.d(TAG, "[onStartCommand] Can't connect");
                setState("ERROR_AUTH");
                wakeLockRelease();
                return START_NOT_STICKY;
            }

            // protect lets this socket's traffic bypass the VPN, so the tunnel's own connection is
            // not routed back into the tunnel.
            onCreateSocket(socket);

            m_config = getConfig();
            if (m_config == null) {
                Log.d(TAG, "[onStartCommand] Can't get config");
                setState("ERROR");
                wakeLockRelease();
                return START_NOT_STICKY;
            }

            if (!setup()) {
                setState("ERROR");
                wakeLockRelease();
                return START_NOT_STICKY;
            }

            // Starts with no delay and repeats every 60 seconds. For example, level 45 with scale
            // 100 gives 45; level is a float, so the division keeps its fraction until the int
            // cast. Any exception in a tick is swallowed, so the timer keeps running.
            m_timer = new Timer();
            m_timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        Intent objIntent = getBatteryIntent(null);
                        int scale = getScale(objIntent);
                        float level = getLevel(objIntent);
                        int perclevel = (int)(level * 100 / scale);
                        if (m_battery != perclevel) {
                            m_battery = perclevel;

                            Log.w(TAG, "[timer charging] battery level: " + perclevel + "%");
                        }
                    } catch (Exception e) {
                    }
                }
            }, 0, 60 * 1000);
        }

        // Returned after a successful connect and for a null or unknown intent; a sticky restart
        // delivers a null intent, which reaches this point without connecting.
        return START_STICKY;
    }


    /**
     * Needs m_config from getConfig. getByAddress accepts only 4- or 16-byte arrays and throws
     * UnknownHostException for any other length, which is rethrown unchecked.
     */
    private boolean setup() {
        try {
            Builder builder = new Builder();
            InetAddress assignedIpAddress;
            assignedIpAddress = InetAddress.getByAddress(m_config.assignedIpAddress());

            InetAddress dnsServerIpAddress;
            dnsServerIpAddress = InetAddress.getByAddress(m_config.dnsServerIpAddress());

            int prefixLength = Integer.bitCount(ByteBuffer.wrap(m_config.subnetMask()).getInt());

            builder.addAddress(assignedIpAddress, prefixLength);
            // The default route sends all IPv4 traffic into the tunnel.
            builder.addRoute("0.0.0.0", 0);
            builder.addDnsServer(dnsServerIpAddress);

            // The descriptor is put in blocking mode before it is handed to native code.
            builder.setBlocking(true);
            builder.setMtu(m_config.mtu());

            Log.d(TAG, "[setup] assignedIpAddress : " + assignedIpAddress.toString());
            Log.d(TAG, "[setup] dnsServerIpAddress: " + dnsServerIpAddress.toString());
            Log.d(TAG, "[setup] subnetMask        : " + m_config.subnetMask().toString());
            Log.d(TAG, "[setup] prefixLength      : " + prefixLength);

            // establish returns null when the app has not been prepared as a VPN, and that is
            // reported as ERROR by the caller.
            m_vpnInterface = builder.establish();
            if (m_vpnInterface == null) {
                Log.d(TAG, "[setup] Can't create vpn interface");
                return false;
            }

            // Native code gets only the raw descriptor; m_vpnInterface stays the owner and is
            // closed in onClose.
            setFileDescriptor(m_vpnInterface.getFd());

            return true;
        } catch (UnknownHostException e) {
            Log.d(TAG, "[setup] Can't setup tunnel : " + e);
            throw new RuntimeException(e);
        }
    }


    // **** INTERFACE

    public void onCreateSocket(int socket) {
        Log.d(TAG, "[onCreateSocket] socket [ " + socket + " ] protected: " + protect(socket));
    }

    /**
     * Maps native status codes 0 to 3 onto state names; any other code is ignored.
     */
    public void onStatusChanged(int status) {
        if (status == 0) {
            Log.d(TAG, "[onStatusChanged] Unconnected");
            setState("DISCONNECTED");
        } else if (status == 1) {
            Log.d(TAG, "[onStatusChanged] Connecting");
            setState("CONNECTING");
        } else if (status == 2) {
            Log.d(TAG, "[onStatusChanged] Connected");
            setState("CONNECTED");
        } else if (status == 3) {
            Log.d(TAG, "[onStatusChanged] Reconnecting");
            setState("RECONNECTING");
        }
    }

    /**
     * Adds to the session total and broadcasts at once, so one broadcast is sent per update.
     */
    public void onUpdateIncoming(long incoming) {
        m_incoming += incoming;
        sendTraffic();
    }

    public void onUpdateOutgoing(long outgoing) {
        m_outgoing += outgoing;
        sendTraffic();
    }

    /**
     * Nulls the interface after closing it, so a second call does nothing.
     */
    public void onClose() {
        try {
            Log.d(TAG, "[onClose] closing. Current state: " + m_lastState);

            if (m_vpnInterface != null) {
                m_vpnInterface.close();
                m_vpnInterface = null;
            }
        } catch (IOException e) {
            Log.d(TAG, "[onClose] Can't close tun: " + e);
        }
    }

    // **** NATIVE
    private native int start(Bundle config);
    private native boolean stop(int version);
    private native SoftetherConfig getConfig();
    private native boolean setFileDescriptor(int fd);
    private native void setLogFilePath(String path);

    static {
        // Loaded once when the class is initialized, before any native method can run; a missing
        // library throws UnsatisfiedLinkError.
        System.loadLibrary("ssl_1_1");
        System.loadLibrary("crypto_1_1");

        System.loadLibrary("softethervpn");
    }

}

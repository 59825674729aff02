/*
 * Pairs this device with another participant over a Pusher presence channel and streams heart-rate
 * readings to it. Callers must run the steps in order: connect, then subscribe with a shared code,
 * then sendBPM. subscribeSucceeded fires only when the channel has exactly two members, and
 * startExperience then announces the device and listens for client-start. A received client-end,
 * or disconnect(), resets the shared flags and remembered code. Callers poll those flags through
 * the getters.
 */
package com.lanvefen.ingheartbeat.utils;

import android.util.Log;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PresenceChannel;
import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.User;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import java.util.Set;

import org.androidannotations.annotations.EBean;

/**
 * A singleton bean, so every injection point shares one connection, one channel and one set of
 * flags.
 */
@EBean(scope = EBean.Scope.Singleton)
public class PushUtils {

    private final String TAG = getClass().getName();

    /**
     * Default authorization endpoint for presence channels; the pusher.auth system property
     * overrides it.
     */
    private final String auth = "https://auth.example/auth";
    private final String cluster = "eu";

    private final String APP_KEY = "YOUR_PUSHER_APP_KEY";

    Pusher pusher;
    HttpAuthorizer authorizer;
    PresenceChannel pChannel;

    /**
     * An empty lastCode means no code is remembered, so the next subscribe call always proceeds.
     */
    String lastCode = "";

    boolean isConnected = false;
    boolean isSubscribed = false;
    boolean startReceived = false;
    boolean endReceived = false;
    /**
     * While true, the next sendBPM binds the client-end listener before sending.
     */
    boolean firstBPM = true;

    public PushUtils() {
        authorizer = new HttpAuthorizer(System.getProperty("pusher.auth", auth));
        PusherOptions options = new PusherOptions();
        options.setAuthorizer(authorizer);
        options.setCluster(cluster);
        // pusher.host and pusher.port point the connection at another server, such as a local stand-in.
        if (System.getProperty("pusher.host") != null) {
            options.setHost(System.getProperty("pusher.host"));
            // pusher.port must also be set whenever pusher.host is; Integer.parseInt(null) throws
            // NumberFormatException.
            options.setWsPort(Integer.parseInt(System.getProperty("pusher.port")));
            // Plain, unencrypted WebSocket transport is used for the override host.
            options.setEncrypted(false);
        }

        pusher = new Pusher(APP_KEY, options);
    }

    public void connect(final PusherStates pusherStates) {
        // Clears an end left over from the previous session so pollers do not see it immediately.
        if(endReceived){
            endReceived = false;
        }

        pusher.connect(new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(ConnectionStateChange connectionStateChange) {
                Log.d(TAG, "STATE: " + connectionStateChange.getCurrentState().toString());
                // Only the CONNECTED state notifies the caller; every other state change is just
                // logged.
                if (connectionStateChange.getCurrentState().equals(ConnectionState.CONNECTED)) {
                    isConnected = true;
                    pusherStates.connectionSucceeded();
                }
            }

            @Override
            public void onError(String message, String code, Exception e) {
                // Pusher may report an error without an exception, hence the generic message.
                if (e != null)
                    pusherStates.onError(e.getMessage());
                else
                    pusherStates.onError("Connection Error");
            }
        });
    }

    public void subscribe(String code, final PusherStates pusherStates) {
        // Repeating the last code does not resubscribe; it reports "Users <= 1" instead. A wrong
        // member count, client-end and disconnect() clear lastCode, so the code can be tried again.
        if (!lastCode.equals(code)) {
            lastCode = code;
            // Pusher requires the presence- prefix for presence channels, which carry a member
            // list. Code 1234 gives presence-inghb-1234.
            String channelName = "presence-inghb-" + code;

            Log.d(TAG, "Channel Name: " + channelName);
            // Leaves the previous channel first, so at most one presence channel is held at a
            // time.
            if (pChannel != null) pusher.unsubscribe(pChannel.getName());
            pChannel = pusher.subscribePresence(channelName, new PresenceChannelEventListener() {

                @Override
                public void onSubscriptionSucceeded(String channelName) {

                }

                @Override
                public void onEvent(String channel, String eventName, String data) {

                }

                @Override
                public void onAuthenticationFailure(String message, Exception e) {

                }

                @Override
                public void onUsersInformationReceived(String channelName, Set<User> users) {
                    Log.d(TAG, "USERS: " + users.size());
                    // The member list includes this device, so exactly two means one other
                    // participant. Any other count reports an error, leaves isSubscribed
                    // unchanged and lets the same code be tried again.
                    if (users.size() == 2) {
                        Log.d(TAG, "Connecting...");
                        isSubscribed = true;
                        pusherStates.subscribeSucceeded();
                        startExperience();
                    } else {
                        lastCode = "";
                        pusherStates.onError("Users != 2");
                    }
                }

                @Override
                public void userSubscribed(String channelName, User user) {

                }

                @Override
                public void userUnsubscribed(String channelName, User user) {

                }
            });
        } else {
            pusherStates.onError("Users <= 1");
        }
    }

    /**
     * Runs only after the two-member check passes, so pChannel is subscribed. Events named
     * client-* go straight to the other member. The bound client-start listener only sets
     * startReceived, which callers read via isStartReceived.
     */
    private void startExperience() {
        pChannel.trigger("client-connected", "{\"app\":\"ANDROID\"}");

        pChannel.bind("client-start", new PresenceChannelEventListener() {

            @Override
            public void onEvent(String channel, String eventName, String data) {
                Log.d(TAG, "Start Experience");
                startReceived = true;
            }

            @Override
            public void onAuthenticationFailure(String message, Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onSubscriptionSucceeded(String channelName) {

            }

            @Override
            public void onUsersInformationReceived(String channelName, Set<User> users) {

            }

            @Override
            public void userSubscribed(String channelName, User user) {

            }

            @Override
            public void userUnsubscribed(String channelName, User user) {

            }
        });
    }

    /**
     * pChannel must already exist, so subscribe has to have been called; otherwise the first line
     * that touches it throws NullPointerException.
     */
    public void sendBPM(final String bpm) {
        Log.d(TAG, "Sending....");
        // The client-end listener is bound once per session. firstBPM is reset by client-end or
        // disconnect(), so it is bound again next time.
        if(firstBPM) {
            pChannel.bind("client-end", new PresenceChannelEventListener() {

                @Override
                public void onEvent(String channel, String eventName, String data) {
                    // Resets the same state as disconnect(), but sets endReceived to true so
                    // pollers can tell the peer ended the session.
                    firstBPM = true;
                    lastCode = "";
                    isConnected = false;
                    isSubscribed = false;
                    startReceived = false;
                    endReceived = true;
                    pusher.disconnect();
                }

                @Override
                public void onAuthenticationFailure(String message, Exception e) {

                }

                @Override
                public void onSubscriptionSucceeded(String channelName) {

                }

                @Override
                public void onUsersInformationReceived(String channelName, Set<User> users) {

                }

                @Override
                public void userSubscribed(String channelName, User user) {
                    // bpm here is the value captured when this listener was bound, that is, the
                    // session's first reading. It is re-sent whenever a member joins.
                    pChannel.trigger("client-bpm", "{\"bpm\":\"" + bpm + "\"}");
                }

                @Override
                public void userUnsubscribed(String channelName, User user) {

                }
            });

            firstBPM = false;
        }
        // Every call sends its own reading, including the first, after the binding.
        pChannel.trigger("client-bpm", "{\"bpm\":\"" + bpm + "\"}");
    }

    /**
     * Unlike client-end, this leaves endReceived false, so pollers see no peer-ended session.
     */
    public void disconnect() {
        pusher.disconnect();
        firstBPM = true;
        lastCode = "";
        isConnected = false;
        endReceived = false;
        isSubscribed = false;
        startReceived = false;
    }

    //region Getters and Setters
    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

    public boolean isFirstBPM() {
        return firstBPM;
    }

    public void setFirstBPM(boolean firstBPM) {
        this.firstBPM = firstBPM;
    }

    public boolean isStartReceived() {
        return startReceived;
    }

    public void setStartReceived(boolean startReceived) {
        this.startReceived = startReceived;
    }

    public boolean isEndReceived() {
        return endReceived;
    }

    public void setEndReceived(boolean endReceived) {
        this.endReceived = endReceived;
    }
    //endregion

    public interface PusherStates {
        void connectionSucceeded();

        void subscribeSucceeded();

        void onError(String error);
    }
}

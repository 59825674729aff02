/*
 * Integration tests for PushUtils against a local PusherStub, which is started once on two
 * OS-chosen ports. System properties point clients at the stub, and joinAsPartner reads them back.
 * A second real Pusher client plays the partner on presence channel presence-inghb-<code>.
 * Callbacks from both clients arrive on other threads and are collected in the blocking queues
 * states and received. Tests poll those queues with 10 s timeouts, so a missing event fails as
 * null rather than hanging. After each test both clients disconnect, and the test waits for
 * DISCONNECTED so the next test's connect() starts from a closed connection.
 */
package com.lanvefen.ingheartbeat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PresenceChannel;
import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.User;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.util.HttpAuthorizer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import pusher.PusherStub;

@RunWith(RobolectricTestRunner.class)
public class PushUtilsTest {

    private static PusherStub stub;

    /**
     * PushUtils callbacks in arrival order, with errors stored as their message text, such as
     * "Users != 2".
     */
    private final BlockingQueue<String> states = new LinkedBlockingQueue<>();
    private final PushUtils.PusherStates recorder = new PushUtils.PusherStates() {
        @Override public void connectionSucceeded() { states.add("connected"); }
        @Override public void subscribeSucceeded() { states.add("subscribed"); }
        @Override public void onError(String error) { states.add(error); }
    };
    /**
     * What the partner sees: "joined" once its own subscription lists the members, any auth
     * failure message, and "event data" for the two client events it binds.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private PushUtils push;
    private Pusher partner;

    @BeforeClass
    public static void startStub() throws Exception {
        int wsPort = freePort(), authPort = freePort();
        System.setProperty("pusher.host", "127.0.0.1");
        System.setProperty("pusher.port", String.valueOf(wsPort));
        System.setProperty("pusher.auth", "http://127.0.0.1:" + authPort + "/auth");
        stub = new PusherStub(wsPort, authPort);
        stub.start();
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.stop();
    }

    @Before
    public void getPushUtils() {
        // Fetched afresh before each test, after the stub and properties are in place.
        push = PushUtils_.getInstance_(RuntimeEnvironment.getApplication());
    }

    @After
    public void disconnect() throws Exception {
        if (partner != null) partner.disconnect();
        push.disconnect();
        waitFor(() -> push.pusher.getConnection().getState() == ConnectionState.DISCONNECTED);
    }

    @Test
    public void pairsSendsBpmAndEndsOnPartnerEnd() throws Exception {
        PresenceChannel channel = joinAsPartner("1111");
        push.connect(recorder);
        assertEquals("connected", states.poll(10, TimeUnit.SECONDS));
        push.subscribe("1111", recorder);
        assertEquals("subscribed", states.poll(10, TimeUnit.SECONDS));
        assertEquals("client-connected {\"app\":\"ANDROID\"}", received.poll(10, TimeUnit.SECONDS));

        channel.trigger("client-start", "{}");
        waitFor(push::isStartReceived);

        push.sendBPM("70");
        push.sendBPM("72");
        // A duplicate subscription can repeat client-connected ahead of the first BPM, so that
        // message is skipped here.
        assertEquals("client-bpm {\"bpm\":\"70\"}", pollPast(received, "client-connected {\"app\":\"ANDROID\"}"));
        assertEquals("client-bpm {\"bpm\":\"72\"}", received.poll(10, TimeUnit.SECONDS));

        channel.trigger("client-end", "{}");
        waitFor(push::isEndReceived);
        assertFalse(push.isConnected());
    }

    @Test
    public void subscribeRetriesCodeAfterWrongMemberCountOrDisconnectButNotRepeated() throws Exception {
        push.connect(recorder);
        assertEquals("connected", states.poll(10, TimeUnit.SECONDS));
        push.subscribe("2222", recorder);
        assertEquals("Users != 2", states.poll(10, TimeUnit.SECONDS));
        joinAsPartner("2222");
        push.subscribe("2222", recorder);
        assertEquals("subscribed", pollPast(states, "Users != 2"));
        assertEquals("client-connected {\"app\":\"ANDROID\"}", received.poll(10, TimeUnit.SECONDS));
        push.subscribe("2222", recorder);
        assertEquals("Users <= 1", states.poll(10, TimeUnit.SECONDS));

        push.disconnect();
        waitFor(() -> push.pusher.getConnection().getState() == ConnectionState.DISCONNECTED);
        push.connect(recorder);
        assertEquals("connected", states.poll(10, TimeUnit.SECONDS));
        push.subscribe("2222", recorder);
        assertEquals("subscribed", pollPast(states, "connected"));
        assertEquals("client-connected {\"app\":\"ANDROID\"}", received.poll(10, TimeUnit.SECONDS));
    }

    private PresenceChannel joinAsPartner(String code) throws Exception {
        PusherOptions options = new PusherOptions().setHost("127.0.0.1").setEncrypted(false)
                .setWsPort(Integer.parseInt(System.getProperty("pusher.port")))
                .setAuthorizer(new HttpAuthorizer(System.getProperty("pusher.auth")));
        partner = new Pusher("partner", options);
        partner.connect();
        PresenceChannel channel = partner.subscribePresence("presence-inghb-" + code, new PresenceChannelEventListener() {
            @Override public void onUsersInformationReceived(String channelName, Set<User> users) { received.add("joined"); }
            @Override public void userSubscribed(String channelName, User user) { }
            @Override public void userUnsubscribed(String channelName, User user) { }
            @Override public void onAuthenticationFailure(String message, Exception e) { received.add(message); }
            @Override public void onSubscriptionSucceeded(String channelName) { }
            @Override public void onEvent(String channelName, String eventName, String data) { received.add(eventName + " " + data); }
        }, "client-connected", "client-bpm");
        assertEquals("joined", received.poll(10, TimeUnit.SECONDS));
        return channel;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port. The socket closes when the method returns, so the
        // stub can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // subscribe() can race the client's own resubscribe on CONNECTED, so the channel may be
    // subscribed twice and the answer to a subscription may come twice. Each connect() adds a
    // connection listener, so after a reconnect "connected" comes once per connect().
    private static String pollPast(BlockingQueue<String> queue, String repeated) throws InterruptedException {
        String message;
        do {
            message = queue.poll(10, TimeUnit.SECONDS);
        } while (repeated.equals(message));
        return message;
    }

    /**
     * Polls every 10 ms for up to 10 s and fails with "timed out". The condition is checked before
     * the deadline, so a condition that already holds passes at once.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}

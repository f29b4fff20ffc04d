/*
 * Delivers push messages through FirebaseMsgService as the messaging library would, follows the
 * posted notification into either MainActivity's push screen or PushAuthenticationActivity, and
 * checks the answer the test server receives. push() is the shared entry point: it passes host,
 * port and secret to the service and returns the notification's saved intent. Whether the app is
 * in the foreground decides which screen is the target, so tests call toBackground() or
 * newProcess() first. The service is created lazily and kept for the test, so a token given to
 * onNewToken is the one provisioning later sends.
 */
package com.cylalor.authcontrolmobilehl;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.cylalor.authcontrolmobilehl.fragment.NotProvisionedFragment;
import com.cylalor.authcontrolmobilehl.fragment.OtcFragment;
import com.cylalor.authcontrolmobilehl.fragment.PushFragment;
import com.cylalor.authcontrolmobilehl.push.PushAuthenticationActivity;
import com.cylalor.authcontrolmobilehl.service.FirebaseMsgService;
import com.cylalor.authcontrolmobilehl.stub.AuthServerStub.PushAnswer;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {
    private static final String SECRET = "Login to portal?";
    /**
     * Characters such as '+', '&' and '=' must survive the trip to the server, where this token
     * has to match exactly.
     */
    private static final String TOKEN = "t1:a+b&c=d";
    private FirebaseMsgService fcm;

    /** The app was closed; the notification opens it on the request, and Yes goes to inboundclient. */
    @Test
    public void requestApprovedOnPushScreen() throws Exception {
        // Registering the token before provisioning makes it the push id that is sent, in place of
        // PUSH_TOKEN.
        fcm().onNewToken(TOKEN);
        toBackground(provisioned());
        assertEquals(TOKEN, server.getLastProvisionPushId());
        newProcess();
        Intent open = push(SECRET);
        // With the app in the background, the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity app = startApp(open);
        assertTrue(screen(app) instanceof PushFragment);
        assertEquals(SECRET, text(app, R.id.tvMessageId));
        // Opening the request removes its notification.
        assertTrue(notifications().isEmpty());
        app.findViewById(R.id.bYesId).performClick();
        idle(1);
        // A yes answer also sends the push id as its code; see assertAnswer.
        assertAnswer("yes", TOKEN);
        assertTrue(screen(app) instanceof OtcFragment);
    }

    /** With the app in the foreground the request opens PushAuthenticationActivity; No answers no and leaves. */
    @Test
    public void requestDeniedOnAuthenticationActivity() {
        provisioned();
        Intent open = push(SECRET);
        assertEquals(PushAuthenticationActivity.class.getName(), open.getComponent().getClassName());
        PushAuthenticationActivity auth = Robolectric.buildActivity(PushAuthenticationActivity.class, open).setup().get();
        assertEquals(SECRET, ((TextView) auth.findViewById(R.id.textViewAuthMessage)).getText().toString());
        auth.findViewById(R.id.buttonAuthNo).performClick();
        idle(1);
        // No token was registered in this test, so the default PUSH_TOKEN is the push id.
        assertAnswer("no", PUSH_TOKEN);
        assertTrue(auth.isFinishing());
        // After answering, the activity finishes and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
    }

    /** A request without a secret leaves only Close, which goes back to the codes without answering. */
    @Test
    public void emptyRequestOnlyCloses() {
        toBackground(provisioned());
        MainActivity app = startApp(push(""));
        // An empty secret shows the generic authenticated text in place of a question.
        assertEquals(string(R.string.app_generalAuthenticated), text(app, R.id.tvMessageId));
        assertFalse(shown(app.findViewById(R.id.bYesId)) || shown(app.findViewById(R.id.bNoId)));
        app.findViewById(R.id.bCloseId).performClick();
        idle(1);
        assertTrue(screen(app) instanceof OtcFragment);
        // Close sends no answer to the server.
        assertTrue(server.getPushAnswers().isEmpty());
    }

    /** On a device that is not provisioned the request cannot load a configuration; Close still leaves. */
    @Test
    public void requestWithoutConfigurationCloses() {
        // There is no provision step, so no configuration exists.
        MainActivity app = startApp(push(SECRET));
        assertTrue(screen(app) instanceof PushFragment);
        app.findViewById(R.id.bCloseId).performClick();
        idle(1);
        assertTrue(screen(app) instanceof NotProvisionedFragment);
        // The drawer is unlocked again once the push screen is left.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, app.getDrawerLayout().getDrawerLockMode(GravityCompat.START));
    }

    private FirebaseMsgService fcm() {
        // Built once per test instance; JUnit 4 creates a new instance for each test, so no
        // service carries over between tests.
        if (fcm == null) fcm = Robolectric.buildService(FirebaseMsgService.class).create().get();
        return fcm;
    }

    private MainActivity provisioned() {
        // Server-string mode, so leaving the push screen returns to OtcFragment.
        server.addSite(SITE, false, false, true, true);
        return provision(SITE, USER, CODE);
    }

    private static void toBackground(MainActivity app) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(app);
        // Pause and then stop, in the order the platform uses, so the app is no longer in the
        // foreground.
        host.callActivityOnStop(app);
    }

    /** Delivers a message as FCM does and returns the intent of the one notification it shows. */
    private Intent push(String secret) {
        // Host and port point the service at the test server's SAS endpoint.
        fcm().onMessageReceived(new RemoteMessage.Builder("x").addData("host", "localhost")
                .addData("port", String.valueOf(server.getSasPort())).addData("secret", secret).build());
        List<Notification> shown = notifications();
        // Each test sends one message before this check, so exactly one notification is expected.
        assertEquals(1, shown.size());
        // The saved intent of the pending intent is what tapping the notification would start.
        Intent intent = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        // The push extra marks the intent as a request to show.
        assertTrue(intent.getBooleanExtra("push", false));
        return intent;
    }

    private static List<Notification> notifications() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void assertAnswer(String answer, String pushId) {
        assertEquals(1, server.getPushAnswers().size());
        PushAnswer sent = server.getPushAnswers().get(0);
        // All fields are joined into one string so a failure shows every one of them; the code
        // equals the push id only for yes and is otherwise null, and accepted must be true.
        assertEquals(answer + "|" + USER + "|" + pushId + "|" + ("yes".equals(answer) ? pushId : null) + "|true",
                sent.answer + "|" + sent.username + "|" + sent.pushId + "|" + sent.code + "|" + sent.accepted);
    }
}

/*
 * Drives MainActivity under Robolectric through setup, the settings password and its lockout,
 * pause, retry, forget, the diagnostic target and two guide dialogs. Each test checks the saved
 * profile, the service start and stop requests, the dialogs and the texts on screen. Static
 * helpers from Phone open the activity, reach the profile store and press dialog buttons. Several
 * tests seed the profile first through ProfileStore.change, or through the enrolledAndPaused
 * helper, and then open the activity on it.
 */
package dz.gsa.connect;

import static dz.gsa.connect.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import host.Host;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Runs Phone's shutdown after every test.
     */
    @After public void end() {
        shutdown();
    }

    /**
     * With no profile the screen shows its cards and no service is requested; once a profile with
     * a deviceId and paused false is stored, opening again must request a service start.
     */
    @Test public void opensWithCardsAndButtonsAndReconnectsWhenEnrolled() throws Exception {
        MainActivity activity = open().get();
        var screen = activity.getWindow().getDecorView();
        assertTrue(texts(screen).containsAll(java.util.List.of("GSA Connect", activity.getString(R.string.tagline),
                activity.getString(R.string.network), activity.getString(R.string.phone),
                activity.getString(R.string.diag_title), activity.getString(R.string.settings),
                activity.getString(R.string.update_check), activity.getString(R.string.update_installed, "0.1.9"))));
        // The setup label appears twice on an unenrolled screen.
        assertEquals(2, texts(screen).stream().filter(activity.getString(R.string.setup)::equals).count());
        assertNotNull(views(screen, ImageView.class).get(0).getDrawable());
        assertNull(startRequestedService());

        store().change(p -> p.put("networkId", NETWORK_ID).put("name", "Pixel").put("deviceId", "0".repeat(32)).put("paused", false));
        open();
        // The start request is waited for rather than checked at once.
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        assertNotNull(startRequestedService());
    }

    @Test public void setupChecksEnrollsAndStartsTheTunnel() throws Exception {
        // A non-null prepare result means VPN consent is not yet held, so setup must ask for it;
        // it is set again after the activity has opened.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        MainActivity activity = open().get();
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        click(activity, R.string.setup);
        var fields = views(dialogView(), EditText.class);
        // A network ID that is not hex keeps the dialog open and puts invalid_id on the field.
        fields.get(0).setText("not-hex");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.invalid_id), fields.get(0).getError().toString());
        assertTrue(dialog().isShowing());

        // Spaces and upper case are dropped on saving, the same trimming and lower-casing
        // ProfileStore.password applies to an attempt.
        fields.get(0).setText(" " + NETWORK_ID.toUpperCase() + " ");
        fields.get(1).setText("Atelier phone");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(NETWORK_ID, store().read().getString("networkId"));
        // The consent screen is started for a result; answering RESULT_OK lets enrollment finish,
        // which stores a 32-hex deviceId, a 64-hex token and the typed name.
        var consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("consent", consent.intent.getAction());
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        JSONObject profile = store().read();
        assertTrue(profile.getString("deviceId").matches("[a-f0-9]{32}"));
        assertTrue(profile.getString("token").matches("[a-f0-9]{64}"));
        assertEquals("Atelier phone", profile.getString("name"));
        assertNotNull(startRequestedService());
    }

    @Test public void setupOfAnUnknownNetworkShowsTheError() throws Exception {
        MainActivity activity = open().get();
        click(activity, R.string.setup);
        // A well-formed but unknown ID must end in the error toast, with no deviceId stored and no
        // service requested.
        views(dialogView(), EditText.class).get(0).setText("0000000000000000");
        answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> activity.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(store().read().has("deviceId"));
        assertNull(startRequestedService());
    }

    static MainActivity enrolledAndPaused() throws Exception {
        // Paused true keeps the launch from asking for the tunnel; checkedAt 5 is a non-zero value
        // the retry test expects reset to 0.
        store().change(p -> p.put("networkId", NETWORK_ID).put("name", "Pixel").put("deviceId", "2".repeat(32))
                .put("token", "3".repeat(64)).put("paused", true).put("checkedAt", 5));
        return open().get();
    }

    /**
     * Five wrong attempts, each showing wrong_password, close the dialog. A sixth open within the
     * lockout shows the same dialog object and a toast instead. After the main looper is idled for
     * five minutes, the network ID unlocks again.
     */
    @Test public void fiveWrongPasswordsLockSettingsForFiveMinutes() throws Exception {
        MainActivity activity = enrolledAndPaused();
        click(activity, R.string.settings);
        AlertDialog passwordDialog = dialog();
        EditText password = views(dialogView(), EditText.class).get(0);
        for (int attempt = 1; attempt <= 5; attempt++) {
            // The error is cleared first, so the wait sees this attempt's error and not the one
            // left by the previous attempt.
            password.setError(null);
            password.setText("wrong " + attempt);
            passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> password.getError() != null);
            assertEquals(activity.getString(R.string.wrong_password), password.getError().toString());
        }
        assertFalse(passwordDialog.isShowing());
        click(activity, R.string.settings);
        assertSame(passwordDialog, dialog());
        assertEquals(activity.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        unlock(activity, NETWORK_ID);
    }

    /**
     * Before any change, the network ID is the password. "short" is refused with the new_password
     * error; a longer value is saved and clears the field. Afterwards only the new value matches,
     * because ProfileStore.password checks a stored hash before it looks at the network ID.
     */
    @Test public void changedPasswordReplacesTheNetworkId() throws Exception {
        MainActivity activity = enrolledAndPaused();
        unlock(activity, NETWORK_ID);
        EditText newPassword = views(dialogView(), EditText.class).get(0);
        newPassword.setText("short");
        press(R.string.save_password);
        assertEquals(activity.getString(R.string.new_password), newPassword.getError().toString());
        newPassword.setText("kept-secret-42");
        press(R.string.save_password);
        await(() -> newPassword.getText().length() == 0);
        assertTrue(store().password("kept-secret-42"));
        assertFalse(store().password(NETWORK_ID));
    }

    /**
     * Retry must reset checkedAt from 5 to 0, clear paused and request the tunnel.
     */
    @Test public void retryResetsTheCheckAndStartsTheTunnel() throws Exception {
        MainActivity activity = enrolledAndPaused();
        unlock(activity, NETWORK_ID);
        press(R.string.retry);
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        assertEquals(0, profile().getLong("checkedAt"));
        assertFalse(profile().getBoolean("paused"));
        assertNotNull(startRequestedService());
    }

    /**
     * Pause stores paused true and stops ClientVpnService, and the screen shows the paused text.
     * Opening again and idling two seconds must request no service, so a paused profile stays off
     * across launches.
     */
    @Test public void pauseStopsTheTunnelAndLaunchStaysPaused() throws Exception {
        store().change(p -> p.put("networkId", NETWORK_ID).put("deviceId", "2".repeat(32)).put("paused", false));
        MainActivity activity = open().get();
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        startRequestedService();
        unlock(activity, NETWORK_ID);
        press(R.string.pause);
        assertTrue(profile().getBoolean("paused"));
        assertEquals(ClientVpnService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.paused), ((TextView) view(activity.getWindow().getDecorView(), activity.getString(R.string.paused))).getText().toString());
        open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app()).peekNextStartedService());
    }

    @Test public void forgetTellsTheServerAndWipesThePhone() throws Exception {
        // Starts from a live tunnel set up by TunnelTest, so forget must also reach the server and
        // the running service.
        MainActivity activity = TunnelTest.connect("Forgotten phone", true);
        JSONObject enrolled = profile();
        ClientVpnService service = ClientVpnService.instance;
        assertTrue(new File(app().getFilesDir(), "engine/config.json").isFile());
        unlock(activity, NETWORK_ID);
        press(R.string.forget);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The engine files are erased just after the profile, on the app's worker thread.
        File engine = new File(app().getFilesDir(), "engine");
        await(() -> !profile().has("deviceId") && !engine.exists());
        // An empty object: ProfileStore.read returns one when the file is gone, and forget deletes
        // that file.
        assertEquals(0, profile().length());
        assertTrue(shadowOf(service).isStoppedBySelf());
        try {
            // The device is looked up with the old profile; only a 404 Failure passes, and any
            // answer fails the test.
            Api.call("/device/" + enrolled.getString("deviceId") + "?view=client", "GET", null, enrolled);
            fail("the server still knows the phone");
        } catch (Api.Failure gone) {
            assertEquals(404, gone.status);
        }
        await(() -> texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.setup)));
    }

    @Test public void diagnosticTargetIsSavedAsParsedOrRefusedOrCleared() throws Exception {
        MainActivity activity = enrolledAndPaused();
        unlock(activity, NETWORK_ID);
        press(R.string.diag_configure);
        var fields = views(dialogView(), EditText.class);
        fields.get(0).setText("8.8.8.8");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.diag_invalid), fields.get(0).getError().toString());
        assertFalse(profile().has("diagnosticHost"));
        fields.get(0).setText(" 10.1.2.3 ");
        fields.get(1).setText("0443");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("10.1.2.3", profile().getString("diagnosticHost"));
        assertEquals("443", profile().getString("diagnosticPort"));
        assertFalse(dialog().isShowing());

        unlock(activity, NETWORK_ID);
        press(R.string.diag_configure);
        assertEquals("10.1.2.3", views(dialogView(), EditText.class).get(0).getText().toString());
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(profile().has("diagnosticHost") || profile().has("diagnosticPort"));
    }

    /**
     * The guide shows StartupSupport's startup_help and opens ACTION_VPN_SETTINGS; once the shadow
     * reports always-on, the button text is expected to become startup_ready.
     */
    @Test public void alwaysOnGuideOpensVpnSettingsAndButtonReadsReady() throws Exception {
        store().change(p -> p.put("networkId", NETWORK_ID).put("deviceId", "2".repeat(32)).put("paused", false));
        MainActivity activity = open().get();
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        startRequestedService();
        click(activity, R.string.startup_title);
        assertEquals(activity.getString(R.string.startup_help), shadowOf(dialog()).getMessage().toString());
        press(R.string.startup_open);
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        Host.ShadowAlwaysOnVpn.alwaysOn = true;
        await(() -> texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.startup_ready)));
    }

    /**
     * Without a pinned DNS host the guide shows private_names_help and opens wireless settings, as
     * PrivateDnsSupport.guide chooses. Setting ClientVpnService.pinnedPrivateDns switches the
     * button to the unavailable title and the help to the pinned text.
     */
    @Test public void privateNamesGuideFollowsThePinnedDnsHost() throws Exception {
        MainActivity activity = enrolledAndPaused();
        click(activity, R.string.private_names_title);
        assertEquals(activity.getString(R.string.private_names_help), shadowOf(dialog()).getMessage().toString());
        press(R.string.private_names_open);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        ClientVpnService.pinnedPrivateDns = true;
        await(() -> texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.private_names_unavailable)));
        click(activity, R.string.private_names_unavailable);
        assertEquals(activity.getString(R.string.private_names_pinned_help), shadowOf(dialog()).getMessage().toString());
    }
}

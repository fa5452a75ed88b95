package dz.gsa.connect;

import static dz.gsa.connect.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After public void end() {
        shutdown();
    }

    @Test public void opensWithCardsAndButtonsAndReconnectsWhenEnrolled() throws Exception {
        MainActivity activity = open().get();
        var screen = activity.getWindow().getDecorView();
        assertTrue(texts(screen).containsAll(java.util.List.of("GSA Connect", activity.getString(R.string.tagline),
                activity.getString(R.string.network), activity.getString(R.string.phone),
                activity.getString(R.string.diag_title), activity.getString(R.string.settings),
                activity.getString(R.string.update_check), activity.getString(R.string.update_installed, "0.1.9"))));
        assertEquals(2, texts(screen).stream().filter(activity.getString(R.string.setup)::equals).count());
        assertNotNull(views(screen, ImageView.class).get(0).getDrawable());
        assertNull(startRequestedService());

        store().change(p -> p.put("networkId", NETWORK_ID).put("name", "Pixel").put("deviceId", "0".repeat(32)).put("paused", false));
        open();
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        assertNotNull(startRequestedService());
    }

    @Test public void setupChecksEnrollsAndStartsTheTunnel() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        MainActivity activity = open().get();
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        click(activity, R.string.setup);
        var fields = views(dialogView(), EditText.class);
        fields.get(0).setText("not-hex");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.invalid_id), fields.get(0).getError().toString());
        assertTrue(dialog().isShowing());

        fields.get(0).setText(" " + NETWORK_ID.toUpperCase() + " ");
        fields.get(1).setText("Atelier phone");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(NETWORK_ID, store().read().getString("networkId"));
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
        views(dialogView(), EditText.class).get(0).setText("0000000000000000");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> activity.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(store().read().has("deviceId"));
        assertNull(startRequestedService());
    }
}

/*
 * Drives app updates through the test server: checking for a release, installing it with or
 * without the permission to install packages, refusing a file whose bytes were changed, confirming
 * an install the installer holds for the user, and queueing an install for the idle job while the
 * tunnel is up. Before each test the installed app is given the signing certificate of the release
 * under test, and afterwards the served release is withdrawn and the tunnel state reset. Installer
 * results reach the app through the same kind of PendingIntent broadcast the system would send,
 * built by status.
 */
package dz.gsa.connect;

import static dz.gsa.connect.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;

import api.Manager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Path of the release file to serve, taken from a system property; the tests need it to be
     * set.
     */
    static final String RELEASE = System.getProperty("gsa.release");

    /** The installed app as Android knows it: signed with the certificate that signed the release. */
    @Before public void signedInstall() throws Exception {
        // Loads the PKCS12 keystore whose path and password come from system properties and takes
        // the certificate under the alias "service".
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("gsa.keystore.password").toCharArray();
        try (var in = new FileInputStream(System.getProperty("gsa.keystore"))) {
            keys.load(in, password);
        }
        X509Certificate certificate = (X509Certificate) keys.getCertificate("service");
        var installed = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        // The package manager now reports the installed app as signed, with scheme version 3, by
        // that same certificate and key.
        installed.signingInfo = new SigningInfo(3, List.of(new Signature(certificate.getEncoded())),
                List.of(certificate.getPublicKey()), null);
        // Granted so the app can post the confirmation notification that
        // installerAskingForConfirmationIsConfirmedFromTheApp checks.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After public void end() throws Exception {
        // Stops serving any release, so a release served by one test is not offered in the next.
        Manager.release(null, null, 0);
        shutdown();
    }

    private static void allowInstalls(boolean allowed) {
        // Sets whether the app may ask to install packages, which decides between installing
        // directly and asking the user for permission.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /** Offers the served release from a manual check. */
    private static MainActivity offer(String path) throws Exception {
        // Serves the given file as version "0.1.10" with code 11, then waits for the dialog whose
        // title names that version.
        Manager.release(path, "0.1.10", 11);
        MainActivity activity = open().get();
        click(activity, R.string.update_check);
        await(() -> dialog() != null && dialog().isShowing());
        assertEquals(activity.getString(R.string.update_available, "0.1.10"), shadowOf(dialog()).getTitle().toString());
        return activity;
    }

    private static List<PackageInstaller.SessionInfo> sessions() {
        return app().getPackageManager().getPackageInstaller().getMySessions();
    }

    @Test public void manualCheckOffersNewerReleaseOrSaysUpToDateOrFails() throws Exception {
        offer(RELEASE);
        // A file next to the release, served as version 0.1.9 with code 10, gets an up-to-date
        // toast instead of an offer.
        Manager.release(new File(RELEASE).getParent() + "/gsa.ap_", "0.1.9", 10);
        MainActivity activity = open().get();
        click(activity, R.string.update_check);
        await(() -> activity.getString(R.string.update_current).equals(ShadowToast.getTextOfLatestToast()));
        // With nothing served, the check fails with an error toast.
        Manager.release(null, null, 0);
        click(activity, R.string.update_check);
        await(() -> activity.getString(R.string.update_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void installWithPermissionCommitsAVerifiedSession() throws Exception {
        allowInstalls(true);
        MainActivity activity = offer(RELEASE);
        answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> activity.getString(R.string.update_submitted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, sessions().size());
        // The single session belongs to this app's package, and its id is remembered in the
        // updates preferences under "session".
        assertEquals(app().getPackageName(), sessions().get(0).getAppPackageName());
        var installer = app().getSharedPreferences("gsa_app_updates", 0);
        assertEquals(sessions().get(0).getSessionId(), installer.getInt("session", -1));
        status(sessions().get(0).getSessionId(), PackageInstaller.STATUS_SUCCESS, null);
        // A successful status removes both the remembered session and any refusal record.
        assertFalse(installer.contains("session") || installer.contains("refused"));
    }

    @Test public void installWithoutPermissionAsksThenResumesOrFallsBackToBrowser() throws Exception {
        allowInstalls(false);
        MainActivity activity = offer(RELEASE);
        // The neutral button opens the download page in the browser instead of installing.
        answer(AlertDialog.BUTTON_NEUTRAL);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://service.example/telecharger-android"), browser.getData());

        click(activity, R.string.update_check);
        await(() -> dialog().isShowing());
        answer(AlertDialog.BUTTON_POSITIVE);
        // Without the permission, the positive button opens the unknown-app-sources settings for a
        // result. Granting the permission and returning RESULT_OK resumes the install, which
        // creates one session.
        var request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.intent.getAction());
        allowInstalls(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        await(() -> activity.getString(R.string.update_submitted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, sessions().size());
    }

    @Test public void releaseWhoseBytesDifferFromItsManifestIsRefused() throws Exception {
        allowInstalls(true);
        File tampered = File.createTempFile("release", ".apk");
        Files.copy(new File(RELEASE).toPath(), tampered.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The release is offered first and its file is changed afterwards, so the bytes fetched
        // for installing differ from what was announced.
        MainActivity activity = offer(tampered.getPath());
        byte[] bytes = Files.readAllBytes(tampered.toPath());
        // Flips the lowest bit of the middle byte; for a 1000-byte file that is byte 500.
        bytes[bytes.length / 2] ^= 1;
        Files.write(tampered.toPath(), bytes);
        answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> activity.getString(R.string.update_error).equals(ShadowToast.getTextOfLatestToast()));
        // The install fails with an error toast and no installer session is left behind.
        assertTrue(sessions().isEmpty());
    }

    /** The installer's status for a session, delivered as the system does, through its PendingIntent. */
    private static void status(int session, int status, Intent confirmation) throws Exception {
        // Targets the update status receiver with the installer status action and a data URI
        // ending in the session id, and uses the session id as the request code.
        Intent callback = new Intent(app(), UpdateStatusReceiver.class).setAction(UpdateInstaller.STATUS_ACTION)
                .setData(Uri.parse("gsa-update://status/" + session));
        // The fill-in intent carries the session id, the status and an optional confirmation
        // intent; FLAG_MUTABLE lets these extras reach the receiver.
        PendingIntent.getBroadcast(app(), session, callback, PendingIntent.FLAG_MUTABLE).send(app(), 0,
                new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                        .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirmation));
        // Runs the receiver, which the broadcast queues on the main looper, before the caller
        // checks the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test public void installerAskingForConfirmationIsConfirmedFromTheApp() throws Exception {
        allowInstalls(true);
        MainActivity activity = offer(RELEASE);
        answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> sessions().size() == 1);
        int session = sessions().get(0).getSessionId();
        NotificationManager notices = app().getSystemService(NotificationManager.class);

        // A status for session + 1, which is not the session being installed, posts no
        // notification with id 816.
        status(session + 1, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("confirm-other"));
        assertNull(shadowOf(notices).getNotification(816));
        status(session, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("confirm-install"));
        // For the app's own session, notification 816 asks for confirmation, and the screen shows
        // a button with the same title.
        assertEquals(activity.getString(R.string.update_confirm_title),
                shadowOf(shadowOf(notices).getNotification(816)).getContentTitle().toString());
        await(() -> texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.update_confirm_title)));

        click(activity, R.string.update_confirm_title);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(UpdateConfirmationActivity.class.getName(), opened.getComponent().getClassName());
        // The confirmation activity starts the installer's own confirmation intent, recognised by
        // its "confirm-install" action, and then finishes.
        var confirming = Robolectric.buildActivity(UpdateConfirmationActivity.class, opened).setup().get();
        assertEquals("confirm-install", shadowOf(confirming).getNextStartedActivity().getAction());
        assertTrue(confirming.isFinishing());

        // An aborted install removes the notification and stops waiting for confirmation. It also
        // records the release as refused in the form version:code, here "0.1.10:11".
        status(session, PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertNull(shadowOf(notices).getNotification(816));
        assertNull(UpdateInstaller.waitingForConfirmation(app()));
        assertEquals("0.1.10:11", app().getSharedPreferences("gsa_app_updates", 0).getString("refused", ""));
    }

    @Test public void tunnelUpQueuesTheInstallForTheIdleJob() throws Exception {
        JobScheduler jobs = app().getSystemService(JobScheduler.class);
        allowInstalls(true);
        Manager.release(RELEASE, "0.1.10", 11);
        MainActivity activity = TunnelTest.connect("Updating phone", true);
        JobInfo periodic = jobs.getPendingJob(817);
        // With the tunnel up, job 817 is pending as a periodic job that requires the device to be
        // idle.
        assertTrue(periodic.isPeriodic() && periodic.isRequireDeviceIdle());
        click(activity, R.string.update_check);
        // Here the offer dialog shows the idle-install text, and accepting it queues job 818 with
        // a toast and creates no session yet.
        await(() -> dialog() != null && dialog().isShowing()
                && texts(dialogView()).contains(activity.getString(R.string.update_idle_install)));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.update_idle_queued), ShadowToast.getTextOfLatestToast());
        assertNotNull(jobs.getPendingJob(818));
        assertTrue(sessions().isEmpty());

        // The screen is reported off before the job runs.
        shadowOf(app().getSystemService(PowerManager.class)).setIsInteractive(false);
        var job = Robolectric.buildService(UpdateJobService.class).create().get();
        // Builds JobParameters through its hidden constructor; the third argument, 818, is the job
        // id and the other arguments are left empty.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, 818), ClassParameter.from(android.os.PersistableBundle.class, null),
                ClassParameter.from(android.os.Bundle.class, null), ClassParameter.from(android.content.ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(android.net.Network.class, null));
        // true means the job goes on working after onStartJob returns. It then finishes without
        // asking to be rescheduled, and exactly one install session exists.
        assertTrue(job.onStartJob(params));
        await(() -> shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertEquals(1, sessions().size());
    }
}

/*
 * Downloads a newer APK of this same app, checks it and hands it to the system PackageInstaller,
 * then tracks the resulting session until the system reports an outcome. install resolves any
 * stored session, applies refusal and retry limits, downloads and verifies the archive, and commit
 * writes it into a session. The session's id, release and start time are saved in shared
 * preferences. receiveStatus and confirmation accept only requests whose session URI matches that
 * stored session, and clearPending erases it. The unavailable supplier is polled between steps so
 * a caller can stop the work.
 */
package dz.gsa.connect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Network;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class UpdateInstaller {
  private static final String CHANNEL = "gsa_updates";
  private static final String STATE = "gsa_app_updates";
  private static final String SESSION = "session";
  private static final String RELEASE = "release";
  private static final String STARTED = "started";
  private static final String REFUSED = "refused";
  private static final String OFFER_NOTICE = "offered_notice";
  private static final String LAST_ATTEMPT = "last_attempt";
  private static final String LAST_ATTEMPT_TIME = "last_attempt_time";
  private static final int NOTICE_ID = 816;
  /**
   * Six hours, 21,600,000 ms: the minimum age before a live session without a pending confirmation
   * is replaced, and before an automatic run retries the same release.
   */
  private static final long RETRY_INTERVAL = 6L * 60L * 60L * 1000L;
  /**
   * 48 hours, 172,800,000 ms: how long a session still waiting for user confirmation is kept
   * before a new run abandons it.
   */
  private static final long SESSION_LIFETIME = 48L * 60L * 60L * 1000L;
  /**
   * Process-wide flag held for the whole of install, so a second caller in the same process gets
   * BUSY instead of downloading in parallel.
   */
  private static final AtomicBoolean WORKING = new AtomicBoolean();
  static final String STATUS_ACTION = "dz.gsa.connect.UPDATE_STATUS";
  static final String EXTRA_CONFIRMATION = "dz.gsa.connect.INSTALL_CONFIRMATION";

  /**
   * SKIPPED covers a stop request as well as the refusal and retry limits; AUTHORIZATION_REQUIRED
   * means the app may not request package installs.
   */
  enum Result { STARTED, BUSY, AUTHORIZATION_REQUIRED, SKIPPED }

  static boolean canInstall(Context context) {
    return context.getPackageManager().canRequestPackageInstalls();
  }

  static Result install(
      Context context, Network network, AndroidUpdate.Release release, boolean requested,
      BooleanSupplier unavailable) throws IOException, PackageManager.NameNotFoundException {
    if (!WORKING.compareAndSet(false, true)) return Result.BUSY;
    try {
      var installer = context.getPackageManager().getPackageInstaller();
      var state = state(context);
      // -1 means no session is stored; session ids are treated as non-negative.
      var stored = state.getInt(SESSION, -1);
      var now = System.currentTimeMillis();
      if (stored >= 0) {
        var alive = installer.getSessionInfo(stored) != null;
        // A stored session is kept for up to 48 hours while its confirmation is pending, otherwise
        // for up to six hours; e.g. one started 10 hours ago with no pending confirmation is
        // abandoned and forgotten, so this run may start a new one.
        if (alive && waitingForConfirmation(context, stored) != null
            && age(now, state.getLong(STARTED, 0L)) < SESSION_LIFETIME)
          return Result.BUSY;
        if (alive && age(now, state.getLong(STARTED, 0L)) < RETRY_INTERVAL)
          return Result.BUSY;
        if (alive) abandon(installer, stored);
        // Runs even when the system no longer knows the session, so stale preferences and notices
        // are dropped.
        clearPending(context, stored, false);
      }
      if (unavailable.getAsBoolean()) return Result.SKIPPED;
      // Automatic runs skip a refused release and one already attempted less than six hours ago;
      // an explicit request bypasses both limits.
      if (!requested
          && (release.identity().equals(state.getString(REFUSED, ""))
              || (release.identity().equals(state.getString(LAST_ATTEMPT, ""))
                  && age(now, state.getLong(LAST_ATTEMPT_TIME, 0L)) < RETRY_INTERVAL)))
        return Result.SKIPPED;
      if (!canInstall(context)) {
        // Only automatic runs post the permission notice; a requested run just reports
        // AUTHORIZATION_REQUIRED to its caller.
        if (!requested) notifyOffer(context, release);
        return Result.AUTHORIZATION_REQUIRED;
      }
      // The attempt is recorded synchronously before downloading, so a download that fails or
      // crashes still counts toward the six-hour retry limit.
      if (!state.edit()
          .putString(LAST_ATTEMPT, release.identity()).putLong(LAST_ATTEMPT_TIME, now).commit())
        throw new IOException("Cannot persist APK update state");
      var directory = new File(context.getCacheDir(), "updates");
      // Leftover APKs from earlier attempts are removed before a new download.
      if (!directory.isDirectory() && !directory.mkdirs())
        throw new IOException("Cannot create update directory");
      var obsolete = directory.listFiles(
          (parent, name) -> name.startsWith("release-") && name.endsWith(".apk"));
      if (obsolete != null)
        for (var file : obsolete) file.delete();

      File apk = null;
      try {
        // createTempFile gives a unique release-*.apk name, which the cleanup filter above matches
        // on the next run.
        apk = File.createTempFile("release-", ".apk", directory);
        AndroidUpdate.download(network, release, apk, unavailable);
        // verifyPackage throws on any mismatch, so an archive that fails its checks never reaches
        // a session.
        var archive = verifyPackage(context, release, apk);
        if (unavailable.getAsBoolean()) return Result.SKIPPED;
        return commit(context, installer, state, release, apk, archive, unavailable);
      } finally {
        // The downloaded file is deleted on every exit, whether committed, skipped or failed,
        // because commit has already copied its bytes into the session.
        if (apk != null) apk.delete();
        WORKING.set(false);
      }
    } finally {
      WORKING.set(false);
    }
  }

  private static Result commit(
      Context context, PackageInstaller installer, SharedPreferences state,
      AndroidUpdate.Release release, File apk, PackageInfo archive, BooleanSupplier unavailable)
      throws IOException {
    // A full install of this package, sized from the release so openWrite can reserve the space.
    var params = new PackageInstaller.SessionParams(
        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(context.getPackageName());
    params.setSize(release.bytes);
    // On API 31 and later, user action is waived only when supportsNoUserAction allows it for the
    // archive's target SDK; otherwise the system may ask the user to confirm.
    if (Build.VERSION.SDK_INT >= 31
        && supportsNoUserAction(
            Build.VERSION.SDK_INT, archive.applicationInfo.targetSdkVersion))
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);

    var sessionId = installer.createSession(params);
    PackageInstaller.Session session = null;
    PendingIntent statusCallback = null;
    var committed = false;
    try {
      session = installer.openSession(sessionId);
      try (var input = new FileInputStream(apk);
           var output = session.openWrite("base.apk", 0L, release.bytes)) {
        AndroidUpdate.copyVerified(input, output, release, unavailable);
        session.fsync(output);
      }
      if (unavailable.getAsBoolean()) return Result.SKIPPED;
      // The session is saved before commit so that the status broadcast, which receiveStatus
      // checks against the stored id, is accepted even if it arrives at once.
      if (!state.edit().putInt(SESSION, sessionId).putString(RELEASE, release.identity())
          .putLong(STARTED, System.currentTimeMillis()).commit())
        throw new IOException("Cannot save PackageInstaller session");
      var callback = new Intent(context, UpdateStatusReceiver.class)
          .setAction(STATUS_ACTION).setData(uri("status", sessionId));
      // The request code and the data URI both carry the session id, which keeps the callbacks of
      // different sessions apart; the intent is mutable on API 31+ because the installer adds
      // status extras to it.
      statusCallback = PendingIntent.getBroadcast(context, sessionId, callback,
          Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
      session.commit(statusCallback.getIntentSender());
      committed = true;
      return Result.STARTED;
    } finally {
      if (session != null) session.close();
      // Any exit before commit succeeded, whether SKIPPED or an exception, cancels the callback,
      // abandons the session and clears its saved state.
      if (!committed) {
        if (statusCallback != null) statusCallback.cancel();
        abandon(installer, sessionId);
        clearPending(context, sessionId, false);
      }
    }
  }

  /**
   * Example: a device running TIRAMISU with an archive targeting 29 returns false, so the system
   * asks for confirmation; the default case covers earlier and unlisted releases.
   */
  static boolean supportsNoUserAction(int runtimeApi, int targetApi) {
    // Lowest target API per platform release for which an update may skip user action.
    return switch (runtimeApi) {
      case Build.VERSION_CODES.S, Build.VERSION_CODES.S_V2 -> targetApi >= 29;
      case Build.VERSION_CODES.TIRAMISU -> targetApi >= 30;
      case Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> targetApi >= 31;
      case Build.VERSION_CODES.VANILLA_ICE_CREAM -> targetApi >= 33;
      case Build.VERSION_CODES.BAKLAVA -> targetApi >= 34;
      case 37 -> targetApi >= 35;
      default -> false;
    };
  }

  private static PackageInfo verifyPackage(
      Context context, AndroidUpdate.Release release, File apk)
      throws IOException, PackageManager.NameNotFoundException {
    var manager = context.getPackageManager();
    int flags = Build.VERSION.SDK_INT >= 28
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    var installed = manager.getPackageInfo(context.getPackageName(), flags);
    var archive = manager.getPackageArchiveInfo(
        apk.getAbsolutePath(), flags | PackageManager.GET_SIGNATURES);
    // The archive must name this package and carry the release's version name, otherwise the
    // download is rejected.
    if (archive == null || archive.applicationInfo == null
        || !context.getPackageName().equals(archive.packageName)
        || !release.version.equals(archive.versionName))
      throw new IOException("APK identity does not match the release");
    // The archive must be newer than the installed app and, when the release
    // names a version code, carry exactly that code.
    long installedCode = Build.VERSION.SDK_INT >= 28
        ? installed.getLongVersionCode() : installed.versionCode;
    long archiveCode = Build.VERSION.SDK_INT >= 28
        ? archive.getLongVersionCode() : archive.versionCode;
    // Example: installed code 40 and archive 41 pass when release.versionCode is 0 or 41 and fail
    // when it is 42; an archive coded 40 always fails.
    if (archiveCode <= installedCode
        || (release.versionCode != 0L && archiveCode != release.versionCode))
      throw new IOException("APK version code does not match the release");

    var installedSigners = signers(installed);
    // Signers are compared as sets, so their order and duplicates do not matter; an installed app
    // with no readable signer never matches.
    if (installedSigners.isEmpty() || !installedSigners.equals(signers(archive)))
      throw new IOException("APK signing certificate differs");
    return archive;
  }

  /**
   * Uses the current APK signers from signingInfo on API 28+, else the legacy array; a missing
   * array yields an empty set.
   */
  private static Set<Signature> signers(PackageInfo info) {
    Signature[] signatures = Build.VERSION.SDK_INT >= 28
        ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
        : info.signatures;
    var result = new HashSet<Signature>();
    if (signatures != null)
      for (var signature : signatures) result.add(signature);
    return result;
  }

  // Forgets the stored session once the system no longer knows it.
  static void reconcileAfterUpdate(Context context) {
    var state = state(context);
    var session = state.getInt(SESSION, -1);
    if (session < 0) return;
    var installer = context.getPackageManager().getPackageInstaller();
    // A session the system still knows is left for receiveStatus or a later install to resolve.
    if (installer.getSessionInfo(session) == null) clearPending(context, session, false);
  }

  static void receiveStatus(Context context, Intent report) {
    var session = report.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
    // Reports are ignored unless the action, session extra, status URI and stored session all
    // agree, so callbacks for abandoned or older sessions change nothing.
    if (!STATUS_ACTION.equals(report.getAction()) || session < 0
        || !uri("status", session).equals(report.getData())
        || state(context).getInt(SESSION, -1) != session) return;
    var status = report.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
    // The system's confirmation intent is wrapped in an activity PendingIntent with the request
    // code and confirm URI that waitingForConfirmation looks up; FLAG_UPDATE_CURRENT replaces the
    // extra from an earlier report for the same session.
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      var confirmation = confirmationExtra(report, Intent.EXTRA_INTENT);
      if (confirmation != null) {
        var intent = PendingIntent.getActivity(context, session,
            confirmationActivity(context, session)
                .putExtra(EXTRA_CONFIRMATION, confirmation),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notify(context, R.string.update_confirm_title, R.string.update_confirm_help, intent);
      }
      return;
    }
    // An aborted or blocked install marks the release as refused.
    if (status >= 0)
      clearPending(
          context, session, status == PackageInstaller.STATUS_FAILURE_ABORTED
              || status == PackageInstaller.STATUS_FAILURE_BLOCKED);
  }

  static PendingIntent waitingForConfirmation(Context context) {
    return waitingForConfirmation(context, state(context).getInt(SESSION, -1));
  }

  /**
   * FLAG_NO_CREATE returns only an existing PendingIntent, so a non-null result means a
   * confirmation for this session is still outstanding.
   */
  private static PendingIntent waitingForConfirmation(Context context, int session) {
    if (session < 0) return null;
    return PendingIntent.getActivity(context, session,
        confirmationActivity(context, session),
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
  }

  static Intent confirmation(Context context, Intent request) {
    var session = state(context).getInt(SESSION, -1);
    // Only a request for the currently stored session yields the confirmation intent; any other
    // gets null.
    if (session < 0 || !uri("confirm", session).equals(request.getData())) return null;
    return confirmationExtra(request, EXTRA_CONFIRMATION);
  }

  private static Intent confirmationExtra(Intent report, String name) {
    // The typed getParcelableExtra overload exists only from API 33.
    return Build.VERSION.SDK_INT >= 33
        ? report.getParcelableExtra(name, Intent.class)
        : report.getParcelableExtra(name);
  }

  private static void notifyOffer(Context context, AndroidUpdate.Release release) {
    var state = state(context);
    // The permission notice is shown once per release, and the release is recorded only if the
    // notice was actually posted, so a later run can try again.
    if (release.identity().equals(state.getString(OFFER_NOTICE, ""))) return;
    var open = PendingIntent.getActivity(context, NOTICE_ID,
        new Intent(context, MainActivity.class),
        PendingIntent.FLAG_IMMUTABLE);
    if (notify(context, R.string.update_notice_title, R.string.update_permission_help, open))
      state.edit().putString(OFFER_NOTICE, release.identity()).apply();
  }

  private static boolean notify(
      Context context, int title, int text, PendingIntent intent) {
    var manager = context.getSystemService(NotificationManager.class);
    // Returns false without posting when notifications are off, or on API 33+ when
    // POST_NOTIFICATIONS is not granted.
    if (manager == null || !manager.areNotificationsEnabled()
        || Build.VERSION.SDK_INT >= 33
            && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
    manager.createNotificationChannel(new NotificationChannel(
        CHANNEL, context.getString(R.string.update_channel), NotificationManager.IMPORTANCE_DEFAULT));
    // Both notices share NOTICE_ID, so a new one replaces the previous one and clearPending can
    // cancel either.
    manager.notify(NOTICE_ID, new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_gsa)
        .setContentTitle(context.getString(title))
        .setContentText(context.getString(text))
        .setStyle(new Notification.BigTextStyle().bigText(context.getString(text)))
        .setContentIntent(intent).setAutoCancel(true).build());
    return true;
  }

  private static void clearPending(Context context, int session, boolean refusal) {
    var state = state(context);
    // Only the stored session is cleared, so a late report for an older session cannot erase a
    // newer one.
    if (state.getInt(SESSION, -1) != session) return;
    var edit = state.edit().remove(SESSION).remove(RELEASE).remove(STARTED);
    // RELEASE is read before apply, while it still holds the identity of the session being
    // cleared.
    if (refusal) edit.putString(REFUSED, state.getString(RELEASE, ""));
    edit.apply();
    // Cancelling the confirmation PendingIntent makes waitingForConfirmation return null from now
    // on.
    var confirmation = waitingForConfirmation(context, session);
    if (confirmation != null) confirmation.cancel();
    var manager = context.getSystemService(NotificationManager.class);
    if (manager != null) manager.cancel(NOTICE_ID);
  }

  private static void abandon(PackageInstaller installer, int session) {
    try {
      installer.abandonSession(session);
    } catch (IllegalStateException | SecurityException ignored) {
      // The session is already gone or no longer ours.
    }
  }

  private static Intent confirmationActivity(Context context, int session) {
    return new Intent(context, UpdateConfirmationActivity.class)
        .setData(uri("confirm", session));
  }

  private static Uri uri(String prefix, int session) {
    // Session-specific URIs keep the PendingIntents of different sessions apart.
    return Uri.parse("gsa-update://" + prefix + "/" + session);
  }

  private static SharedPreferences state(Context context) {
    return context.getSharedPreferences(STATE, Context.MODE_PRIVATE);
  }

  // A backward wall-clock jump must not make an unrelated refusal or retry record immortal.
  private static long age(long now, long earlier) {
    // Example: now 1,000 and earlier 2,000 give Long.MAX_VALUE, which exceeds every interval, so
    // the record counts as expired.
    return now < earlier ? Long.MAX_VALUE : now - earlier;
  }
}

/*
 * Builds the app's only screen in code and drives a VPN client from it: enrolling the device,
 * showing tunnel status, a password-gated settings dialog, connection diagnostics and app
 * self-updates. While the activity is visible, a main-thread ticker re-reads ProfileStore every
 * 1.5 seconds and mirrors ClientVpnService's static status fields. Setup stores the network id and
 * name, consent asks for VPN permission (request 7), and begin enrolls on the single worker
 * thread, then starts the foreground service. Update checks, installs and diagnostics run on the
 * maintenance pool and post their results back through runOnUiThread. When a tunnel is active,
 * installs are handed to an idle-time job instead of running.
 */
package dz.gsa.connect;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.text.format.Formatter;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Runs enrollment, password checks, settings writes and forget one at a time, in submission
     * order; onDestroy calls shutdown, so queued tasks still finish.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Two threads for diagnostics, update checks and installs; onDestroy calls shutdownNow, which
     * interrupts running tasks, and the install stop condition polls that interrupt.
     */
    private final ExecutorService maintenance = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProfileStore store;
    private TextView network, phone, status, ip, connection;
    private Button setup, startup, privateNames, updateAvailable;
    private Button updateAllow, updateButton;
    /**
     * In-flight flags that turn repeated taps into no-ops; each is set on the main thread and
     * cleared in a runOnUiThread callback.
     */
    private boolean checkingUpdate, installingUpdate, diagnosing;
    /**
     * elapsedRealtime of the last started update check; -1 means no check has run yet, so the
     * first automatic check always proceeds.
     */
    private long lastUpdateCheck = -1;
    /**
     * Set in begin and cleared in the worker's finally block; it blocks a second enrollment and
     * disables the setup button while one runs.
     */
    private boolean enrolling;
    private boolean visible;
    /**
     * Failed unlocks since the last success, and the elapsedRealtime before which unlock is
     * refused; both live only in this activity instance.
     */
    private int unlockAttempts;
    private long unlockAfter;
    /**
     * Release from the last successful check, or null when the app is current; a failed check
     * leaves the previous value in place.
     */
    private AndroidUpdate.Release offeredUpdate;
    /**
     * Release to install once the user returns from the unknown-sources screen (request 9); null
     * when permission was requested without a specific release.
     */
    private AndroidUpdate.Release awaitingUpdatePermission;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); store = new ProfileStore(this); build();
        UpdateJobService.ensureScheduled(this);
        // An already enrolled, unpaused device goes straight to consent, so reopening the app
        // brings the tunnel back up; a profile read failure only shows a toast.
        try { var profile = store.read(); if (profile.has("deviceId") && !profile.optBoolean("paused")) consent(); }
        catch (Exception error) { toast(R.string.error); }
    }
    /**
     * Converts density-independent units to pixels, for example 20 at density 2.75 gives 55.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout column() { var layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(20), dp(18), dp(20), dp(18)); return layout; }
    private TextView text(String value, int size, boolean bold) { var view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(Color.rgb(25,43,76)); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); view.setPadding(0,dp(5),0,dp(5)); view.setTextIsSelectable(false); return view; }
    /**
     * Styling follows the label id: setup and retry get a filled blue primary style, forget gets
     * red text, and every other button gets a white outlined style; each is full width with a 14
     * dp top margin.
     */
    private Button button(int label, Runnable action) {
        var view = new Button(this); view.setText(label); view.setAllCaps(false); view.setTextSize(16); view.setMinHeight(dp(52));
        var drawable = new GradientDrawable(); drawable.setCornerRadius(dp(12)); boolean primary = label == R.string.setup || label == R.string.retry;
        drawable.setColor(primary ? Color.rgb(36,88,204) : Color.WHITE); if (!primary) drawable.setStroke(dp(1), Color.rgb(205,216,234));
        view.setBackground(drawable); view.setTextColor(primary ? Color.WHITE : label == R.string.forget ? Color.rgb(180,35,35) : Color.rgb(25,43,76));
        var margin = new LinearLayout.LayoutParams(-1,-2); margin.topMargin = dp(14); view.setLayoutParams(margin); view.setOnClickListener(ignored -> action.run()); return view;
    }
    /**
     * Appends a white rounded, outlined column to the parent with an 18 dp top margin and returns
     * it so the caller can fill it.
     */
    private LinearLayout card(LinearLayout parent) { var view = column(); var background = new GradientDrawable(); background.setColor(Color.WHITE); background.setCornerRadius(dp(18)); background.setStroke(dp(1), Color.rgb(218,226,239)); view.setBackground(background); var params = new LinearLayout.LayoutParams(-1,-2); params.topMargin = dp(18); parent.addView(view, params); return view; }
    private void build() {
        // Fields such as network, status and setup are assigned inline while the tree is built, so
        // update() can later change them.
        var screen = new ScrollView(this); screen.setFillViewport(true); var root = column(); root.setPadding(dp(22),dp(30),dp(22),dp(26)); screen.addView(root);
        var logo = new ImageView(this); logo.setImageResource(R.drawable.ic_gsa); logo.setContentDescription("GSA Connect"); root.addView(logo, new LinearLayout.LayoutParams(dp(58),dp(58)));
        root.addView(text("GSA Connect", 30, true)); root.addView(text(getString(R.string.tagline), 17, false));
        // Hidden until refreshUpdateButton has an offer or a pending confirmation; the polite live
        // region makes screen readers announce its text changes.
        updateAvailable=button(R.string.update_check,this::openOfferedUpdate); updateAvailable.setVisibility(View.GONE); updateAvailable.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(updateAvailable);
        // Starts as manufacturer plus model; update() then replaces it with the stored name, or
        // Build.MODEL when none is stored.
        var identity = card(root); identity.addView(text(getString(R.string.network), 14, false)); identity.addView(network = text("—",25,true)); identity.addView(text(getString(R.string.phone), 14, false)); identity.addView(phone = text(Build.MANUFACTURER+" "+Build.MODEL, 19, true));
        var state = card(root); status=text(getString(R.string.connecting), 21, true); ip=text("",19,true); connection=text("",16,false); state.addView(status); state.addView(ip); state.addView(connection);
        state.addView(text(getString(R.string.wifi_help),15,false));
        state.addView(button(R.string.diag_title,this::diagnose));
        root.addView(setup=button(R.string.setup,this::setupDialog)); root.addView(button(R.string.settings,this::unlock)); root.addView(startup=button(R.string.startup_title,() -> StartupSupport.showGuide(this))); root.addView(privateNames=button(R.string.private_names_title,() -> PrivateDnsSupport.guide(this)));
        root.addView(text(getString(R.string.vpn_help),14,false));
        root.addView(updateButton=button(R.string.update_check,() -> checkUpdate(true)));
        // Requests permission with a null release, so returning from settings only grants the
        // permission and starts no install.
        root.addView(updateAllow=button(R.string.update_enable,() -> new AlertDialog.Builder(this).setTitle(R.string.update_enable).setMessage(R.string.update_permission_help).setNegativeButton(R.string.cancel,null).setPositiveButton(R.string.update_allow,(ignored,button) -> requestUpdatePermission(null)).show()));
        root.addView(text(getString(R.string.update_installed, BuildConfig.VERSION_NAME), 14, false));
        setContentView(screen);
        // On API 30 and later the system-bar insets are read through WindowInsets.Type; older
        // releases use the per-side getters; either way the scroll view is padded to keep content
        // clear of the status and navigation bars.
        screen.setOnApplyWindowInsetsListener((view, insets) -> { if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){var value=insets.getInsets(WindowInsets.Type.systemBars()); view.setPadding(value.left,value.top,value.right,value.bottom); return insets;} view.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom()); return insets;});
        screen.requestApplyInsets();
    }
    /**
     * Called by the ticker and after state changes; any exception while reading the profile turns
     * the status into the unavailable text.
     */
    private void update() {
        try {
            var profile=store.read(); boolean enrolled=profile.has("deviceId");
            // The network label falls back from networkName to networkId to a dash.
            network.setText(profile.optString("networkName",profile.optString("networkId","—"))); phone.setText(profile.optString("name",Build.MODEL));
            // Setup shows only before enrollment and is disabled while enrolling; the startup and
            // private-name buttons show only after enrollment, and startup reads as ready when
            // alwaysOn() returns 1.
            setup.setVisibility(enrolled?View.GONE:View.VISIBLE); setup.setEnabled(!enrolling); startup.setVisibility(enrolled?View.VISIBLE:View.GONE); privateNames.setVisibility(enrolled?View.VISIBLE:View.GONE); privateNames.setText(ClientVpnService.pinnedPrivateDns ? R.string.private_names_unavailable : R.string.private_names_title); startup.setText(StartupSupport.alwaysOn()==1 ? R.string.startup_ready : R.string.startup_title);
            // Status precedence: paused first, then the service's current message when enrolled,
            // else the setup prompt.
            status.setText(profile.optBoolean("paused") ? R.string.paused : enrolled ? ClientVpnService.message : R.string.setup); ip.setText(enrolled?ClientVpnService.privateIP:""); connection.setText(enrolled?ClientVpnService.transport:"");
        }
        catch (Exception error) { status.setText(R.string.unavailable); }
    }
    @Override protected void onResume() {
        super.onResume();
        // The allow-install button shows only while the app lacks install permission; the ticker
        // restarts and a throttled automatic update check runs on every resume.
        visible = true; updateAllow.setVisibility(UpdateInstaller.canInstall(this) ? View.GONE : View.VISIBLE); handler.post(ticker); checkUpdate(false);
    }
    /**
     * Dismissing the settings dialog when the activity leaves the foreground means returning to it
     * requires unlocking again.
     */
    @Override protected void onPause() { super.onPause(); visible = false; handler.removeCallbacks(ticker); if (managerDialog != null) { managerDialog.dismiss(); managerDialog = null; } }
    /**
     * Reschedules itself every 1500 ms only while visible; onPause both clears the flag and
     * removes the pending post.
     */
    private final Runnable ticker = new Runnable() { @Override public void run() { if (visible) { update(); refreshUpdateButton(); handler.postDelayed(this, 1500); } } };
    /**
     * Appends a bold label and a single-line input to the parent; select-all-on-focus lets a
     * prefilled value be replaced by typing.
     */
    private EditText field(LinearLayout parent, int label, int inputType, String value) {
        parent.addView(text(getString(label), 15, true));
        var input=new EditText(this); input.setSingleLine(true); input.setTextSize(18); input.setInputType(inputType); input.setText(value); input.setMinHeight(dp(52)); input.setSelectAllOnFocus(true); parent.addView(input); return input;
    }
    private AlertDialog managerDialog;
    /**
     * One diagnostic at a time: the dialog opens at once with share disabled, the check runs on
     * the maintenance pool, and the report is built on the main thread; if the dialog was closed
     * or the activity destroyed, the result is dropped but the flag is still cleared.
     */
    private void diagnose() {
        if (diagnosing) return;
        diagnosing = true;
        var progress = new AlertDialog.Builder(this).setTitle(R.string.diag_title).setMessage(R.string.diag_running).setNegativeButton(R.string.close, null).setPositiveButton(R.string.diag_share, null).show();
        // Share stays disabled until a report exists; its listener is attached directly to the
        // button later, which overrides the builder's default dismiss-on-click.
        progress.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        maintenance.execute(() -> {
            try {
                var result = ConnectionDiagnostic.check(this, store.read());
                var timestamp = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date());
                runOnUiThread(() -> {
                    diagnosing = false;
                    if (!progress.isShowing() || isDestroyed()) return;
                    // The offline result is shown on its own; any other internet result string is
                    // wrapped in the validated template.
                    var internet = result.internet == R.string.diag_internet_offline ? getString(R.string.diag_internet_offline) : getString(R.string.diag_internet_validated, getString(result.internet));
                    var server = getString(result.server);
                    // A negative elapsed value means no timing was measured, so the duration is
                    // appended only for zero or more.
                    if (result.elapsed >= 0) server = getString(R.string.diag_duration, server, result.elapsed);
                    var report = getString(R.string.diag_report, timestamp, BuildConfig.VERSION_NAME, internet, getString(result.vpn), server);
                    progress.setMessage(report);
                    var share = progress.getButton(AlertDialog.BUTTON_POSITIVE);
                    share.setEnabled(true);
                    // Sends the finished report as plain text through the system chooser.
                    share.setOnClickListener(ignored -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, getString(R.string.diag_title)).putExtra(Intent.EXTRA_TEXT, report), getString(R.string.diag_share))));
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    diagnosing = false;
                    if (progress.isShowing() && !isDestroyed()) progress.setMessage(getString(R.string.diag_error));
                });
            }
        });
    }
    /**
     * Requires an enrolled device; the port defaults to 3389 when none is saved, and host and port
     * are forced left-to-right so addresses read correctly under right-to-left locales.
     */
    private void configureDiagnostic() {
        try {
            var profile = store.read();
            var deviceId = profile.optString("deviceId");
            if (deviceId.isEmpty()) { toast(R.string.diag_vpn_unconfigured); return; }
            var layout = column();
            layout.addView(text(getString(R.string.diag_configure_help), 15, false));
            var host = field(layout, R.string.diag_host, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, profile.optString("diagnosticHost"));
            var port = field(layout, R.string.diag_port, InputType.TYPE_CLASS_NUMBER, profile.optString("diagnosticPort", "3389"));
            host.setTextDirection(View.TEXT_DIRECTION_LTR); port.setTextDirection(View.TEXT_DIRECTION_LTR);
            // Button listeners are attached after show(), so clear and save keep the dialog open
            // when they fail or when input is invalid.
            var dialog = new AlertDialog.Builder(this).setTitle(R.string.diag_configure).setView(layout).setNegativeButton(R.string.cancel, null).setNeutralButton(R.string.diag_clear, null).setPositiveButton(R.string.diag_save, null).show();
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(ignored -> saveDiagnostic(dialog, deviceId, null));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
                // A null parse result marks the input invalid; the error is shown on the host
                // field while the dialog stays open.
                var target = DiagnosticTarget.parse(host.getText().toString(), port.getText().toString());
                if (target == null) { host.setError(getString(R.string.diag_invalid)); return; }
                saveDiagnostic(dialog, deviceId, target);
            });
        } catch (Exception error) { toast(R.string.diag_error); }
    }
    /**
     * The deviceId check runs inside store.change, so a device forgotten or re-enrolled since the
     * dialog opened aborts the write with an error toast and leaves the dialog open.
     */
    private void saveDiagnostic(AlertDialog dialog, String deviceId, DiagnosticTarget target) {
        try {
            store.change(saved -> {
                if (!deviceId.equals(saved.optString("deviceId"))) throw new IllegalStateException();
                // A null target removes both keys; otherwise the numeric address resolved by the
                // parser is stored, not the text the user typed, with the port saved as a string.
                if (target == null) { saved.remove("diagnosticHost"); saved.remove("diagnosticPort"); }
                else { saved.put("diagnosticHost", target.socketAddress().getAddress().getHostAddress()); saved.put("diagnosticPort", Integer.toString(target.socketAddress().getPort())); }
            });
            dialog.dismiss();
        } catch (Exception error) { toast(R.string.diag_error); }
    }
    private void checkUpdate(boolean manual) {
        // Manual checks skip the throttle; automatic ones run at most once per 15 minutes (900,000
        // ms). lastUpdateCheck is set before the result, so a failed check also waits: a check at
        // 1,000,000 ms blocks a resume at 1,600,000 ms, because the 600,000 ms gap is under
        // 900,000.
        if (checkingUpdate) return; var now=SystemClock.elapsedRealtime(); if (!manual && lastUpdateCheck>=0 && now-lastUpdateCheck<15*60_000) return; checkingUpdate=true; lastUpdateCheck=now; updateButton.setEnabled(false);
        // failed stays true only if the check throws; a null release with failed false means the
        // app is current.
        maintenance.execute(() -> { AndroidUpdate.Release update=null; boolean failed=true; try { update=AndroidUpdate.check(); failed=false; } catch (Exception ignored) {}
            // Only a manual check while visible reacts further, by opening the offer or toasting
            // error or up-to-date; automatic checks just refresh the button.
            AndroidUpdate.Release result=update; boolean checkFailed=failed; runOnUiThread(() -> { if (isDestroyed()) return; checkingUpdate=false; updateButton.setEnabled(true); if (!checkFailed) offeredUpdate=result; refreshUpdateButton(); if (result!=null) { if (manual&&visible) openOfferedUpdate(); } else if (manual&&visible) toast(checkFailed ? R.string.update_error : R.string.update_current); }); });
    }

    private void refreshUpdateButton() {
        // A pending installer confirmation outranks a new offer for the button's text; the button
        // stays disabled while an install runs.
        boolean awaitingConfirmation = UpdateInstaller.waitingForConfirmation(this) != null;
        updateAvailable.setVisibility(awaitingConfirmation || offeredUpdate != null ? View.VISIBLE : View.GONE);
        if (awaitingConfirmation) updateAvailable.setText(R.string.update_confirm_title);
        else if (offeredUpdate != null) updateAvailable.setText(getString(R.string.update_available, offeredUpdate.version));
        updateAvailable.setEnabled(!installingUpdate);
    }
    private void openOfferedUpdate() {
        // A pending system confirmation is resumed first, with a warning dialog beforehand when a
        // tunnel is active; otherwise the offered release is shown.
        var waitingIntent = UpdateInstaller.waitingForConfirmation(this);
        if (waitingIntent != null) {
            if (ClientVpnService.hasActiveTunnel()) {
                new AlertDialog.Builder(this).setTitle(R.string.update_confirm_title).setMessage(R.string.update_confirm_help).setNegativeButton(R.string.cancel,null).setPositiveButton(R.string.update_confirm_title,(ignored,button) -> openInstallConfirmation(waitingIntent)).show();
                return;
            }
            openInstallConfirmation(waitingIntent);
            return;
        }
        var update = offeredUpdate;
        if (update == null || installingUpdate) return;
        var title = getString(R.string.update_available, update.version);
        var size = Formatter.formatFileSize(this, update.bytes);
        var dialog = new AlertDialog.Builder(this).setTitle(title).setNegativeButton(R.string.cancel, null);
        // With install permission the user installs now or queues it; without it they can grant
        // permission or open the download in a browser.
        if (UpdateInstaller.canInstall(this)) {
            // With an active tunnel the install is deferred until the device is idle
            boolean waitForIdle = ClientVpnService.hasActiveTunnel();
            dialog.setMessage(getString(waitForIdle ? R.string.update_idle_help : R.string.update_install_help, size)).setPositiveButton(waitForIdle ? R.string.update_idle_install : R.string.update_install, (ignored,button) -> installUpdate(update));
        } else {
            dialog.setMessage(R.string.update_permission_help).setPositiveButton(R.string.update_allow,(ignored,button) -> requestUpdatePermission(update)).setNeutralButton(R.string.update_download,(ignored,button) -> { if (!AndroidUpdate.openDownload(this)) toast(R.string.update_no_browser); });
        }
        dialog.show();
    }
    private void openInstallConfirmation(PendingIntent intent) {
        // Fires the installer's stored confirmation screen; a cancelled intent only shows the
        // error toast.
        try { intent.send(); }
        catch (PendingIntent.CanceledException error) { toast(R.string.update_error); }
    }
    /**
     * Remembers the release so onActivityResult (request 9) can continue the install; if no
     * settings screen can be opened, the pending release is cleared.
     */
    private void requestUpdatePermission(AndroidUpdate.Release update) {
        awaitingUpdatePermission = update;
        var settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.fromParts("package", getPackageName(), null));
        try { startActivityForResult(settings, 9); }
        catch (ActivityNotFoundException | SecurityException error) { awaitingUpdatePermission = null; toast(R.string.update_no_browser); }
    }
    private void installUpdate(AndroidUpdate.Release update) {
        // An active tunnel always defers to the idle job, even when the tunnel came up after the
        // dialog opened.
        if (ClientVpnService.hasActiveTunnel()) {
            queueIdleUpdate();
            return;
        }
        installingUpdate = true; refreshUpdateButton(); toast(R.string.update_preparing);
        var application = getApplicationContext();
        maintenance.execute(() -> {
            UpdateInstaller.Result result;
            try {
                // Uses the application context so the task does not depend on this activity; the
                // stop condition aborts when onDestroy interrupts the thread or a tunnel becomes
                // active, and any exception is mapped to SKIPPED.
                result = UpdateInstaller.install(application, null, update, true,
                        () -> Thread.currentThread().isInterrupted() || ClientVpnService.hasActiveTunnel());
            } catch (Exception error) { result = UpdateInstaller.Result.SKIPPED; }
            var installResult = result;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                // installingUpdate is cleared even when not visible so the button re-enables;
                // toasts appear only while visible.
                installingUpdate = false; refreshUpdateButton();
                if (!visible) return;
                if (installResult == UpdateInstaller.Result.STARTED) toast(R.string.update_submitted);
                else if (installResult == UpdateInstaller.Result.BUSY) toast(R.string.update_busy);
                else if (installResult == UpdateInstaller.Result.AUTHORIZATION_REQUIRED) toast(R.string.update_permission_help);
                else if (ClientVpnService.hasActiveTunnel()) queueIdleUpdate(); else toast(R.string.update_error);
            });
        });
    }
    /**
     * The toast reflects whether the idle update job accepted the request.
     */
    private void queueIdleUpdate() { toast(UpdateJobService.requestIdleUpdate(this) ? R.string.update_idle_queued : R.string.update_error); }

    private void setupDialog() {
        // An already enrolled device is sent to the password prompt instead of a second setup.
        try { if (store.read().has("deviceId")) { unlock(); return; } } catch (Exception error) { toast(R.string.error); return; }
        var layout=column(); var networkId=field(layout,R.string.network_id,InputType.TYPE_CLASS_TEXT,""); var name=field(layout,R.string.device_name,InputType.TYPE_CLASS_TEXT,Build.MANUFACTURER+" "+Build.MODEL); layout.addView(text(getString(R.string.initial_manager),14,false));
        var dialog=new AlertDialog.Builder(this).setTitle(R.string.setup).setView(layout).setNegativeButton(R.string.cancel,null).setPositiveButton(R.string.send,null).create();
        // The id is trimmed and lowercased, then must be exactly 16 hex characters, so
        // "ABCDEF0123456789" passes as "abcdef0123456789"; the name must be 1 to 80 characters
        // after trimming. The listener is set in the show listener so failed validation keeps the
        // dialog open.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> { var id=networkId.getText().toString().trim().toLowerCase(Locale.ROOT); var deviceName=name.getText().toString().trim(); if (!id.matches("[a-f0-9]{16}")) { networkId.setError(getString(R.string.invalid_id)); return; } if (deviceName.isEmpty()||deviceName.length()>80) { name.setError(getString(R.string.device_name)); return; } try { store.change(saved -> { saved.put("networkId",id); saved.put("name",deviceName); saved.put("paused",false); }); dialog.dismiss(); consent(); } catch (Exception error) { toast(R.string.error); } })); dialog.show();
    }
    /**
     * VpnService.prepare returns an intent only while VPN consent is missing; null means consent
     * already exists and enrollment can continue.
     */
    private void consent() { var permission=VpnService.prepare(this); if (permission!=null) startActivityForResult(permission, 7); else begin(); }
    /**
     * Request 7 continues only on RESULT_OK. Request 9 always clears the pending release and
     * installs only if permission is now granted and no install is running.
     */
    @Override protected void onActivityResult(int request,int result,Intent data) { super.onActivityResult(request,result,data); if (request==7&&result==RESULT_OK) begin(); if (request==9) { var update=awaitingUpdatePermission; awaitingUpdatePermission=null; if (update!=null&&UpdateInstaller.canInstall(this)&&!installingUpdate) installUpdate(update); } }

    private void begin() {
        // Notification permission is requested on Android 13 and later without waiting for the
        // answer; enrollment continues regardless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},8);
        if (enrolling) return; enrolling=true; update();
        // The server is called only when no deviceId is stored; a deviceId that is not 32 hex
        // characters or a token that is not 64 aborts with an error toast, and on success
        // approval, binding and check time are reset.
        worker.execute(() -> { try { var saved=store.read(); if (!saved.has("deviceId")) { var response=Api.call("/enroll","POST",new JSONObject().put("networkId",saved.getString("networkId")).put("name",saved.getString("name")).put("platform","Android "+Build.VERSION.RELEASE),null); var id=response.getString("deviceId"); var token=response.getString("token"); if(!id.matches("[a-f0-9]{32}")||!token.matches("[a-f0-9]{64}")) throw new IllegalStateException(); store.change(values -> { values.put("deviceId",id); values.put("token",token); values.put("approved",false); values.put("bound",false); values.put("checkedAt",0); }); }
            // The profile is unpaused before the service starts, and the service is started from
            // the main thread.
            store.change(values -> values.put("paused",false)); runOnUiThread(() -> startForegroundService(new Intent(this,ClientVpnService.class))); }
        catch (Exception error) { runOnUiThread(() -> toast(R.string.error)); } finally { enrolling=false; runOnUiThread(this::update); } });
    }
    /**
     * Five failed passwords lock the prompt for five minutes (300,000 ms).
     */
    private static final int unlockAttemptLimit=5; private static final long unlockDelay=5*60_000;
    private void unlock() {
        // During a lockout the prompt is not shown at all.
        if (SystemClock.elapsedRealtime()<unlockAfter) { toast(R.string.wrong_password); return; }
        var layout=column(); var password=field(layout,R.string.password,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD,"");
        // The field is cleared before the check runs on the worker; the counter changes on the
        // main thread. On the fifth failure unlockAfter becomes now plus 300,000 ms and the dialog
        // closes; a success resets the counter and opens settings.
        var dialog=new AlertDialog.Builder(this).setTitle(R.string.settings).setView(layout).setNegativeButton(R.string.cancel,null).setPositiveButton(R.string.unlock,null).create(); dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> { var attempt=password.getText().toString(); password.setText(""); worker.execute(() -> { try { boolean accepted=store.password(attempt); runOnUiThread(() -> { if (accepted) { unlockAttempts=0; dialog.dismiss(); settings(); } else { unlockAttempts++; password.setError(getString(R.string.wrong_password)); if (unlockAttempts>=unlockAttemptLimit) { unlockAfter=SystemClock.elapsedRealtime()+unlockDelay; dialog.dismiss(); } } }); } catch (Exception error) { runOnUiThread(() -> toast(R.string.error)); } }); })); dialog.show();
    }
    private void settings() {
        // Retry resets checkedAt and unpauses on the worker, then asks for consent on the main
        // thread. Pause saves the flag, stops the service and sets its static message so the
        // status shows paused before the next tick.
        var layout=column(); layout.addView(text(getString(R.string.wifi_help),16,false)); layout.addView(button(R.string.always_on_android,() -> StartupSupport.showGuide(this))); layout.addView(button(R.string.diag_configure,this::configureDiagnostic)); layout.addView(button(R.string.retry,() -> worker.execute(() -> { try { store.change(saved -> { saved.put("checkedAt",0); saved.put("paused",false); }); runOnUiThread(this::consent); } catch (Exception error) { runOnUiThread(() -> toast(R.string.error)); } }))); layout.addView(button(R.string.pause,() -> { try { store.change(saved -> saved.put("paused",true)); stopService(new Intent(this,ClientVpnService.class)); ClientVpnService.message=R.string.paused; update(); } catch (Exception error) { toast(R.string.error); } }));
        var changePassword=field(layout,R.string.new_password,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD,""); layout.addView(button(R.string.save_password,() -> {
            // New passwords must be 8 to 128 characters.
            var value=changePassword.getText().toString(); if (value.length()<8||value.length()>128) { changePassword.setError(getString(R.string.new_password)); return; }
            worker.execute(() -> { try { store.passwordChange(value); runOnUiThread(() -> { changePassword.setText(""); toast(R.string.close); }); } catch (Exception error) { runOnUiThread(() -> toast(R.string.error)); } });
        })); layout.addView(button(R.string.forget,() -> new AlertDialog.Builder(this).setMessage(R.string.forget_confirm).setNegativeButton(R.string.cancel,null).setPositiveButton(R.string.forget,(ignored,button) -> forget()).show()));
        // Kept in managerDialog so onPause can dismiss it.
        var scroll=new ScrollView(this); scroll.addView(layout); managerDialog=new AlertDialog.Builder(this).setTitle(R.string.settings).setView(scroll).setPositiveButton(R.string.close,null).show();
    }
    private void forget() {
        // The server leave call is made only when enrolled and is passed the profile. The profile
        // is paused first; if stopForRemoval returns false, the code throws, leaving the device
        // paused but still stored. Only after a stop does it wipe the store and the engine folder,
        // clear the status fields and recreate the activity.
        worker.execute(() -> { try { var profile=store.read(); if (profile.has("deviceId")) Api.call("/device/"+profile.getString("deviceId")+"/leave","POST",new JSONObject(),profile); store.change(values -> values.put("paused",true)); if (!ClientVpnService.stopForRemoval()) throw new IllegalStateException("Engine is still stopping"); store.forget(); eraseEngine(new File(getFilesDir(),"engine")); ClientVpnService.privateIP=""; ClientVpnService.transport=""; runOnUiThread(() -> { update(); recreate(); }); } catch (Exception error) { runOnUiThread(() -> toast(R.string.error)); } });
    }
    /**
     * Deletes depth first, so directories are empty before their own delete; any path outside
     * files/engine is skipped, and delete results are ignored.
     */
    private void eraseEngine(File value) { if (!value.getAbsolutePath().startsWith(new File(getFilesDir(),"engine").getAbsolutePath())) return; if (value.isDirectory()) { File[] children=value.listFiles(); if (children!=null) for (var child:children) eraseEngine(child); } //noinspection ResultOfMethodCallIgnored
        value.delete(); }
    private void toast(int value) { Toast.makeText(this,value,Toast.LENGTH_LONG).show(); }
    /**
     * Drops pending ticker posts, interrupts maintenance tasks and lets queued worker tasks finish
     * before the activity goes.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); maintenance.shutdownNow(); worker.shutdown(); super.onDestroy(); }
}

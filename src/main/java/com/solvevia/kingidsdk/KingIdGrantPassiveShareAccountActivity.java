/*
 * Lets another app that started this screen for a result gain read and write access to this app's
 * users content URI, and reports the outcome in the result_grant extra. onCreate reads the request
 * extras, starts a background thread that runs grantSharePermission, and posts a ShareWaitRunnable
 * to the UI thread, which shows a wait dialog and starts a countdown. The thread and the countdown
 * share the result intent, the share package and the finished flag. Whichever sets finished first
 * decides the answer, and the countdown closes the screen on its next tick. The static helpers
 * give those classes access to the instance fields.
 */
package com.solvevia.kingidsdk;

import app.device.DeviceHelper;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.solvevia.kingidsdk.entities.PackageProvider;

import java.util.ArrayList;
import java.util.List;

public class KingIdGrantPassiveShareAccountActivity extends AppCompatActivity {


    public static final String TAG = KingIdGrantPassiveShareAccountActivity.class.getName();

    public String sharePackage;
    public String clientId;
    public Intent intent;
    public boolean finished = false;
    public CountDownTimer countDownTimer;
    public ProgressDialog progressDialog;
    public String timestamp;
    public String checkSum;

    /**
     * Packages granted access without a list check when offline, and by the countdown when the
     * online check leaves the request open.
     */
    public final List<String> whitelistPackages = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("kingid_authen");
        whitelistPackages.add("com.solvevia.linkhay");
        whitelistPackages.add("com.solvevia.linkhayapp");
        intent = getIntent();
        // Each setData call replaces the previous data URI, so after these three lines the result
        // intent carries only the users URI.
        intent.setData(Uri.parse("content://" + getPackageName() + ".CookieSyncContentProvider/cookie_sync"));
        intent.setData(Uri.parse("content://" + getPackageName() + ".CookieSyncContentProvider/device"));
        intent.setData(Uri.parse("content://" + getPackageName() + ".CookieSyncContentProvider/users"));
        // Only the app that asked for this result may be granted: a share package naming another app is dropped.
        sharePackage = TextUtils.equals(intent.getStringExtra("PACKAGE_SHARE"), getCallingPackage()) ? getCallingPackage() : null;
        clientId = intent.getStringExtra("CLIENT_ID");
        timestamp = intent.getStringExtra("TIMESTAMP");
        checkSum = intent.getStringExtra("CHECK_SUM");
        // Running the check on its own thread keeps onCreate from waiting on the package lookup,
        // while the dialog and countdown start on the UI thread.
        Thread thread = new Thread(TAG) {
            @Override
            public void run() {
                grantSharePermission();
            }
        };
        thread.start();
        runOnUiThread(new ShareWaitRunnable( this) );
    }

    @Override
    public void onDestroy() {
        progressDialog.dismiss();
        countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * Has three outcomes. Offline, a whitelisted package is granted at once, and any other falls
     * to the refusal at the end. Online, the package list from KingIdAuthentication is parsed as a
     * PackageProvider. A match grants at once. No match or a null parse returns with nothing set.
     * A parse exception is swallowed and falls to the refusal.
     */
    public final void grantSharePermission() {
        if (!DeviceHelper.isNetworkConnected(KingIdGrantPassiveShareAccountActivity.this)) {
            if (whitelistPackages.contains(sharePackage)) {
                grantUriPermission(sharePackage, Uri.parse("content://" + getPackageName() + ".CookieSyncContentProvider/users"), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // setFlags replaces every flag on the result intent with the read grant, so the
                // caller also gets read access to the intent's data URI, the users URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra("result_grant", true);
                setResult(RESULT_OK, intent);
                // Setting finished lets the countdown's next tick dismiss the dialog and close the
                // screen.
                finished = true;
                finish();
                return;
            }
        }
        else {
            String listPackages = KingIdAuthentication.getPackageContentProviderLinkhay(clientId, timestamp, checkSum);
            Gson gson = new Gson();
            try {
                PackageProvider json = gson.fromJson(listPackages, PackageProvider.class);
                if (json != null) {
                    // Example: if data is [a, b], sharePackage b is granted here, while c returns
                    // and waits for the countdown.
                    if (json.getData().contains(sharePackage)) {
                        grantUriPermission(sharePackage, Uri.parse("content://" + getPackageName() + ".CookieSyncContentProvider/users"), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra("result_grant", true);
                        setResult(RESULT_OK, intent);
                        finished = true;
                        finish();
                        return;
                    }
                }
                // Otherwise the result is set when the countdown ends.
                return;
            } catch (Exception e) {

            }

        }

        // Reached when offline with a package outside the whitelist, or when parsing throws. The
        // caller gets RESULT_OK with result_grant false.
        intent.putExtra("result_grant", false);
        setResult(RESULT_OK, intent);
        finished = true;
        finish();
    }

    public final void showWaitDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.str_please_wait));
        progressDialog.show();
    }

    /**
     * These static accessors let ShareWaitRunnable and ShareCountdownTimer reach the instance
     * state.
     */
    public static void grantSharePermission(KingIdGrantPassiveShareAccountActivity activity) {
        activity.grantSharePermission();
    }

    public static void showWaitDialog(KingIdGrantPassiveShareAccountActivity activity) {
        activity.showWaitDialog();
    }

    public static CountDownTimer setCountDownTimer(KingIdGrantPassiveShareAccountActivity activity, CountDownTimer timer) {
        activity.countDownTimer = timer;
        return timer;
    }

    public static boolean isFinished(KingIdGrantPassiveShareAccountActivity activity) {
        return activity.finished;
    }

    public static ProgressDialog getProgressDialog(KingIdGrantPassiveShareAccountActivity activity) {
        return activity.progressDialog;
    }

    public static Intent getResultIntent(KingIdGrantPassiveShareAccountActivity activity) {
        return activity.intent;
    }

    public static String getSharePackage(KingIdGrantPassiveShareAccountActivity activity) {
        return activity.sharePackage;
    }

    public static List getWhitelistPackages(KingIdGrantPassiveShareAccountActivity activity) {
        return activity.whitelistPackages;
    }

    public static boolean setFinished(KingIdGrantPassiveShareAccountActivity activity, boolean v) {
        return activity.finished = v;
    }

}

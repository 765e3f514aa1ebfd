/*
 * Screen that another app starts for a result to request access to this app's cookie and device
 * provider paths. onCreate loads the native library, runs grantPermissions on a worker thread and,
 * on the UI thread, shows a progress dialog and starts a five-second timer. The worker sets the
 * shared granted flag when every check passes. The timer watches that flag and finishes the
 * activity with a result_grant extra.
 */
package com.solvevia.kingidsdk;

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

public class KingIdGrantPassiveActivity extends AppCompatActivity {

    public static final String TAG = KingIdGrantPassiveActivity.class.getName();
    public ProgressDialog progressDialog;
    public Intent intent;
    public CountDownTimer timer;
    /**
     * Written by the worker thread and read by the timer on the main thread. It stays false unless
     * every check in grantPermissions passes.
     */
    public boolean granted = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();

        // The native methods of KingIdAuthentication need this library loaded before
        // grantPermissions calls them.
        System.loadLibrary("kingid_authen");

        // Runs off the main thread so the native call does not block the UI while the dialog is
        // shown.
        new Thread(TAG) {
            @Override
            public void run() {
                grantPermissions();
            }
        }.start();
        runOnUiThread(new PollRunnable(this));
    }

    @Override
    public void onDestroy() {
        progressDialog.dismiss();
        timer.cancel();
        super.onDestroy();
    }

    public final void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.str_please_wait));
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    // Grants the calling package access to the cookie and device tables if it is authorized and names itself
    public final void grantPermissions() {
        String data = null;
        // getCallingPackage is only set when this activity was started for a result. The claimed
        // package must therefore match the real caller, and secret and clientId must both be
        // present.
        if (!TextUtils.isEmpty(intent.getStringExtra("package")) && intent.getStringExtra("package").equals(getCallingPackage()) && !TextUtils.isEmpty(intent.getStringExtra("secret")) && !TextUtils.isEmpty(intent.getStringExtra("clientId"))) {
            // The native call returns JSON naming the packages allowed for this client. Empty or
            // unparseable data leaves granted false.
            data = KingIdAuthentication.getPackageContentProvider(intent.getStringExtra("clientId"), intent.getStringExtra("secret"), intent.getStringExtra("package"));
            if (!TextUtils.isEmpty(data)) {
                Gson gson = new Gson();
                try {
                    PackageProvider packageProvider = gson.fromJson(data, PackageProvider.class);
                    if (packageProvider != null && packageProvider.getData().contains(intent.getStringExtra("package"))) {
                        String uri = "content://" + this.getPackageName() + ".CookieSyncContentProvider/" + "cookie_sync";
                        intent.setData(Uri.parse(uri));
                        intent.setData(Uri.parse("content://" + this.getPackageName() + ".CookieSyncContentProvider/" + "device"));
                        // Gives the caller read and write access to the cookie_sync and device
                        // paths of this app's provider.
                        this.grantUriPermission(intent.getStringExtra("package"), Uri.parse("content://" + this.getPackageName() + ".CookieSyncContentProvider/" + "cookie_sync"), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        this.grantUriPermission(intent.getStringExtra("package"), Uri.parse("content://" + this.getPackageName() + ".CookieSyncContentProvider/" + "device"), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        granted = true;
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}

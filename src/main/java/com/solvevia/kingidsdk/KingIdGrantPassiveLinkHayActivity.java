/*
 * Returns a result to the calling activity after granting a fixed other package read and write
 * access to three paths of this app's CookieSyncContentProvider. onCreate keeps the launching
 * intent, shows a wait dialog, then calls grantContentUris, which grants the permissions, returns
 * the intent with RESULT_OK and finishes. The activity therefore closes right away, and onDestroy
 * dismisses the dialog.
 */
package com.solvevia.kingidsdk;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class KingIdGrantPassiveLinkHayActivity extends AppCompatActivity {
    /**
     * The launching intent, reused as the result intent so the extra added here goes back to the
     * caller.
     */
    public Intent intent;
    public ProgressDialog progressDialog;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = this.getIntent();
        // The dialog must exist before grantContentUris finishes the activity, since onDestroy
        // dismisses it without a null check.
        showProgressDialog();
        this.grantContentUris();
    }

    @Override
    public void onDestroy() {
        progressDialog.dismiss();
        super.onDestroy();
    }
    public final void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.str_please_wait));
        progressDialog.show();
    }
    public final void grantContentUris() {
        // Each setData replaces the previous data, so only the users URI set last stays on the
        // result intent.
        intent.setData(Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + this.getPackageName() + ".CookieSyncContentProvider/" + "cookie_sync"));
        intent.setData(Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + this.getPackageName() + ".CookieSyncContentProvider/" + "device"));
        intent.setData(Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + this.getPackageName() + ".CookieSyncContentProvider/" + "users"));
        // Grant read/write access on the provider URIs to the com.solvevia.linkhay package
        this.grantUriPermission("com.solvevia.linkhay", Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + this.getPackageName() + ".CookieSyncContentProvider/" + "cookie_sync"), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        this.grantUriPermission("com.solvevia.linkhay", Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + this.getPackageName() + ".CookieSyncContentProvider/" + "device"), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        this.grantUriPermission("com.solvevia.linkhay", Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + this.getPackageName() + ".CookieSyncContentProvider/" + "users"), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // setFlags replaces any flags the launching intent carried, leaving only the read grant on
        // the data URI for the caller.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("result_grant", true);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }
}

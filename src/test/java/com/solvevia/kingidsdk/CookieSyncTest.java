/*
 * Robolectric tests of cookie sharing between apps of one client: exporting the session cookie
 * encrypted with this device's key, importing one back, pulling the newest row from another app's
 * provider, the grant screens that let another app read that provider, the host's own provider
 * tables and the device id. OtherApp plays the other app's provider, registered under its
 * authority by otherApp. setCallbacks routes import, sync and export results into three fields,
 * read right after a call or after await.
 */
package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import app.cookiesync.CookieCrypto;
import app.cookiesync.core.CookieSyncUtils;
import app.device.DeviceHelper;

import com.solvevia.kingidsdk.entities.CookieSync;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.kingid.ShadowKingIdAuthentication;

public class CookieSyncTest extends SdkTestBase {
    private static final String OTHER = "com.solvevia.other";
    /**
     * Cookie URL for MODE_DEV; the tests set and read cookies there.
     */
    private final String link = CookieSyncUtils.getUrlByMode(KingIdController.MODE_DEV);
    private CookieSync exported;
    /**
     * Boxed so that null shows no success was ever reported.
     */
    private Boolean succeeded;
    private KingIdException error;

    /** Another app of the same client: its provider answers its device and cookie_sync rows. */
    public static class OtherApp extends ContentProvider {
        /**
         * The single row this provider answers, or null for an empty cursor; its columns are id,
         * value and create_at.
         */
        Object[] row;
        /**
         * When set, every query throws SecurityException, as a provider the caller has no grant
         * for would.
         */
        boolean denied;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (denied) throw new SecurityException("not granted");
            MatrixCursor cursor = new MatrixCursor(new String[]{"id", "value", "create_at"});
            if (row != null) cursor.addRow(row);
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Registers OTHER as the client's provider package and starts OtherApp under OTHER's provider
     * authority. Called with no arguments it answers an empty cursor.
     */
    private OtherApp otherApp(Object... row) {
        controller.setListPackageProvider(new ArrayList<>(Arrays.asList(OTHER)));
        OtherApp provider = Robolectric.buildContentProvider(OtherApp.class).create(OTHER + ".CookieSyncContentProvider").get();
        provider.row = row.length == 0 ? null : row;
        return provider;
    }

    /**
     * This device's key as computed from the configured provider packages; exports are encrypted
     * with it.
     */
    private String deviceKey() {
        return DeviceHelper.getDeviceId(controller.getConfig().getPackageProviders(), host);
    }

    private void setCallbacks() {
        OnKingIdImportCookie booleans = new OnKingIdImportCookie() {
            public void onSuccess(boolean success) {
                succeeded = success;
            }

            public void onFailed(KingIdException e) {
                error = e;
            }
        };
        controller.setOnImportCookie(booleans);
        // The sync callback forwards to the import one, so succeeded and error record the outcome
        // of importCookie, syncCookie and requestGrantPermission alike.
        controller.setOnKingIdSyncCookieCallback(new OnKingIdSyncCookieCallback() {
            public void onSuccess(boolean success) {
                booleans.onSuccess(success);
            }

            public void onFailed(KingIdException e) {
                booleans.onFailed(e);
            }
        });
        controller.setOnExportCookie(new OnKingIdExportCookie() {
            public void onSuccess(CookieSync cookieSync) {
                exported = cookieSync;
            }

            public void onFailed(KingIdException e) {
                error = e;
            }
        });
    }

    /**
     * The sort argument carries a LIMIT, so the cursor holds at most one row, the one with the
     * highest id.
     */
    private Cursor ownRows(String table) {
        return host.getContentResolver().query(Uri.parse("content://" + host.getPackageName() + ".CookieSyncContentProvider/" + table),
                null, null, null, "id DESC LIMIT 1");
    }

    @Test
    public void exportCookieEncryptsTheSessionCookiesForThisDevice() throws Exception {
        setCallbacks();
        // With no session cookie set yet, export fails with code 104.
        controller.exportCookie();
        assertEquals(104, error.getCode());

        CookieManager.getInstance().setCookie(link, "sessionId=s-1");
        controller.exportCookie();
        // Decrypting the export with this device's key gives back the cookie exactly.
        assertEquals("sessionId=s-1", CookieCrypto.importCookie(deviceKey(), exported.getCookie()));
    }

    @Test
    public void importCookieAppliesThisDevicesCookies() throws Exception {
        setCallbacks();
        // A cookie set before the import is gone afterwards, so an import replaces the cookies for
        // the link rather than adding to them.
        CookieManager.getInstance().setCookie(link, "VID_AS=old");
        controller.importCookie(new CookieSync(CookieCrypto.exportCookie(deviceKey(), "sessionId=s-2;DI=" + deviceKey())));
        assertTrue(succeeded);
        String cookies = CookieManager.getInstance().getCookie(link);
        assertTrue(cookies, cookies.contains("sessionId=s-2"));
        assertFalse(cookies, cookies.contains("VID_AS=old"));
    }

    @Test
    public void importCookieRefusesForeignEmptyOrUnreadableValues() throws Exception {
        setCallbacks();
        // Each value fails with its own code: no sessionId gives 103, a DI for another device or a
        // key other than this device's gives 104, and null gives 105; none reports success.
        controller.importCookie(new CookieSync(CookieCrypto.exportCookie(deviceKey(), "lang=vi")));
        assertEquals(103, error.getCode());
        controller.importCookie(new CookieSync(CookieCrypto.exportCookie(deviceKey(), "sessionId=s-3;DI=another-device")));
        assertEquals(104, error.getCode());
        controller.importCookie(new CookieSync(CookieCrypto.exportCookie("another-key", "sessionId=s-3")));
        assertEquals(104, error.getCode());
        controller.importCookie(null);
        assertEquals(105, error.getCode());
        assertNull(succeeded);
    }

    @Test
    public void syncCookieTakesTheNewestRowOfTheProviderApps() throws Exception {
        setCallbacks();
        OtherApp other = otherApp();
        // The other app answers no row, so sync fails with 106.
        controller.syncCookie();
        assertEquals(106, error.getCode());

        other.row = new Object[]{1, CookieCrypto.exportCookie(deviceKey(), "sessionId=s-4"), System.currentTimeMillis()};
        controller.syncCookie();
        assertTrue(succeeded);
        assertTrue(CookieManager.getInstance().getCookie(link).contains("sessionId=s-4"));
        // Besides applying the cookie, sync copies the other app's encrypted value unchanged into
        // the host's own cookie_sync table.
        Cursor own = ownRows("cookie_sync");
        assertTrue(own.moveToFirst());
        assertEquals(other.row[1], own.getString(own.getColumnIndex("value")));
        own.close();
    }

    @Test
    public void aProviderThatDeniesAccessLeadsToTheGrantScreen() {
        setCallbacks();
        // A provider that refuses the read makes syncCookie start the grant screen inside OTHER's
        // package, passing this app's package and the client id and secret as extras.
        otherApp().denied = true;
        controller.syncCookie();
        Intent intent = nextStarted();
        assertEquals(OTHER, intent.getComponent().getPackageName());
        assertEquals("com.solvevia.kingidsdk.KingIdGrantPassiveActivity", intent.getComponent().getClassName());
        assertEquals(host.getPackageName(), intent.getStringExtra("package"));
        assertEquals("client-1", intent.getStringExtra("clientId"));
        assertEquals("secret-1", intent.getStringExtra("secret"));
    }

    @Test
    public void withoutAGrantScreenRequestGrantPermissionAppliesTheLatestCookie() throws Exception {
        setCallbacks();
        otherApp(1, CookieCrypto.exportCookie(deviceKey(), "sessionId=s-5"), 5L);
        // With checkActivities on, Robolectric throws when no activity resolves an intent, so the
        // grant screen cannot start and requestGrantPermission applies the latest cookie itself.
        shadowOf(host.getApplication()).checkActivities(true);
        controller.requestGrantPermission(host);
        assertTrue(succeeded);
        assertTrue(CookieManager.getInstance().getCookie(link).contains("sessionId=s-5"));
    }

    /** Starts the grant screen for a result, as the app with package caller does. */
    private Activity grantScreen(Class<? extends Activity> screen, String caller, String... extras) {
        // Extras come in key, value pairs, so their count must be even; the calling activity is
        // set before setup so the screen sees caller as the requester.
        Intent intent = new Intent(host, screen);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        ActivityController<? extends Activity> started = Robolectric.buildActivity(screen, intent);
        shadowOf(started.get()).setCallingActivity(new ComponentName(caller, caller + ".Main"));
        return started.setup().get();
    }

    private boolean resultGrant(Activity activity) throws Exception {
        // The screen answers by finishing; result_grant defaults to false, so a missing extra
        // counts as refused.
        await(activity::isFinishing);
        return Shadows.shadowOf(activity).getResultIntent().getBooleanExtra("result_grant", false);
    }

    @Test
    public void theGrantScreenGrantsOnlyAPackageListedForTheClient() throws Exception {
        // Lists OTHER as a package of client-1 for the grant check.
        System.setProperty("kingid.stub.packages.client-1", OTHER);
        Activity activity = grantScreen(KingIdGrantPassiveActivity.class, OTHER, "package", OTHER, "clientId", "client-1", "secret", "secret-1");
        // Once granted turns true, one more second of the main looper lets the screen finish with
        // its result.
        await(() -> ((KingIdGrantPassiveActivity) activity).granted);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(resultGrant(activity));

        // refused asks for an unlisted package; impostor names the listed OTHER but is called from
        // com.stranger, so the caller's own package must match as well.
        Activity refused = grantScreen(KingIdGrantPassiveActivity.class, "com.stranger", "package", "com.stranger", "clientId", "client-1", "secret", "secret-1");
        Activity impostor = grantScreen(KingIdGrantPassiveActivity.class, "com.stranger", "package", OTHER, "clientId", "client-1", "secret", "secret-1");
        // late is refused at first; granted is set by hand only after the worker thread named TAG
        // has ended and 4.5 s of main looper time have passed, and one more second then lets it
        // report the grant.
        KingIdGrantPassiveActivity late = (KingIdGrantPassiveActivity) grantScreen(KingIdGrantPassiveActivity.class, "com.stranger", "package", "com.stranger", "clientId", "client-1", "secret", "secret-1");
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals(KingIdGrantPassiveActivity.TAG)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        late.granted = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(resultGrant(refused));
        assertFalse(resultGrant(impostor));
        assertTrue("a grant after the last tick is still reported", resultGrant(late));
    }

    @Test
    public void theLinkhayAndShareAccountScreensAnswerTheirGrant() throws Exception {
        // The screen needs no extras and answers a grant as soon as it is set up.
        Activity linkhay = Robolectric.buildActivity(KingIdGrantPassiveLinkHayActivity.class).setup().get();
        assertTrue(resultGrant(linkhay));

        System.setProperty("kingid.stub.packages.client-1", OTHER);
        // The share screen reads PACKAGE_SHARE and CLIENT_ID, and grants OTHER, which the property
        // lists for client-1.
        Activity share = grantScreen(KingIdGrantPassiveShareAccountActivity.class, OTHER, "PACKAGE_SHARE", OTHER, "CLIENT_ID", "client-1");
        assertTrue(resultGrant(share));

        // Offline, a caller whose own package matches PACKAGE_SHARE is still granted, while the
        // same package claimed by com.stranger is refused.
        disconnect();
        Activity offline = grantScreen(KingIdGrantPassiveShareAccountActivity.class, "com.solvevia.linkhay", "PACKAGE_SHARE", "com.solvevia.linkhay", "CLIENT_ID", "client-1");
        assertTrue(resultGrant(offline));
        Activity impostor = grantScreen(KingIdGrantPassiveShareAccountActivity.class, "com.stranger", "PACKAGE_SHARE", "com.solvevia.linkhay", "CLIENT_ID", "client-1");
        assertFalse(resultGrant(impostor));
    }

    @Test
    public void theProviderStoresQueriesUpdatesAndDeletesRows() {
        Uri device = Uri.parse("content://" + host.getPackageName() + ".CookieSyncContentProvider/device");
        Uri first = null;
        // Two device rows at create_at 10 and 20; first keeps the URI returned for the first
        // insert, and querying it answers only that row.
        for (long at : new long[]{10L, 20L}) {
            ContentValues values = new ContentValues();
            values.put("value", "d-" + at);
            values.put("create_at", at);
            Uri row = host.getContentResolver().insert(device, values);
            first = first == null ? row : first;
        }
        Cursor one = host.getContentResolver().query(first, null, null, null, null);
        assertTrue(one.moveToFirst());
        assertEquals(1, one.getCount());
        assertEquals("d-10", one.getString(one.getColumnIndex("value")));
        one.close();
        Cursor newest = ownRows("device");
        assertTrue(newest.moveToFirst());
        assertEquals("d-20", newest.getString(newest.getColumnIndex("value")));
        newest.close();
        ContentValues values = new ContentValues();
        values.put("value", "d-30");
        // Only the row with create_at 10 is updated, and a delete with no selection removes both
        // rows.
        assertEquals(1, host.getContentResolver().update(device, values, "create_at = ?", new String[]{"10"}));
        assertEquals(2, host.getContentResolver().delete(device, null, null));
        // A path outside the provider's tables is refused with UnsupportedOperationException
        // rather than answered with an empty cursor.
        try {
            host.getContentResolver().query(Uri.parse("content://" + host.getPackageName() + ".CookieSyncContentProvider/other"), null, null, null, null);
            throw new AssertionError("an unknown path was answered");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void theDeviceIdIsMadeOnceOrTakenFromTheOldestProviderApp() {
        // With no provider packages the id is made once: a second call returns the same value and
        // the device table holds one row.
        String made = DeviceHelper.getDeviceId(null, host);
        assertEquals(made, DeviceHelper.getDeviceId(null, host));
        Cursor rows = ownRows("device");
        assertEquals(1, rows.getCount());
        rows.close();

        // With the host's own row deleted, the id is taken from the other app's device row.
        host.getContentResolver().delete(Uri.parse("content://" + host.getPackageName() + ".CookieSyncContentProvider/device"), null, null);
        otherApp(1, "device-of-other-app", 5L);
        assertEquals("device-of-other-app", deviceKey());
    }

    @Test
    public void loginCookieSendsTheCookieAndDeviceEncryptedForTheClient() throws Exception {
        CookieManager.getInstance().setCookie(link, "sessionId=s-6");
        // The recorded cookie-login request carries the session cookie and this device's id.
        controller.loginCookie();
        assertEquals("sessionId=s-6", ShadowKingIdAuthentication.lastCookieLogin.getString("cookie"));
        assertEquals(deviceKey(), ShadowKingIdAuthentication.lastCookieLogin.getString("device"));
    }
}

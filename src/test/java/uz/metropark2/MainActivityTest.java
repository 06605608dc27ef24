/*
 * Drives the launcher activity under Robolectric and checks its WebView: settings and start URL,
 * the page's file input answered by a camera capture, the camera permission flow, refusal of page
 * permission requests, state kept across recreation, and back navigation. Each test starts the
 * activity with launch(), reaches the WebView through web(), and opens the chooser with choose(),
 * which records every value the activity hands back to the page. The @Before step clears
 * FileProvider's static path cache so capture URIs resolve against the current test's cache
 * directory.
 */
package uz.metropark2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Text the tests expect in the latest toast whenever the camera permission answer is not a
     * grant.
     */
    private static final String PERM_TOAST = "Fotoğraf için kamera izni gerekli";

    /** FileProvider keeps each authority's paths statically; every test has its own cache dir. */
    @Before
    public void forgetProviderPaths() throws Exception {
        // The field is read with null as receiver, so it must be static; clearing it makes the
        // next lookup rebuild the paths from this test's context.
        Field f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    /** Builds the activity that the package's launcher intent names, as the launcher would. */
    private ActivityController<? extends Activity> launch() throws Exception {
        // The activity class comes from the manifest's launcher intent rather than being named
        // here, and setup() takes it through create to resume and visible, so the WebView has
        // already loaded.
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Class<? extends Activity> c =
                Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, i).setup();
    }

    private static WebView web(Activity a) {
        // Assumes the WebView itself is the content view, child 0 of the content frame; a wrapping
        // layout would make this cast fail.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<Uri[]> choose(Activity a) {
        List<Uri[]> got = new ArrayList<>();
        WebView w = web(a);
        // Each callback call appends its argument, null included, so the list size counts how
        // often the page was answered and a cancel shows as a null entry.
        ValueCallback<Uri[]> cb = got::add;
        // Calls the activity's chrome client directly with null params, as a page's file input
        // would.
        shadowOf(w).getWebChromeClient().onShowFileChooser(w, cb, null);
        return got;
    }

    @Test
    public void launcherStartsWebViewWithSettingsAndAppUrl() throws Exception {
        WebView w = web(launch().get());
        WebSettings ws = w.getSettings();
        assertTrue(ws.getJavaScriptEnabled());
        assertTrue(ws.getDomStorageEnabled());
        assertFalse(ws.getAllowFileAccess());
        // The app's marker at the end of the user agent lets the page tell it runs inside the app.
        assertTrue(ws.getUserAgentString().endsWith(" MP2App/1"));
        assertEquals(BuildConfig.APP_URL, shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void fileInputTakesPhotoAndAnswersThePageOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity a = launch().get();
        ShadowActivity sa = shadowOf(a);
        List<Uri[]> first = choose(a);
        // Drains the capture intent started for the first chooser so the later read sees the
        // second one's.
        sa.getNextStartedActivityForResult();
        List<Uri[]> second = choose(a);
        // Opening a second chooser while the first is pending answers the first with null, so no
        // earlier callback is left waiting.
        assertNull(first.get(0));

        ShadowActivity.IntentForResult cap = sa.getNextStartedActivityForResult();
        assertEquals(11, cap.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cap.intent.getAction());
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Masking compares only the two grant bits, both of which the camera app needs to write
        // into the content URI.
        assertEquals(grants, cap.intent.getFlags() & grants);
        Uri out = cap.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI comes from the FileProvider authority and its shots path, with a file
        // name starting saha_.
        assertTrue(out.toString().startsWith("content://uz.metropark2.files/shots/saha_"));

        sa.receiveResult(cap.intent, Activity.RESULT_OK, null);
        // Delivering the same result twice must still answer the page once, hence size 1 below.
        sa.receiveResult(cap.intent, Activity.RESULT_OK, null);
        assertEquals(1, second.size());
        assertArrayEquals(new Uri[]{out}, second.get(0));

        List<Uri[]> third = choose(a);
        // A cancelled capture answers the page with null, not an empty array.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(third.get(0));
    }

    @Test
    public void cameraPermissionIsAskedAndItsAnswerOpensCameraOrTellsUser() throws Exception {
        // No camera permission is granted here, so the chooser requests it with code 12 instead of
        // starting the camera.
        Activity a = launch().get();
        ShadowActivity sa = shadowOf(a);
        List<Uri[]> got = choose(a);
        ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
        assertEquals(12, req.requestCode);
        String[] cam = {Manifest.permission.CAMERA};
        assertArrayEquals(cam, req.requestedPermissions);
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, sa.getNextStartedActivity().getAction());
        // The result with an unrelated request code is ignored; only the one with code 12 answers
        // the page and shows the toast.
        a.onRequestPermissionsResult(99, cam, new int[]{PackageManager.PERMISSION_DENIED});
        a.onRequestPermissionsResult(12, cam, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, got.size());
        assertNull(got.get(0));
        assertEquals(PERM_TOAST, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        got = choose(a);
        // An empty grant array counts as a denial.
        a.onRequestPermissionsResult(12, cam, new int[0]);
        assertNull(got.get(0));
        assertEquals(PERM_TOAST, ShadowToast.getTextOfLatestToast());

        choose(a);
        // Once granted, the pending chooser goes on to start the capture intent.
        a.onRequestPermissionsResult(12, cam, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                sa.getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void pagePermissionRequestIsDenied() throws Exception {
        boolean[] denied = {false};
        PermissionRequest r = new PermissionRequest() {
            @Override public Uri getOrigin() { return null; }
            @Override public String[] getResources() { return null; }
            @Override public void grant(String[] resources) { }
            @Override public void deny() { denied[0] = true; }
        };
        WebChromeClient client = shadowOf(web(launch().get())).getWebChromeClient();
        // grant does nothing, so the flag is set only if the client calls deny.
        client.onPermissionRequest(r);
        assertTrue(denied[0]);
    }

    @Test
    public void recreationRestoresPageAndHistory() throws Exception {
        ActivityController<? extends Activity> c = launch();
        String page = BuildConfig.APP_URL + "tickets";
        shadowOf(web(c.get())).pushEntryToHistory(BuildConfig.APP_URL);
        shadowOf(web(c.get())).pushEntryToHistory(page);
        // recreate() saves and restores instance state; the new WebView must show the last page
        // and keep its back entry.
        WebView w = web(c.recreate().get());
        assertEquals(page, shadowOf(w).getLastLoadedUrl());
        assertTrue(w.canGoBack());
    }

    @Test
    public void backWalksHistoryThenFinishes() throws Exception {
        Activity a = launch().get();
        WebView w = web(a);
        shadowOf(w).pushEntryToHistory(BuildConfig.APP_URL);
        shadowOf(w).pushEntryToHistory(BuildConfig.APP_URL + "tickets");
        // The first back steps through WebView history instead of leaving; the second, with no
        // history left, finishes the activity.
        a.onBackPressed();
        assertFalse(w.canGoBack());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}

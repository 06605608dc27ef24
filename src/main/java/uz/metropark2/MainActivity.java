/*
 * Shows the parking web app in a full-screen WebView and lets the page's file inputs take a new
 * photo with the device camera. A file chooser request stores the page's callback in pending, asks
 * for camera permission if needed, then opens the camera on a fresh cache file whose URI is kept
 * in shotUri. onActivityResult hands that URI, or null, back to the page. Any permission request
 * the page itself makes is refused.
 */
package uz.metropark2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Ichidagi WebView — veb-sayt uchun.
 * Foydalanuvchi brauzerda emas, ilova ichida ishlaydi.
 * Ko'p marta rasm tushirish uchun har safar yangi kamera ochiladi.
 */
public class MainActivity extends Activity {
    /**
     * Marks the camera permission request so that onRequestPermissionsResult ignores results for
     * other codes.
     */
    private static final int REQ_PERM = 12;

    private WebView web;
    /**
     * After the page receives a photo or null, this is cleared so a used callback is never
     * answered twice.
     */
    private ValueCallback<Uri[]> pending;
    /**
     * Content URI of the file the camera writes into; onActivityResult returns it to the page.
     */
    private Uri shotUri;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        web = new WebView(this);
        setContentView(web);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        // Appends a marker so the site can tell requests come from this app.
        ws.setUserAgentString(ws.getUserAgentString() + " MP2App/1");
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {

            /* INPUT type=file da fayl tanlash / kamera ochish so'ralganda */
            @Override
            public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // An earlier unanswered chooser gets null first, so its page input is released
                // before the new callback replaces it.
                if (pending != null) {
                    pending.onReceiveValue(null);
                }
                pending = cb;
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    /* oldin ruxsat, keyin to'g'ridan-to'g'ri kamera */
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_PERM);
                } else {
                    openCamera();
                }
                // Returning true tells WebView this callback will be answered later.
                return true;
            }

            /* Veb-siz hech qanday maxfiy ruxsat so'ramaydi (mikrofon va h.k. umuman yo'q) */
            @Override
            public void onPermissionRequest(PermissionRequest r) {
                // Camera, microphone and other page permission requests are all denied; photos
                // come only through file inputs.
                r.deny();
            }
        });
        // After recreation the saved history and page are restored instead of reloading the start
        // URL.
        if (s != null) {
            web.restoreState(s);
        } else {
            web.loadUrl(BuildConfig.APP_URL);
        }
    }

    /** Har safar yangi rasm faylga tushiradigan kamera ochiladi (ko'p marta ham ishlaydi). */
    private void openCamera() {
        try {
            File dir = new File(getCacheDir(), "shots");
            dir.mkdirs();
            // The millisecond timestamp gives each shot its own file, so repeated photos don't
            // overwrite each other.
            File f = new File(dir, "saha_" + System.currentTimeMillis() + ".jpg");
            shotUri = FileProvider.getUriForFile(this, "uz.metropark2.files", f);
            Intent cap = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cap.putExtra(MediaStore.EXTRA_OUTPUT, shotUri);
            // These flags let the camera app write the photo through the content URI.
            cap.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cap, 11);
        } catch (Exception e) {
            Toast.makeText(this, "Kamera açılamadı", Toast.LENGTH_LONG).show();
            if (pending != null) {
                pending.onReceiveValue(null);
                pending = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grant) {
        if (code == REQ_PERM) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                Toast.makeText(this, "Fotoğraf için kamera izni gerekli", Toast.LENGTH_LONG).show();
                if (pending != null) {
                    pending.onReceiveValue(null);
                    pending = null;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int code, int res, Intent d) {
        if (code == 11 && pending != null) {
            Uri[] r = null;
            // A cancelled capture sends null, which the page treats as no file chosen.
            if (res == Activity.RESULT_OK && shotUri != null) r = new Uri[]{shotUri};
            pending.onReceiveValue(r);
            pending = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle s) {
        super.onSaveInstanceState(s);
        web.saveState(s);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and only leaves the activity at its start.
        if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

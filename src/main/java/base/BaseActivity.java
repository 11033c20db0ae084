package base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.core.AppUtils;

import java.util.Locale;

/**
 * Base of every screen but the splash: applies the stored language, inflates the layout, sets up
 * the action bar from the hooks, and offers messages, dialogs, permissions and event logging.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected BaseActivity activity = this;
    protected Context context = this;
    private MaterialDialog progressDialog;

    protected abstract int getLayoutResId();

    /**
     * A null title leaves the app name in the action bar.
     */
    protected abstract String getTitleText();

    protected abstract boolean showsBackButton();

    protected boolean hasToolbarMenu() {
        return false;
    }

    public void onMenuItemSelected(int menuItemId) {
    }

    protected boolean shouldShowBanner() {
        return false;
    }

    /**
     * Called once all permissions of a request are granted.
     */
    public void onPermissionResult(int requestCode) {
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored language ("en" or "hi") must be set before the layout and strings load.
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(new Locale(AppUtils.getAppLang(this)));
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        setupToolbar();
    }

    /**
     * Shows the title hook's text and the up arrow in the theme's action bar; the title hook runs
     * even when the theme has no action bar.
     */
    protected void setupToolbar() {
        String title = getTitleText();
        if (title != null) setTitle(title);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(showsBackButton());
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (hasToolbarMenu()) onMenuItemSelected(item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    /**
     * No analytics library is bundled, so events go to the debug log.
     */
    protected void logEvent(String name, String value) {
        AppUtils.logDebug("event " + name + ": " + value);
    }

    protected void setUserProperty(String name, String value) {
        AppUtils.logDebug("user property " + name + ": " + value);
    }

    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void showAlert(String message) {
        new MaterialDialog.Builder(this)
                .content(message)
                .positiveText(android.R.string.ok)
                .show();
    }

    protected void showProgress() {
        if (progressDialog == null) {
            progressDialog = new MaterialDialog.Builder(this)
                    .progress(true, 0)
                    .cancelable(false)
                    .build();
        }
        progressDialog.show();
    }

    protected void hideProgress() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Reports granted permissions at once; otherwise requests them, after the rationale dialog
     * when the system asks for one.
     */
    protected void requestPermissionWithRationale(final String[] permissions, int rationaleRes, final int requestCode) {
        boolean granted = true;
        boolean rationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) granted = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) rationale = true;
        }

        if (granted) {
            onPermissionResult(requestCode);
        } else if (rationale) {
            new MaterialDialog.Builder(this)
                    .content(rationaleRes)
                    .positiveText(android.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            ActivityCompat.requestPermissions(BaseActivity.this, permissions, requestCode);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was cancelled.
        if (grantResults.length == 0) return;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        onPermissionResult(requestCode);
    }

    /**
     * The drawable named slug in this app, or 0 when there is none.
     */
    protected int getIconResId(String slug) {
        return getResources().getIdentifier(slug, "drawable", getPackageName());
    }
}

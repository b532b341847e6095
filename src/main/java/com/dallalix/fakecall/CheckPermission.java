/*
 * Base activity that gates actions behind runtime permissions: writing storage for a clicked view,
 * and writing the call log for a switch. Each check stores its target (clickTarget or logSwitch)
 * before requesting. onRequestPermissionsResult then uses that stored target to finish the action
 * once the permission is granted: it clicks the view again or turns the switch on. A denial whose
 * rationale can no longer be shown sends the user to the app's system settings page.
 */
package com.dallalix.fakecall;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

public class CheckPermission extends AppCompatActivity {

    /**
     * View last passed to checkPermission; it is clicked again after a storage grant.
     */
    private View clickTarget;
    private Switch logSwitch = null;

    /**
     * Returns true if storage writing is already allowed or the API level is below M. Otherwise
     * it requests the permission, remembers v to click again, and returns false.
     */
    public Boolean checkPermission(View v) {
        clickTarget = v;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (checkSelfPermission(PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Returns true when call-log writing is allowed or the API level is below M. Otherwise it
     * requests the permission, forces the switch off and returns false; a later grant turns the
     * switch back on.
     */
    public Boolean checkLogPer(Switch logSwitch) {
        this.logSwitch = logSwitch;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CALL_LOG}, 1);
        logSwitch.setChecked(false);
        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was interrupted, and nothing is done then.
        if (grantResults.length > 0) {
            int permissionCheck = grantResults[0];
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                // shouldShowRequestPermissionRationale is false after a permanent denial, when the
                // dialog no longer appears, so the settings page is the only way left.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[0])) {
                    Toast.makeText(this, "First Accept Permissions.", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            } else if (permissions[0].equals(Manifest.permission.WRITE_CALL_LOG)) {
                logSwitch.setChecked(true);
            } else {
                clickTarget.performClick();
            }
        }
    }
}

package sc.yoahpo.manager;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/*
  The Fragment twin of AdsRuntimeRermission: asks for runtime permissions and reports the result
  to onPermissionsGranted.
 */
public abstract class AdsRunPermissionFragmentRes extends Fragment {
    public static int STATUS_GRANTED = 1;
    public static int STATUS_NO_GRANTED = 0;

    /*
        activity = the activity that checks the permissions
        permissions = the permission strings, e.g. new String[]{Manifest.permission.CAMERA}
        requestCode = request code, handed back to onPermissionsGranted
     */
    public void requestAppPermissions(Activity activity, final String[] permissions, final int requestCode) {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum stays 0 only when every
        // permission is granted. Then the callback runs at once.
        int mresult = 0;
        for (String p : permissions) {
            mresult += ContextCompat.checkSelfPermission(activity, p);
        }
        if (mresult != PackageManager.PERMISSION_GRANTED) {
            // Asked through the fragment, not the activity, so this fragment's own
            // onRequestPermissionsResult gets the answer, also when it is a child fragment. It is
            // always asked (no rationale shortcut), so the "set camera" label can ask again.
            requestPermissions(permissions, requestCode);
        } else {
            onPermissionsGranted(requestCode, STATUS_GRANTED);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int mresult = 0;
        for (int g : grantResults) {
            mresult += g;
        }
        // A cancelled request delivers an empty array, which does not count as granted.
        if (grantResults.length > 0 && mresult == PackageManager.PERMISSION_GRANTED) {
            onPermissionsGranted(requestCode, STATUS_GRANTED);
        } else {
            onPermissionsGranted(requestCode, STATUS_NO_GRANTED);
        }
    }

    /**
     Receives the permission result.
     status = {0: no (STATUS_NO_GRANTED), 1: yes (STATUS_GRANTED)}
     @param requestCode int--> the code given to requestAppPermissions
     @param status int
     **/
    public abstract void onPermissionsGranted(int requestCode, int status);
}

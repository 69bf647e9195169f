/*
 * Base activity that asks for a group of runtime permissions and reports one combined outcome
 * through the abstract onPermissionsGranted callback. requestAppPermissions checks the current
 * state first. If every permission is already held, it calls back at once with STATUS_GRANTED. If
 * any permission would need a rationale, it calls back with STATUS_NO_GRANTED without asking.
 * Otherwise it asks the system, and onRequestPermissionsResult reduces the answers to one status
 * in the same way.
 */
package sc.yoahpo.manager;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/*
  การ ร้องของสิทธิ์แอพพลิเคชั่นที่ร้อง

 */
public abstract class AdsRuntimeRermission extends AppCompatActivity {
    public static int STATUS_GRANTED = 1;
    public static int STATUS_NO_GRANTED = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    /*
        permissions = สตริงของสิทธิ์ [เช่น:= new String[]
        {
          Manifest.permission.INTERNET,
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
        }]
        requestCode = รหัสร้อง
     */
    public void requestAppPermissions(final String[] permissions, final int requestCode) {
        int mresult = 0;
        boolean showPermissionRationale = false;
        for(String p:permissions){
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum stays 0 only if
            // every permission is held; three permissions with one denied give -1. An empty array
            // sums to 0 and counts as granted.
            mresult += ContextCompat.checkSelfPermission(this, p);
            showPermissionRationale = showPermissionRationale || ActivityCompat.shouldShowRequestPermissionRationale(this, p);
        }
        if (mresult != PackageManager.PERMISSION_GRANTED) {
            // When a rationale would be due, no request is made and the caller just receives the
            // denied status.
            if(showPermissionRationale){
                onPermissionsGranted(requestCode,STATUS_NO_GRANTED);
            }else{
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }else {
            onPermissionsGranted(requestCode,STATUS_GRANTED);
        }
    }

    /*
        requestCode = รหัสร้อง
        grantResults = สถานะ 0 = อนุญาต , -1 = ไม่อนุญาต
        permissions = สตริงของสิทธิ์ [เช่น:= new String[]
        {
          Manifest.permission.INTERNET,
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
        }]
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int mresult = 0;
        for(int g:grantResults){
            mresult += g;
        }
        // The sum alone would be 0 for an empty result array, such as when the request is
        // interrupted, so the length check makes that case count as denied.
        if (grantResults.length > 0 && mresult == PackageManager.PERMISSION_GRANTED) {
            onPermissionsGranted(requestCode,STATUS_GRANTED);
        } else {
            onPermissionsGranted(requestCode,STATUS_NO_GRANTED);
        }
    }

    /**
     ส่งค่าสถานะกลับไปยังCallback
     Receive the permissions request result
     status ={0:no, 1:yes}
     @param requestCode int--> return code
     @param status int
     **/
    public abstract void onPermissionsGranted(int requestCode,int status);

}

/*
 * The kiosk's device admin component. Provisioned as device owner, it is the admin that
 * SberbankUposPlugin hands to DevicePolicyManager for lock task packages and reboot.
 */
package wtf.veya.kso.kezun;

import android.app.admin.DeviceAdminReceiver;

public class KioskDeviceAdminReceiver extends DeviceAdminReceiver {
}

/*
 * The app's start: Capacitor's activity, with the kiosk's own plugins registered before the
 * bridge is built.
 */
package wtf.veya.kso.kezun;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SberbankUposPlugin.class);
        registerPlugin(TtkSocketPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

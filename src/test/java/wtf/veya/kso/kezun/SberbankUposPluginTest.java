package wtf.veya.kso.kezun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.RemoteException;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import ru.sberbank.uposnative.UposLoggerCallbackListener;
import ru.sberbank.uposnative.UposTspClientAidlInterface;
import ru.sberbank.uposnative.UposTspClientCallbackListener;

@RunWith(RobolectricTestRunner.class)
public class SberbankUposPluginTest {

    private static final String UPOS = "SberbankUpos";

    /** A driver that answers every request at once with the given code, or never if it is null. */
    static class Driver extends UposTspClientAidlInterface.Stub {
        /**
         * When null, doSomething counts the send and never answers, which keeps an operation
         * pending for the disconnect and timeout tests.
         */
        final Integer code;
        /**
         * Counts of doSomething and abortTransaction calls, which the retry and abort tests
         * assert.
         */
        int sends, aborts;
        /**
         * Set only by registerUposClientCallbackListener. With a non-null code, doSomething
         * answers on it inside the same call, so the plugin must register before its first
         * request.
         */
        UposTspClientCallbackListener listener;

        Driver(Integer code) { this.code = code; }

        @Override public void doSomething(String json) throws RemoteException {
            sends++;
            if (code != null) listener.onTransactionResponse(code, json);
        }
        @Override public void registerUposClientCallbackListener(UposTspClientCallbackListener l) { listener = l; }
        /**
         * Unregistering is ignored, so the listener stays set after a disconnect.
         */
        @Override public void unregisterUposClientCallbackListener(UposTspClientCallbackListener l) {}
        @Override public void abortTransaction() { aborts++; }
        @Override public void getApplicationLog(UposLoggerCallbackListener l) {}
    }

    /** A device that can switch USB data off, as kiosks on Android 12+ can. */
    @Implements(DevicePolicyManager.class)
    public static class UsbDataShadow extends ShadowDevicePolicyManager {
        /**
         * Records each setUsbDataSignalingEnabled argument in call order, so the test can check
         * that off came before on.
         */
        final List<Boolean> switched = new ArrayList<>();

        /**
         * Returns true so that this device reports USB data signaling as switchable.
         */
        @Implementation protected boolean canUsbDataSignalingBeDisabled() { return true; }
        @Implementation protected void setUsbDataSignalingEnabled(boolean on) {
            switched.add(on);
            // Also updates the parent shadow's flag, so later reads of the signaling state match
            // the last switch.
            setIsUsbDataSignalingEnabled(on);
        }
    }

    private static AppHost connected(Driver driver) throws Exception {
        AppHost app = AppHost.start(driver);
        assertTrue(app.run(UPOS, "connect", "{}").getBoolean("success"));
        return app;
    }

    /**
     * Collects the log text of every applicationLog event received so far, in order.
     */
    private static List<String> log(AppHost app) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSObject e : app.events("applicationLog")) out.add(e.getString("log"));
        return out;
    }

    @Test
    public void configureSetsTheAppNameUntilConnected() throws Exception {
        AppHost app = AppHost.start(null);
        assertTrue(app.run(UPOS, "configure", "{\"customerAppName\":\"KIOSK 7\"}").getBoolean("success"));
        app.run(UPOS, "connect", "{}");
        JSObject r = app.run(UPOS, "doOperation", "{}").getJSObject("data");
        assertEquals("KIOSK 7", new JSONObject(r.getString("response")).getString("CASH_NAME"));
        // Once connected, configure is rejected with a message that asks for disconnect first.
        assertTrue(AppHost.error(app.run(UPOS, "configure", "{}")).startsWith("Сначала disconnect()"));
    }

    @Test
    public void connectDisconnectAndServiceNotFound() throws Exception {
        // Driver(null) never answers, so the operation started next is still pending when
        // disconnect runs, and disconnect must reject it.
        AppHost app = connected(new Driver(null));
        String op = app.call(UPOS, "doOperation", "{}");
        assertTrue(app.run(UPOS, "disconnect", "{}").getBoolean("success"));
        assertEquals("UPOS: отключено во время операции", AppHost.error(app.await(op)));
        assertEquals("UPOS не подключён", AppHost.error(app.run(UPOS, "doOperation", "{}")));
        // An unbindable driver component makes bindService fail, so the next connect is rejected
        // with a message that names the driver's package.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareComponentUnbindable(AppHost.DRIVER);
        assertEquals("Не удалось подключиться к UPOS (сервис не найден). Установлен ли "
                + AppHost.DRIVER.getPackageName() + "?", AppHost.error(app.run(UPOS, "connect", "{}")));
    }

    @Test
    public void restartDriverBindsAgain() throws Exception {
        AppHost app = connected(null);
        assertTrue(app.run(UPOS, "restartDriver", "{\"settleMs\":10}").getBoolean("success"));
        assertTrue(log(app).contains("UPOS restart: unbind"));
        // doOperation is rejected when not connected, as the previous test shows, so this success
        // means the restart left the plugin bound again.
        assertTrue(app.run(UPOS, "doOperation", "{}").getBoolean("success"));
    }

    @Test
    public void doOperationAnswersWithTheDriversResponseOneAtATime() throws Exception {
        AppHost app = connected(null);
        String first = app.call(UPOS, "doOperation", "{\"params\":{\"OPERATION\":1,\"AMOUNT\":150}}");
        assertEquals("Операция уже выполняется", AppHost.error(app.run(UPOS, "doOperation", "{}")));
        JSObject r = app.await(first).getJSObject("data");
        assertEquals(0, r.getInt("transactionCode"));
        JSONObject response = new JSONObject(r.getString("response"));
        assertEquals("150", response.getString("AMOUNT"));
        assertEquals("1", response.getString("TRANSACTION_NUMBER"));
    }

    @Test
    public void abortTransactionEndsTheOperationAtTheDriver() throws Exception {
        AppHost app = connected(null);
        String op = app.call(UPOS, "doOperation", "{\"retry\":false}");
        assertTrue(app.run(UPOS, "abortTransaction", "{}").getBoolean("success"));
        assertEquals(2000, (int) app.await(op).getJSObject("data").getInteger("transactionCode"));
    }

    @Test
    public void driverLogReturnsTheDriversLines() throws Exception {
        AppHost app = connected(null);
        app.run(UPOS, "doOperation", "{}");
        String log = app.run(UPOS, "driverLog", "{\"timeoutMs\":500}").getJSObject("data").getString("log");
        assertTrue(log, log.contains("request {"));
    }

    @Test
    public void usbStatusAndEventFlagPinpads() throws Exception {
        AppHost app = AppHost.start(null);
        // The attach broadcast is delivered through the main looper, so step() runs it before the
        // event list is read.
        AppHost.attachUsb(0x11CA, 0x0219);
        AppHost.step();
        JSObject event = app.events("usbDevice").get(0);
        assertTrue(event.getBoolean("attached"));
        assertTrue(event.getBoolean("pinpad"));
        JSObject status = app.run(UPOS, "usbStatus", "{}").getJSObject("data");
        assertTrue(status.getBoolean("pinpad"));
        // JSON holds the id as a decimal number: 0x0219 is 537.
        assertEquals(0x0219, status.getJSONArray("devices").getJSONObject(0).getInt("productId"));
    }

    @Test
    public void infoReportsDriverAndPluginState() throws Exception {
        AppHost app = connected(null);
        JSObject info = app.run(UPOS, "info", "{}").getJSObject("data");
        assertEquals("stand-in", info.getJSObject("driver").getString("versionName"));
        // This is false because this test never calls makeDeviceOwner.
        assertFalse(info.getBoolean("deviceOwner"));
        assertTrue(info.getJSObject("plugin").getBoolean("bound"));
    }

    @Test
    public void setLockTaskExtrasKeepsOwnPackageFirst() throws Exception {
        AppHost app = AppHost.start(null);
        app.makeDeviceOwner();
        // The list holds a duplicate and an empty name. The expected result drops both and puts
        // the app's own package in front.
        JSObject r = app.run(UPOS, "setLockTaskExtras", "{\"packages\":[\"com.a\",\"com.a\",\"\"]}");
        assertEquals("[\"wtf.veya.kso.kezun\",\"com.a\"]", r.getJSObject("data").getJSONArray("packages").toString());
        // Index 1 is used because the app's own package sits at index 0.
        assertEquals("com.a", app.run(UPOS, "info", "{}").getJSObject("data")
                .getJSONArray("lockTaskPackages").getString(1));
    }

    @Test
    @Config(shadows = UsbDataShadow.class)
    public void replugUsbSwitchesDataOffAndOn() throws Exception {
        AppHost app = AppHost.start(null);
        app.makeDeviceOwner();
        assertTrue(app.run(UPOS, "replugUsb", "{\"offMs\":100}").getBoolean("success"));
        DevicePolicyManager dpm = (DevicePolicyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The shadow saw exactly two switches, off and then on.
        assertEquals(List.of(false, true), ((UsbDataShadow) Shadow.extract(dpm)).switched);
        assertTrue(log(app).contains("USB replug: data off 500 ms"));
    }

    @Test
    public void bringToFrontResolves() throws Exception {
        assertTrue(AppHost.start(null).run(UPOS, "bringToFront", "{}").getBoolean("success"));
    }

    @Test
    public void rebootDeviceResolvesForTheOwner() throws Exception {
        AppHost app = AppHost.start(null);
        app.makeDeviceOwner();
        assertTrue(app.run(UPOS, "rebootDevice", "{}").getBoolean("success"));
        assertTrue(log(app).contains("reboot requested"));
    }

    @Test
    public void kioskToolsNeedDeviceOwner() throws Exception {
        AppHost app = AppHost.start(null);
        // Each of the three device-owner tools runs without makeDeviceOwner and must be rejected
        // with the same message.
        for (String method : new String[] {"setLockTaskExtras", "replugUsb", "rebootDevice"}) {
            assertEquals("Киоск не Device Owner", AppHost.error(app.run(UPOS, method, "{}")));
        }
    }

    @Test
    public void listedCodeIsRetriedUntilTheBudgetRunsOut() throws Exception {
        // Driver(99) answers every send at once with 99. Without retryCodes, 99 is still retried,
        // and retries 1 allows one extra send: 2 sends in all, logged as (1/1).
        Driver driver = new Driver(99);
        AppHost app = connected(driver);
        JSObject r = app.run(UPOS, "doOperation", "{\"retries\":1,\"retryDelayMs\":10}");
        assertEquals(99, (int) r.getJSObject("data").getInteger("transactionCode"));
        assertEquals(2, driver.sends);
        assertTrue(log(app).contains("UPOS code 99 → retry in 10ms (1/1)"));
        // With retryCodes [5], 99 is not listed, so the code comes back after a single send and
        // the count goes from 2 to 3.
        app.run(UPOS, "doOperation", "{\"retryCodes\":[5]}");
        assertEquals(3, driver.sends);
    }

    @Test
    public void silentDriverIsAbortedThenRejectedAfterGrace() throws Exception {
        Driver driver = new Driver(null);
        AppHost app = connected(driver);
        String message = AppHost.error(app.run(UPOS, "doOperation", "{\"timeoutMs\":500,\"graceMs\":1500}"));
        // The expected 2 s is timeoutMs 500 plus graceMs 1500. The abort count shows that the
        // silent driver was asked to abort once.
        assertEquals("UPOS: нет ответа за 2 с — исход неизвестен", message);
        assertEquals(1, driver.aborts);
    }

    @Test
    public void abortDuringRetryWaitEndsLocallyWithCode2000() throws Exception {
        Driver driver = new Driver(99);
        AppHost app = connected(driver);
        // Driver(99) answers the first send at once, and retryDelayMs 5000 leaves the operation
        // waiting to retry. One step lets that first send happen before the abort.
        String op = app.call(UPOS, "doOperation", "{\"retryDelayMs\":5000}");
        AppHost.step();
        assertTrue(app.run(UPOS, "abortTransaction", "{}").getBoolean("success"));
        // The abort ends the retry wait without reaching the driver: it yields code 2000 and an
        // empty response, and the driver saw one send and no abort.
        JSObject r = app.await(op).getJSObject("data");
        assertEquals(2000, (int) r.getInteger("transactionCode"));
        assertEquals("{}", r.getString("response"));
        assertEquals(1, driver.sends);
        assertEquals(0, driver.aborts);
    }
}

/*
 * The host's part, shared by the tests and the example: starts MainActivity under Robolectric,
 * installs the driver's package and binds its service to the stand-in driver as Android would, and
 * calls plugin methods through the bridge as Capacitor's MessageHandler does, keeping each answer
 * that it sends back to the web layer.
 */
package wtf.veya.kso.kezun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.sberbank.uposnative.aidl.UposTspClientAidlService;

class AppHost extends MessageHandler {

    static final ComponentName DRIVER = new ComponentName("ru.sberbank.upos_driver_test",
            "ru.sberbank.uposnative.aidl.UposTspClientAidlService");

    /** Every answer in arrival order: {callbackId, call, success, data or error}. */
    final List<JSObject> answers = Collections.synchronizedList(new ArrayList<>());
    final MainActivity activity;
    private final AtomicInteger ids = new AtomicInteger();

    /** Starts the app with the stand-in driver, or with the given driver binder if not null. */
    static AppHost start(IBinder driver) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(DRIVER, driver != null ? driver
                : Robolectric.setupService(UposTspClientAidlService.class).onBind(null));
        PackageInfo pi = new PackageInfo();
        pi.packageName = DRIVER.getPackageName();
        pi.versionName = "stand-in";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(pi);
        return new AppHost(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private AppHost(MainActivity activity) {
        super(activity.getBridge(), activity.getBridge().getWebView(), null);
        this.activity = activity;
        // Listeners for the plugins' events stay kept alive, as the web layer's would.
        for (String plugin : new String[] {"SberbankUpos", "TtkSocket"}) {
            call(plugin, "addListener", "{\"eventName\":\"usbDevice\"}");
            call(plugin, "addListener", "{\"eventName\":\"applicationLog\"}");
        }
    }

    /** Makes the app device owner, as a kiosk's provisioning does. */
    void makeDeviceOwner() {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, KioskDeviceAdminReceiver.class));
    }

    /** Plugs in a USB device and sends the attach broadcast, as the system does. */
    static UsbDevice attachUsb(int vendorId, int productId) {
        Application app = RuntimeEnvironment.getApplication();
        UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/00" + (productId & 7), vendorId,
                productId, 0, 0, 0, "maker", "reader", "1.0", new UsbConfiguration[0], null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return null;
                    }
                });
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, d));
        return d;
    }

    /** A loopback pinpad: answers each frame by sending its bytes back as they come. */
    static ServerSocket pinpad(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = s.getInputStream().read(buf)) > 0; ) s.getOutputStream().write(buf, 0, n);
                } catch (IOException ignored) {
                    // the peer or the server closed
                }
            }
        }, "pinpad");
        t.setDaemon(true);
        t.start();
        return server;
    }

    /** Calls a plugin method as MessageHandler.postMessage does and returns its callback id. */
    String call(String plugin, String method, String options) {
        String id = plugin + "." + method + "#" + ids.incrementAndGet();
        try {
            Bridge bridge = activity.getBridge();
            bridge.callPluginMethod(plugin, method, new PluginCall(this, plugin, id, method, new JSObject(options)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(options, e);
        }
        return id;
    }

    /** Calls and waits for the answer. */
    JSObject run(String plugin, String method, String options) {
        return await(call(plugin, method, options));
    }

    /** Runs the main looper, with its clock, until the call's answer arrives. */
    JSObject await(String id) {
        for (int i = 0; i < 10_000; i++) {
            synchronized (answers) {
                for (JSObject a : answers) if (id.equals(a.getString("callbackId"))) return a;
            }
            step();
        }
        throw new AssertionError("no answer to " + id);
    }

    /** Lets 10 ms of the app's time pass on the main looper, and a little real time for sockets. */
    static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The message of a rejected call's answer; fails if the call was not rejected. */
    static String error(JSObject answer) throws JSONException {
        if (answer.getBoolean("success")) throw new AssertionError("not rejected: " + answer);
        return answer.getJSObject("error").getString("message");
    }

    /** The answers to a kept-alive listener of the event, in order. */
    List<JSObject> events(String eventName) {
        List<JSObject> out = new ArrayList<>();
        synchronized (answers) {
            for (JSObject a : answers) {
                if (a.getString("call").endsWith("addListener") && a.has("data")
                        && eventName.equals(a.getString("event"))) out.add(a.getJSObject("data"));
            }
        }
        return out;
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
        JSObject a = new JSObject();
        a.put("callbackId", call.getCallbackId());
        a.put("call", call.getPluginId() + "." + call.getMethodName());
        a.put("event", call.getString("eventName"));
        a.put("success", error == null);
        try {
            if (error != null) a.put("error", new JSObject(error.toString()));
            else if (ok != null) a.put("data", new JSObject(ok.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answers.add(a);
        super.sendResponseMessage(call, ok, error);
    }
}

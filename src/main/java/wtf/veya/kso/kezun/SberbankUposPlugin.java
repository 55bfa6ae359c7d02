/*
 * Connects a Capacitor web app to an external payment driver service over an AIDL binding, and
 * adds USB and device-owner kiosk diagnostics. connect, restartDriver and the ServiceConnection
 * callbacks manage one binding, and connect calls are queued and then settled together when the
 * bind connects, fails or times out. doOperation sends a JSON map through doSomething and holds
 * the call in pendingCall until onTransactionResponse reaches handleResponse, which either
 * resolves it or schedules a resend from a per-operation retry budget, with an optional two-stage
 * response timeout. Connection and operation state are changed only on the main thread, and at
 * most one operation runs at a time. USB broadcasts and listings flag known pinpads by vendor and
 * product id.
 */
package wtf.veya.kso.kezun;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.sberbank.uposnative.UposLoggerCallbackListener;
import ru.sberbank.uposnative.UposTspClientAidlInterface;
import ru.sberbank.uposnative.UposTspClientCallbackListener;

/**
 * Мост к драйверу UPOS Сбербанка.
 *
 *  - IPC идёт через AIDL-интерфейс UposTspClientAidlInterface из
 *    ru.sberbank.uposnative. Один `doSomething(String json)` на любую операцию.
 *  - Бинд по action `ru.sberbank.droidupos1.UposTspClientAidlInterface` к сервису
 *    `ru.sberbank.uposnative.aidl.UposTspClientAidlService` в package `ru.sberbank.upos_driver_test`
 *    (всё настраивается через configure()).
 *  - Результат операции приходит через
 *    `UposTspClientCallbackListener.onTransactionResponse(int code, String json)`.
 */
@CapacitorPlugin(name = "SberbankUpos")
public class SberbankUposPlugin extends Plugin {

    private static final String TAG = "SberbankUpos";
    /**
     * restartDriver waits this long twice, once after unbinding and again after the optional kill,
     * so the default restart waits 1500 + 1500 = 3000 ms before it binds again.
     */
    private static final int RESTART_SETTLE_MS = 1500;
    /**
     * This is the first wait for onServiceConnected after a successful bindService. connect can
     * replace it with its timeoutMs, and the new value stays in effect for later binds, including
     * the one restartDriver makes.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;

    /** Политика повтора по умолчанию. */
    private static final int MAX_RETRIES = 2;
    /**
     * The same delay comes before each resend, whether the resend follows a retryable response
     * code or a RemoteException from doSomething.
     */
    private static final int RETRY_DELAY_MS = 2000;
    /** Коды, из-за которых имеет смысл повторить операцию. */
    private static final int[] RETRYABLE_CODES = {
            99,
    };

    /** Пинпады (VID/PID) — их присутствие в deviceList помечается как [pinpad]. */
    private static final int[][] PINPAD_IDS = {
            {0x11CA, 0x0219}, {0x11CA, 0x0220}, {0x2FB8, 0x1101}, {0x0CA6, 0xA050},
            {0x9908, 0x9030}, {0x079B, 0x0028}, {0x1234, 0x0101}, {0x0B00, 0x0058},
            {0x2FB8, 0x1102}, {0x2109, 0x8817}, {0x05C6, 0x9025}, {0x0E8D, 0x2012},
    };

    /** Пакет/сервис драйвера UPOS. */
    private String packageName   = "ru.sberbank.upos_driver_test";
    /**
     * Together with packageName and actionAidl this forms the explicit intent in bind. configure
     * can change these only while nothing is bound, pending or restarting.
     */
    private String servicePath   = "ru.sberbank.uposnative.aidl.UposTspClientAidlService";
    private String actionAidl    = "ru.sberbank.droidupos1.UposTspClientAidlInterface";
    /**
     * Every operation sends this name and version under both the customer-app keys and the cash
     * keys. doOperation reads them before it posts to the main thread.
     */
    private String customerAppName    = "SAMPLE KCO";
    private String customerAppVersion = "1.0";

    // ---- всё — на main-потоке ----
    private @Nullable UposTspClientAidlInterface uposInterface = null;
    /**
     * registerCallback creates this stub after each connection. It is kept so that dropBinding can
     * unregister the same instance before unbinding.
     */
    private @Nullable UposTspClientCallbackListener callbackListener = null;
    /**
     * This is the single operation in flight. While it is non-null, new operations, configure,
     * restarts, USB replug, reboot and log capture are all refused. handleResponse, failPending or
     * abortTransaction clears it.
     */
    private @Nullable PluginCall pendingCall = null;
    /**
     * These are calls from connect and restartDriver that wait for the result of one bind.
     * settleConnects resolves or rejects all of them at once.
     */
    private final List<PluginCall> pendingConnects = new ArrayList<>();
    /**
     * This is true from onServiceConnected until the next disconnect or dropBinding. While it
     * holds, connect resolves immediately.
     */
    private boolean isBound = false;
    /**
     * This stays set through the whole unbind, settle, kill and rebind sequence. While it is set,
     * connect only queues its call and configure is rejected.
     */
    private boolean restarting = false;
    private int connectTimeoutMs = CONNECT_TIMEOUT_MS;
    /** JSON операции и счётчик попыток — чтобы повтор мог переотправить операцию. */
    private @Nullable String pendingJson = null;
    /**
     * doOperation resets this to opRetries. Response-code retries and RemoteException retries both
     * draw on the same count.
     */
    private int retriesLeft = 0;
    /** Per-call политика повтора (дефолт — MAX_RETRIES / RETRY_DELAY_MS / RETRYABLE_CODES). */
    private int opRetries = MAX_RETRIES;
    private int opRetryDelayMs = RETRY_DELAY_MS;
    private int[] opRetryCodes = RETRYABLE_CODES;
    /**
     * When this is true, handleResponse moves the app task to the front before it resolves a
     * driver response.
     */
    private boolean opBringToFront = true;
    /**
     * This is non-null only while a resend is waiting. abortTransaction uses that to end the
     * operation locally instead of calling the driver.
     */
    private @Nullable Runnable retryRunnable = null;
    /** Таймаут ответа операции: по истечении — abortTransaction, потом (grace) failPending. */
    private @Nullable Runnable opTimeout = null;

    /**
     * Plugin methods, binder callbacks and timers all post work to this main-looper handler
     * instead of changing fields from their own threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Android calls these methods on the main thread, so they change fields directly without
     * posting.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            uposInterface = UposTspClientAidlInterface.Stub.asInterface(service);
            isBound = true;
            // The callback has to be registered after the interface is assigned, because
            // registerCallback calls through uposInterface. Connects are settled only after that,
            // so a caller can send an operation as soon as its connect resolves.
            registerCallback();
            settleConnects(null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered here, so Android can call onServiceConnected again if
            // the driver service comes back. Only the operation in flight is rejected.
            uposInterface = null;
            isBound = false;
            failPending("UPOS: драйвер остановился во время операции");
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // Биндинг мёртв — снять вручную.
            dropBinding();
            // dropBinding runs first, so the rejection happens with state already cleared and a
            // later connect can bind afresh.
            failPending("UPOS: драйвер остановился во время операции");
        }
    };

    /**
     * bind posts this. If no connection arrives within connectTimeoutMs, every queued connect is
     * rejected, but the bind request is not cancelled, so a later onServiceConnected still sets
     * isBound.
     */
    private final Runnable connectTimeout = () -> settleConnects(
            "UPOS не ответил на подключение");

    /** USB attach/detach: лог и событие usbDevice в JS. */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The typed getParcelableExtra overload exists from API 33, and older releases use the
            // untyped one. device can still be null, and isPinpad, describe and deviceJson all
            // accept null.
            UsbDevice device = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class)
                    : intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Any action other than attach is reported as detached.
            boolean attached = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction());
            boolean pinpad = isPinpad(device);
            logToJs("USB " + (attached ? "attached" : "detached")
                    + (pinpad ? " [pinpad] " : " ") + describe(device));
            // The event payload is deviceJson plus the attached flag and the device field, which
            // repeats the name string.
            JSObject out = deviceJson(device);
            out.put("attached", attached);
            out.put("device", describe(device));
            notifyListeners("usbDevice", out);
        }
    };

    /**
     * This is a linear scan of the current operation's codes. If retryCodes is an empty array, no
     * code is retryable, and only RemoteException retries remain.
     */
    private boolean isRetryable(int code) {
        for (int c : opRetryCodes) if (c == code) return true;
        return false;
    }

    /** Разрешить все pending-подключения — успехом или ошибкой. */
    private void settleConnects(@Nullable String failure) {
        // Removing the timeout stops it from firing after the calls are settled. The list is
        // copied and cleared first, so each queued call is settled exactly once.
        mainHandler.removeCallbacks(connectTimeout);
        List<PluginCall> calls = new ArrayList<>(pendingConnects);
        pendingConnects.clear();
        for (PluginCall call : calls) {
            if (failure == null) call.resolve();
            else call.reject(failure);
        }
    }

    /**
     * BIND_AUTO_CREATE starts the driver service if it is not already running.
     */
    private void bind() {
        Intent intent = new Intent(actionAidl);
        intent.setComponent(new ComponentName(packageName, servicePath));
        boolean ok;
        try {
            // A SecurityException from bindService is handled the same way as bindService
            // returning false.
            ok = getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            ok = false;
        }
        if (!ok) {
            // This resets state and rejects every queued connect, including one from
            // restartDriver, with the package name in the message.
            dropBinding();
            settleConnects("Не удалось подключиться к UPOS (сервис не найден). " +
                    "Установлен ли " + packageName + "?");
            return;
        }
        // Re-arming replaces any earlier timeout, so at most one is pending for each bind.
        mainHandler.removeCallbacks(connectTimeout);
        mainHandler.postDelayed(connectTimeout, connectTimeoutMs);
    }

    /**
     * This teardown can run more than once. It unregisters the callback while the interface may
     * still work, unbinds, and then clears the fields. It ignores errors at each step so it can
     * run after a partial setup or on a dead binder.
     */
    private void dropBinding() {
        if (uposInterface != null && callbackListener != null) {
            try {
                uposInterface.unregisterUposClientCallbackListener(callbackListener);
            } catch (RemoteException | RuntimeException ignored) {}
        }
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound, for
            // example on a second disconnect call.
            getContext().unbindService(serviceConnection);
        } catch (IllegalArgumentException ignored) {
            // уже отвязан
        }
        isBound = false;
        uposInterface = null;
        callbackListener = null;
    }

    /**
     * A new stub is created for each connection, so a listener from an old binding is never
     * reused.
     */
    private void registerCallback() {
        try {
            callbackListener = new UposTspClientCallbackListener.Stub() {
                @Override
                public void onTransactionResponse(int transactionCode, String mapResponse) {
                    // onTransactionResponse runs on a binder thread. Posting hands the code and
                    // map to handleResponse on the main thread, where all other state changes
                    // happen.
                    mainHandler.post(() -> handleResponse(transactionCode, mapResponse));
                }
            };
            uposInterface.registerUposClientCallbackListener(callbackListener);
        } catch (RemoteException e) {
            // A failure here is only logged. The connection still counts as bound, and connects
            // still resolve.
            Log.w(TAG, "register callback: " + e);
        }
    }

    @PluginMethod
    public void configure(PluginCall call) {
        // The busy check runs on the main thread, so it sees the same state the other methods
        // change. A missing key keeps its current value, so {packageName: "x"} changes only the
        // package.
        mainHandler.post(() -> {
            if (isBound || pendingCall != null || restarting) {
                call.reject("Сначала disconnect(): драйвер подключён или занят");
                return;
            }
            packageName       = call.getString("packageName", packageName);
            servicePath       = call.getString("servicePath", servicePath);
            actionAidl        = call.getString("action", actionAidl);
            customerAppName    = call.getString("customerAppName", customerAppName);
            customerAppVersion = call.getString("customerAppVersion", customerAppVersion);
            call.resolve();
        });
    }

    @PluginMethod
    public void connect(PluginCall call) {
        // timeoutMs is read before posting. If it is missing, zero or negative, the last connect
        // timeout stays in effect.
        Integer timeout = call.getInt("timeoutMs");
        mainHandler.post(() -> {
            if (isBound) { call.resolve(); return; }
            if (timeout != null && timeout > 0) connectTimeoutMs = timeout;
            pendingConnects.add(call);
            // Only the first queued call starts a bind. Later calls, and any call that arrives
            // during a restart, wait for that bind or for the restart's rebind to settle them.
            if (!restarting && pendingConnects.size() <= 1) bind();
        });
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // This resolves even when nothing was bound, because dropBinding tolerates an unbound
        // connection. An operation in flight can no longer get its response, so it is rejected.
        mainHandler.post(() -> {
            dropBinding();
            failPending("UPOS: отключено во время операции");
            call.resolve();
        });
    }

    /**
     * Перезапуск драйвера: отпустить сервис, выждать {@code settleMs}, при hard — убить
     * процесс драйвера, выждать ещё {@code settleMs} и привязаться заново.
     */
    @PluginMethod
    public void restartDriver(PluginCall call) {
        boolean hard = Boolean.TRUE.equals(call.getBoolean("hard", false));
        int settleMs = call.getInt("settleMs", RESTART_SETTLE_MS);
        mainHandler.post(() -> {
            // A restart is refused while pendingCall is set, because dropBinding would unregister
            // the listener that delivers that operation's response.
            if (pendingCall != null) {
                call.reject("Операция выполняется — перезапуск драйвера отложен");
                return;
            }
            // The restart call is settled like a connect: it resolves or rejects when the rebind
            // connects, fails or times out.
            pendingConnects.add(call);
            if (restarting) return; // pending-коннекты подхватит текущий перезапуск
            restarting = true;
            // The old connect timeout is cancelled and the binding dropped before the wait, so the
            // wait starts from a fully unbound state.
            mainHandler.removeCallbacks(connectTimeout);
            dropBinding();
            mainHandler.postDelayed(() -> {
                // Жёсткий вариант: убить процесс драйвера до повторного bind'а.
                boolean hardDone = hard && killDriverProcess();
                logToJs("UPOS restart: unbind" + (hardDone ? " + kill" : ""));
                // restarting is cleared just before bind, so this one bind settles every queued
                // call, including any connect made during the restart.
                mainHandler.postDelayed(() -> { restarting = false; bind(); }, settleMs);
            }, settleMs);
        });
    }

    /**
     * Снос процесса UPOS-драйвера через killBackgroundProcesses(packageName).
     * На Android 14+ не выполняется. Нужен permission KILL_BACKGROUND_PROCESSES.
     */
    private boolean killDriverProcess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return false;
        }
        try {
            ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            // The method returns true as soon as the request is made. killBackgroundProcesses
            // returns nothing, so there is no sign whether a process was actually stopped.
            am.killBackgroundProcesses(packageName);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Отправить операцию: { params? } плюс политика повтора/ожидания.
     * Значения params передаются драйверу строками (toString), null пропускаются.
     */
    @PluginMethod
    public void doOperation(PluginCall call) {
        // The request JSON is built on the calling thread before posting, so a value that fails to
        // convert rejects the call without touching shared state.
        JSONObject json = new JSONObject();
        try {
            // Контекст приложения — в каждую операцию
            json.put("CUSTOMER_APP_NAME", customerAppName);
            json.put("CUSTOMER_APP_VERSION", customerAppVersion);
            json.put("CASH_NAME", customerAppName);
            json.put("CASH_VERSION", customerAppVersion);

            JSObject params = call.getObject("params");
            if (params != null) {
                // Params are copied after the app-context keys, so a param with one of those names
                // replaces it. Each value is stored as its toString: 150 becomes "150", true
                // becomes "true", and a nested object becomes its JSON text. null and JSON null
                // are skipped.
                Iterator<String> it = params.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    Object v = params.opt(k);
                    if (v != null && v != JSONObject.NULL) json.put(k, v.toString());
                }
            }
        } catch (JSONException e) {
            call.reject("JSONException: " + e.getMessage());
            return;
        }

        // Политика повтора/ожидания — {retry, retries, retryDelayMs, retryCodes,
        // timeoutMs, graceMs, bringToFront}. По умолчанию: два повтора через 2 с,
        // без таймаута ответа, grace 20 с, возврат на передний план после ответа.
        boolean retry      = !Boolean.FALSE.equals(call.getBoolean("retry", true));
        // retry false forces zero resends whatever retries says, and negative values clamp to 0.
        // So retries -1 means a single attempt, and the default of 2 allows up to 3 sends.
        int     retries    = retry ? Math.max(0, call.getInt("retries", MAX_RETRIES)) : 0;
        int     retryDelay = Math.max(0, call.getInt("retryDelayMs", RETRY_DELAY_MS));
        // retryCodes replaces the default list entirely instead of adding to it.
        int[]   retryCodes = intArray(call.getArray("retryCodes", null), RETRYABLE_CODES);
        // With the default 0, no response timeout is armed. The operation then waits for a
        // response, a disconnect or abortTransaction.
        int     timeoutMs  = Math.max(0, call.getInt("timeoutMs", 0));
        int     graceMs    = Math.max(0, call.getInt("graceMs", 20_000));
        boolean front      = !Boolean.FALSE.equals(call.getBoolean("bringToFront", true));

        String jsonString = json.toString();
        mainHandler.post(() -> {
            // The binding is checked on the main thread, where it is kept up to date, and not on
            // the thread that built the request.
            if (!isBound || uposInterface == null) {
                call.reject("UPOS не подключён");
                return;
            }
            if (pendingCall != null) { call.reject("Операция уже выполняется"); return; }
            pendingCall = call;
            pendingJson = jsonString;
            opRetries = retries;
            retriesLeft = retries; // сброс бюджета на каждую новую операцию
            opRetryDelayMs = retryDelay;
            opRetryCodes = retryCodes;
            opBringToFront = front;
            // The timeout is armed before the first send and retries never reset it, so it covers
            // all attempts together.
            if (timeoutMs > 0) armOpTimeout(call, timeoutMs, graceMs);
            attemptOperation();
        });
    }

    /** Опциональный int[] из call (JSArray с числами), иначе дефолт. */
    private static int[] intArray(@Nullable JSArray arr, int[] fallback) {
        // optInt turns a non-numeric entry into 0, so [99, "x"] gives {99, 0}. An empty array
        // gives no codes at all.
        if (arr == null) return fallback;
        int[] out = new int[arr.length()];
        for (int i = 0; i < arr.length(); i++) out[i] = arr.optInt(i);
        return out;
    }

    /**
     * Сторожок на ответ операции. При истечении `timeoutMs` — `abortTransaction()`,
     * и если ответа всё ещё нет ещё через `graceMs` — промис отклоняется с
     * сообщением, что исход неизвестен. Любой ответ снимает сторожок в handleResponse.
     */
    private void armOpTimeout(PluginCall call, int timeoutMs, int graceMs) {
        // Any earlier timer is cleared first, so only one can be pending.
        clearOpTimeout();
        opTimeout = () -> {
            if (pendingCall != call) return; // уже разрешена (успех / abort)
            logToJs("UPOS: нет ответа за " + timeoutMs + " мс → abortTransaction");
            try {
                // Abort is only a request. If the driver answers, handleResponse clears this timer
                // and resolves the call normally.
                if (uposInterface != null) uposInterface.abortTransaction();
            } catch (RemoteException | RuntimeException ignored) {}
            // The field is overwritten with the second stage, so clearOpTimeout removes whichever
            // stage is pending. For example, with timeoutMs 30000 and graceMs 20000, abort fires
            // at 30 s and the rejection at 50 s, and the message reports 50 s.
            opTimeout = () -> {
                opTimeout = null;
                // Comparing identity keeps this stage from failing a newer operation that started
                // after this one ended.
                if (pendingCall != call) return;
                failPending("UPOS: нет ответа за " + ((timeoutMs + graceMs) / 1000)
                        + " с — исход неизвестен");
            };
            mainHandler.postDelayed(opTimeout, graceMs);
        };
        mainHandler.postDelayed(opTimeout, timeoutMs);
    }

    private void clearOpTimeout() {
        if (opTimeout != null) {
            mainHandler.removeCallbacks(opTimeout);
            opTimeout = null;
        }
    }

    /** Один заход на doSomething; при RemoteException — повтор по тому же бюджету. */
    private void attemptOperation() {
        // A resend that fires after the operation was already cleared, by a response or by
        // failPending, does nothing.
        if (pendingCall == null || pendingJson == null) return;
        try {
            // A missing interface goes through the RemoteException path, so it uses up the retry
            // budget instead of failing at once.
            if (uposInterface == null) throw new RemoteException("UPOS не подключён");
            // Only send failures show up here. The result of the operation arrives later through
            // the callback listener.
            uposInterface.doSomething(pendingJson);
        } catch (RemoteException e) {
            if (retriesLeft > 0) {
                retriesLeft--;
                logToJs("UPOS RemoteException → retry in " + opRetryDelayMs + "ms: " + e.getMessage());
                // The operation stays in pendingCall during the wait, so new operations are still
                // refused.
                scheduleRetry();
                return;
            }
            failPending("RemoteException: " + e.getMessage());
        }
    }

    private void scheduleRetry() {
        // The runnable clears its own field before it resends, so retryRunnable is non-null only
        // during the wait.
        retryRunnable = () -> { retryRunnable = null; attemptOperation(); };
        mainHandler.postDelayed(retryRunnable, opRetryDelayMs);
    }

    private void cancelRetry() {
        if (retryRunnable != null) {
            mainHandler.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }
    }

    /** Ответ драйвера из onTransactionResponse: повтор по коду или разрешение операции. */
    private void handleResponse(int transactionCode, String mapResponse) {
        // A response supersedes a resend still waiting after a send failure, so it is cancelled
        // and cannot send the next operation.
        cancelRetry();
        // A retry needs a live operation, a listed code and budget left. With the default budget
        // of 2, the first retryable response logs (1/2), the second logs (2/2), and a third is
        // passed to the caller unchanged.
        if (pendingCall != null && isRetryable(transactionCode) && retriesLeft > 0) {
            retriesLeft--;
            logToJs("UPOS code " + transactionCode + " → retry in " + opRetryDelayMs + "ms ("
                    + (opRetries - retriesLeft) + "/" + opRetries + ")");
            // The response timeout keeps running across this resend.
            scheduleRetry();
            return;
        }
        // pendingCall and pendingJson are cleared before resolving, so the next doOperation is
        // accepted as soon as the caller sees this result.
        PluginCall call = pendingCall;
        pendingCall = null;
        pendingJson = null;
        clearOpTimeout();
        if (call == null) {
            // Ответ пришёл, когда операции уже нет — только лог.
            logToJs("UPOS: поздний ответ без операции, код " + transactionCode);
            return;
        }
        // Only a real driver response moves the app to the front. Rejections, and the local abort
        // during a retry wait, leave the task where it is.
        if (opBringToFront) moveToFront();
        JSObject ret = new JSObject();
        ret.put("transactionCode", transactionCode);
        ret.put("response", mapResponse);
        call.resolve(ret);
    }

    /**
     * Disconnects, exhausted send retries and the final timeout stage all reject through this
     * method. It cancels any waiting resend and timer first, and it rejects nothing when no
     * operation is pending.
     */
    private void failPending(String message) {
        cancelRetry();
        clearOpTimeout();
        PluginCall call = pendingCall;
        pendingCall = null;
        pendingJson = null;
        if (call != null) call.reject(message);
    }

    /** Прерывание операции: драйвер → abort; ожидающий повтор → гасим JS-сторону. */
    @PluginMethod
    public void abortTransaction(PluginCall call) {
        mainHandler.post(() -> {
            // While a resend is waiting, the operation ends locally without calling the driver.
            // The resend and timer are cancelled, and the operation resolves with code 2000 and an
            // empty map instead of rejecting.
            if (retryRunnable != null) {
                mainHandler.removeCallbacks(retryRunnable);
                retryRunnable = null;
                clearOpTimeout();
                // Отмена в ожидании повтора — операция разрешается кодом 2000
                PluginCall pending = pendingCall;
                pendingCall = null;
                pendingJson = null;
                if (pending != null) {
                    JSObject ret = new JSObject();
                    ret.put("transactionCode", 2000);
                    ret.put("response", "{}");
                    pending.resolve(ret);
                }
                call.resolve();
                return;
            }
            // Otherwise the abort goes to the driver. This call resolves once the request is sent,
            // and the operation resolves later through handleResponse. With no interface, it
            // resolves without doing anything.
            try {
                if (uposInterface != null) uposInterface.abortTransaction();
                call.resolve();
            } catch (RemoteException e) {
                call.reject(e.getMessage());
            }
        });
    }

    /**
     * Снять лог драйвера: {@code getApplicationLog} → {@code onApplicationLog(String)}.
     * Строки буферизуются в StringBuilder и отдаются через {@code timeoutMs}
     * (дефолт 3000, минимум 500).
     */
    @PluginMethod
    public void driverLog(PluginCall call) {
        // Values below 500 are raised to 500, so a timeoutMs of 200 waits 500 ms.
        int waitMs = Math.max(500, call.getInt("timeoutMs", 3000));
        mainHandler.post(() -> {
            if (!isBound || uposInterface == null) {
                call.reject("UPOS не подключён");
                return;
            }
            // Log capture is refused while an operation is in flight.
            if (pendingCall != null) { call.reject("Операция уже выполняется"); return; }
            final StringBuilder buf = new StringBuilder();
            UposLoggerCallbackListener.Stub listener = new UposLoggerCallbackListener.Stub() {
                @Override
                public void onApplicationLog(String s) {
                    // onApplicationLog runs on a binder thread while the result below is built on
                    // the main thread, so both sides lock buf. Null lines are dropped, and each
                    // line ends with a newline.
                    synchronized (buf) { if (s != null) buf.append(s).append('\n'); }
                }
            };
            try {
                uposInterface.getApplicationLog(listener);
            } catch (RemoteException | RuntimeException e) {
                call.reject("getApplicationLog: " + e);
                return;
            }
            // The result holds whatever arrived within waitMs. The call resolves even if no lines
            // came, and lines that arrive later are added to a buffer nobody reads.
            mainHandler.postDelayed(() -> {
                JSObject ret = new JSObject();
                synchronized (buf) { ret.put("log", buf.toString()); }
                call.resolve(ret);
            }, waitMs);
        });
    }

    /** Устройство — один из известных пинпадов (по VID/PID). */
    private static boolean isPinpad(@Nullable UsbDevice d) {
        // A device matches only when both its vendor and product ids equal one PINPAD_IDS pair. A
        // null device is never a pinpad.
        if (d == null) return false;
        for (int[] id : PINPAD_IDS) {
            if (d.getVendorId() == id[0] && d.getProductId() == id[1]) return true;
        }
        return false;
    }

    private static String describe(@Nullable UsbDevice d) {
        if (d == null) return "?";
        String product;
        // If reading the product name throws, the device is treated as having no name.
        try { product = d.getProductName(); } catch (RuntimeException e) { product = null; }
        // Ids are printed as four lowercase hex digits using Locale.ROOT. For example, vendor
        // 0x1A2B and product 0x00C3 with no name give "1a2b:00c3 ".
        return String.format(Locale.ROOT, "%04x:%04x %s",
                d.getVendorId(), d.getProductId(), product == null ? "" : product);
    }

    /**
     * A null device yields only name "?". Manufacturer is written before product, so if a getter
     * throws, the id fields stay and only the name fields from that point on are missing.
     */
    private static JSObject deviceJson(@Nullable UsbDevice d) {
        JSObject o = new JSObject();
        o.put("name", describe(d));
        if (d != null) {
            o.put("vendorId", d.getVendorId());
            o.put("productId", d.getProductId());
            o.put("deviceName", d.getDeviceName());
            o.put("pinpad", isPinpad(d));
            try {
                o.put("manufacturer", d.getManufacturerName());
                o.put("product", d.getProductName());
            } catch (RuntimeException ignored) {}
        }
        return o;
    }

    @Override
    public void load() {
        // Включить передачу данных по USB, если её отключили (Device Owner, API 31+).
        mainHandler.post(this::enableUsbData);
        // Динамическая регистрация приёмника USB attach/detach.
        IntentFilter f = new IntentFilter();
        f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33, a receiver registered at runtime needs an export flag. NOT_EXPORTED still
        // receives the system's attach and detach broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(usbReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(usbReceiver, f);
        }
    }

    @Override
    protected void handleOnDestroy() {
        try {
            // An IllegalArgumentException, thrown when the receiver is not registered, is ignored.
            getContext().unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException ignored) {}
        dropBinding();
    }

    @PluginMethod
    public void usbStatus(PluginCall call) {
        // This runs on the calling thread because it reads only the system USB list, not plugin
        // state. pinpad is true when any attached device matches.
        UsbManager usb = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        JSArray devices = new JSArray();
        boolean pinpad = false;
        if (usb != null) {
            for (UsbDevice d : usb.getDeviceList().values()) {
                devices.put(deviceJson(d));
                if (isPinpad(d)) pinpad = true;
            }
        }
        JSObject out = new JSObject();
        out.put("pinpad", pinpad);
        out.put("devices", devices);
        call.resolve(out);
    }

    // ---- диагностика: статус киоска ----

    /** DevicePolicyManager текущего приложения, если оно Device Owner, иначе null. */
    private DevicePolicyManager ownerDpm() {
        // Callers treat null as having no kiosk privileges, and reject or skip the work.
        Context ctx = getContext();
        DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return (dpm != null && dpm.isDeviceOwnerApp(ctx.getPackageName())) ? dpm : null;
    }

    private ComponentName kioskAdmin() {
        // This admin component is passed to every DevicePolicyManager call that needs one.
        return new ComponentName(getContext(), KioskDeviceAdminReceiver.class);
    }

    /** Строковый ресурс framework-res по имени, или null. */
    private static String systemConfigString(String name) {
        try {
            // getIdentifier returns 0 for a name the framework does not define, and that becomes
            // null in the result.
            int id = Resources.getSystem().getIdentifier(name, "string", "android");
            return id == 0 ? null : Resources.getSystem().getString(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Снимок состояния для диагностики:
     * версия Android, статус драйвера (installed/версия/enabled), владелец устройства и
     * его lock-task allowlist, состояние USB data signaling и LockTask, системные
     * USB-активити, состояние плагина.
     */
    @PluginMethod
    public void info(PluginCall call) {
        mainHandler.post(() -> {
            Context ctx = getContext();
            JSObject out = new JSObject();
            out.put("sdk", Build.VERSION.SDK_INT);
            out.put("release", Build.VERSION.RELEASE);
            out.put("manufacturer", Build.MANUFACTURER);
            out.put("model", Build.MODEL);

            // Драйвер: installed/version/enabled.
            JSObject drv = new JSObject();
            drv.put("packageName", packageName);
            try {
                // A NameNotFoundException from getPackageInfo is how a missing driver shows up.
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(packageName, 0);
                drv.put("installed", true);
                drv.put("versionName", pi.versionName);
                // getLongVersionCode exists from API 28, and older releases fall back to the int
                // versionCode.
                drv.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? pi.getLongVersionCode() : pi.versionCode);
                drv.put("firstInstallTime", pi.firstInstallTime);
                drv.put("lastUpdateTime", pi.lastUpdateTime);
                drv.put("enabled", pi.applicationInfo != null && pi.applicationInfo.enabled);
            } catch (PackageManager.NameNotFoundException e) {
                drv.put("installed", false);
            }
            out.put("driver", drv);

            // Владелец устройства и lock-task allowlist.
            DevicePolicyManager dpm = ownerDpm();
            out.put("deviceOwner", dpm != null);
            if (dpm != null) {
                try {
                    // The key is left out if reading fails, so a missing key means unknown rather
                    // than empty.
                    out.put("lockTaskPackages",
                            new JSONArray(Arrays.asList(dpm.getLockTaskPackages(kioskAdmin()))));
                } catch (RuntimeException ignored) {}
            }
            // The USB data signaling calls exist from API 31, so both keys are missing on older
            // releases or when the app is not device owner.
            if (dpm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    out.put("usbReplugSupported", dpm.canUsbDataSignalingBeDisabled());
                    out.put("usbDataEnabled", dpm.isUsbDataSignalingEnabled());
                } catch (RuntimeException ignored) {}
            }

            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // This is the raw lock-task mode constant from ActivityManager.
                out.put("lockTaskMode", am.getLockTaskModeState());
            }
            // Системные активити, которые прошивка показывает при подключении USB.
            out.put("usbPermissionActivity", systemConfigString("config_usbPermissionActivity"));
            out.put("usbConfirmActivity", systemConfigString("config_usbConfirmActivity"));
            out.put("usbResolverActivity", systemConfigString("config_usbResolverActivity"));

            JSObject plugin = new JSObject();
            // Plugin state is read here on the main thread, where it is written.
            plugin.put("bound", isBound);
            plugin.put("restarting", restarting);
            plugin.put("operationInFlight", pendingCall != null);
            plugin.put("customerAppName", customerAppName);
            plugin.put("customerAppVersion", customerAppVersion);
            out.put("plugin", plugin);

            call.resolve(out);
        });
    }

    /**
     * Задать lock-task allowlist (Device Owner): наш пакет плюс переданные
     * {@code packages}. Список заменяется целиком.
     */
    @PluginMethod
    public void setLockTaskExtras(PluginCall call) {
        JSArray extra = call.getArray("packages");
        mainHandler.post(() -> {
            DevicePolicyManager dpm = ownerDpm();
            if (dpm == null) { call.reject("Киоск не Device Owner"); return; }
            // LinkedHashSet keeps this app first and drops duplicates, and empty strings are
            // skipped. So ["a", "a", ""] becomes [own package, "a"].
            Set<String> pkgs = new LinkedHashSet<>();
            pkgs.add(getContext().getPackageName());
            if (extra != null) {
                for (int i = 0; i < extra.length(); i++) {
                    String p = extra.optString(i, "");
                    if (!p.isEmpty()) pkgs.add(p);
                }
            }
            try {
                // setLockTaskPackages replaces the whole allowlist, so any package not passed here
                // is removed.
                dpm.setLockTaskPackages(kioskAdmin(), pkgs.toArray(new String[0]));
                logToJs("lock task packages: " + pkgs);
                JSObject out = new JSObject();
                out.put("packages", new JSONArray(pkgs));
                call.resolve(out);
            } catch (RuntimeException e) {
                call.reject("setLockTaskPackages: " + e);
            }
        });
    }

    /**
     * «Переподключить» USB программно: выключить USB data signaling через
     * DevicePolicyManager на {@code offMs} (500–15000, дефолт 3000) и включить обратно.
     * Только Device Owner и API 31+.
     */
    @PluginMethod
    public void replugUsb(PluginCall call) {
        // With this clamp, 100 runs as 500 and 20000 runs as 15000.
        int offMs = Math.max(500, Math.min(15_000, call.getInt("offMs", 3000)));
        mainHandler.post(() -> {
            // USB replug is refused while an operation is in flight.
            if (pendingCall != null) {
                call.reject("Операция выполняется — переподключение USB отложено");
                return;
            }
            DevicePolicyManager dpm = ownerDpm();
            if (dpm == null) { call.reject("Киоск не Device Owner"); return; }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !dpm.canUsbDataSignalingBeDisabled()) {
                call.reject("Устройство не умеет отключать данные USB");
                return;
            }
            try {
                logToJs("USB replug: data off " + offMs + " ms");
                // If turning data off fails, the call rejects at once, and there is nothing to
                // restore.
                dpm.setUsbDataSignalingEnabled(false);
            } catch (RuntimeException e) {
                call.reject("setUsbDataSignalingEnabled(false): " + e);
                return;
            }
            mainHandler.postDelayed(() -> {
                // enableUsbData reads the state back, so the call resolves only if data is really
                // on again.
                boolean on = enableUsbData();
                if (on) { logToJs("USB replug: data on"); call.resolve(); }
                else call.reject("Не удалось включить данные USB обратно");
            }, offMs);
        });
    }

    /**
     * Включить USB data signaling обратно через DPM.setUsbDataSignalingEnabled(true).
     * Если уже включено — no-op. На не-Device Owner / до API 31 — пропуск (true).
     */
    private boolean enableUsbData() {
        // A true result on older releases or for a non-owner means there was nothing to do, not
        // that a change succeeded. load ignores the result, and replugUsb has already checked both
        // conditions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        DevicePolicyManager dpm = ownerDpm();
        if (dpm == null) return true;
        try {
            if (!dpm.isUsbDataSignalingEnabled()) {
                dpm.setUsbDataSignalingEnabled(true);
            }
            // The result is read back after the change instead of being assumed.
            return dpm.isUsbDataSignalingEnabled();
        } catch (RuntimeException e) {
            Log.w(TAG, "enable USB data: " + e);
            return false;
        }
    }

    /**
     * Вывести задачу приложения на передний план через
     * {@code moveTaskToFront(taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION)}.
     */
    @PluginMethod
    public void bringToFront(PluginCall call) {
        mainHandler.post(() -> {
            moveToFront();
            call.resolve();
        });
    }

    private void moveToFront() {
        try {
            ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Without an attached activity there is no task to move, so the method returns
            // silently.
            if (am == null || getActivity() == null) return;
            am.moveTaskToFront(getActivity().getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
        } catch (SecurityException e) {
            Log.w(TAG, "moveTaskToFront: " + e);
        }
    }

    /**
     * Перезагрузка устройства через DevicePolicyManager.reboot (только Device Owner).
     * Промис разрешается ДО reboot'а: процесс умрёт внутри вызова.
     */
    @PluginMethod
    public void rebootDevice(PluginCall call) {
        mainHandler.post(() -> {
            // A reboot is refused while an operation is in flight.
            if (pendingCall != null) {
                call.reject("Операция выполняется — перезагрузка отложена");
                return;
            }
            DevicePolicyManager dpm = ownerDpm();
            if (dpm == null) { call.reject("Киоск не Device Owner"); return; }
            try {
                logToJs("reboot requested");
                call.resolve();
                dpm.reboot(kioskAdmin());
            } catch (RuntimeException e) {
                // Промис уже разрешён — остаётся только лог.
                Log.w(TAG, "reboot: " + e);
            }
        });
    }

    /**
     * Every message goes both to logcat and to JS as an applicationLog event, so retries, restarts
     * and USB changes show up in the web layer.
     */
    private void logToJs(String s) {
        Log.i(TAG, s);
        JSObject o = new JSObject();
        o.put("log", s);
        notifyListeners("applicationLog", o);
    }
}

/*
 * Stand-in for the payment driver app's service, which can't be had here. It does a plain
 * driver's work from its input: each doSomething request is processed for PROCESS_MS and then
 * answered on the registered listener with code 0 and the request's fields plus a transaction
 * number of its own; abortTransaction ends a pending request with code 2000; every step is kept as
 * a log line for getApplicationLog.
 */
package ru.sberbank.uposnative.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.sberbank.uposnative.UposLoggerCallbackListener;
import ru.sberbank.uposnative.UposTspClientAidlInterface;
import ru.sberbank.uposnative.UposTspClientCallbackListener;

public class UposTspClientAidlService extends Service {

    public static final int PROCESS_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> log = new ArrayList<>();
    private UposTspClientCallbackListener listener;
    private Runnable pending;
    private int transactions = 0;

    private final UposTspClientAidlInterface.Stub binder = new UposTspClientAidlInterface.Stub() {
        @Override
        public void doSomething(String json) {
            log("request " + json);
            pending = () -> {
                pending = null;
                try {
                    JSONObject response = new JSONObject(json);
                    response.put("TRANSACTION_NUMBER", String.valueOf(++transactions));
                    answer(0, response.toString());
                } catch (JSONException e) {
                    answer(1, JSONObject.quote(e.getMessage()));
                }
            };
            handler.postDelayed(pending, PROCESS_MS);
        }

        @Override
        public void registerUposClientCallbackListener(UposTspClientCallbackListener l) {
            log("listener registered");
            listener = l;
        }

        @Override
        public void unregisterUposClientCallbackListener(UposTspClientCallbackListener l) {
            log("listener unregistered");
            if (listener == l) listener = null;
        }

        @Override
        public void abortTransaction() {
            log("abort" + (pending == null ? ": nothing pending" : ""));
            if (pending == null) return;
            handler.removeCallbacks(pending);
            pending = null;
            answer(2000, "{}");
        }

        @Override
        public void getApplicationLog(UposLoggerCallbackListener l) throws RemoteException {
            for (String line : new ArrayList<>(log)) l.onApplicationLog(line);
        }
    };

    private void log(String line) {
        log.add(line);
    }

    private void answer(int code, String json) {
        log("response " + code + " " + json);
        try {
            if (listener != null) listener.onTransactionResponse(code, json);
        } catch (RemoteException e) {
            log("listener gone: " + e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

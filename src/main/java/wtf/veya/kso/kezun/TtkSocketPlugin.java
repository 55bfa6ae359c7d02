/*
 * Exposes TCP client sockets to the WebView through Capacitor plugin methods: open connects and
 * returns an integer id, send and recv take that id, and close or closeAll drop it. Blocking
 * socket work runs on a cached thread pool, and each call is resolved or rejected from there.
 * Received bytes build up per connection and are handed out one frame at a time as hex, while send
 * writes its hex-decoded bytes unchanged. A JSON config object is stored separately in
 * SharedPreferences under a fixed key.
 */
package wtf.veya.kso.kezun;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/**
 * TCP-плагин пинпада (порт по умолчанию 8888): кадр = 2 байта длины (старший первым) + тело.
 * Плагин передаёт тела кадров в hex. Адрес пинпада (host/port) задаётся из WebView,
 * настройки хранятся в SharedPreferences.
 *
 * Соединений может быть несколько. Простаивающие дольше 5 минут закрываются при
 * открытии нового.
 */
@CapacitorPlugin(name = "TtkSocket")
public class TtkSocketPlugin extends Plugin {

    private static final String PREFS = "ttk";
    private static final String PREF_CONFIG = "config";
    // Закрываем соединение, если им не пользовались 5 минут.
    private static final long IDLE_CLOSE_MS = 300_000L; // 5 минут

    private static final class Conn {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        final Object readLock = new Object();
        final Object writeLock = new Object();
        byte[] buf = new byte[4096]; // входящий буфер, заполнены первые len байт
        int len = 0;
        /**
         * Volatile because closeIdle reads it on the calling thread while pool threads update it
         * in send and recv.
         */
        volatile long lastUsed = System.currentTimeMillis();

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
        }

        /** Первый полный кадр во входном буфере (снимая его), либо null. */
        byte[] takeFrame() {
            // Called only under readLock, so buf and len are not changed by another recv
            // meanwhile. For example, with buf holding 00 03 AA BB CC DD and len 6, n is 3, AA BB
            // CC is returned, DD moves to the front and len becomes 1.
            if (len < 2) return null;
            int n = ((buf[0] & 0xff) << 8) | (buf[1] & 0xff);
            if (len < 2 + n) return null;
            byte[] frame = new byte[n];
            System.arraycopy(buf, 2, frame, 0, n);
            System.arraycopy(buf, 2 + n, buf, 0, len - 2 - n);
            len -= 2 + n;
            return frame;
        }

        void append(byte[] src, int n) {
            // Grows to at least double, or to exactly len + n if that is larger, so one big chunk
            // never overflows.
            if (len + n > buf.length) {
                byte[] grown = new byte[Math.max(buf.length * 2, len + n)];
                System.arraycopy(buf, 0, grown, 0, len);
                buf = grown;
            }
            System.arraycopy(src, 0, buf, len, n);
            len += n;
        }
    }

    /**
     * A cached pool gives each blocking recv its own thread, so a long read does not hold up send
     * or open on other ids.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<Integer, Conn> conns = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 and only ever increase, so a closed id is never handed to a new connection.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);

    @PluginMethod
    public void open(PluginCall call) {
        String host = call.getString("host", "");
        int port = call.getInt("port", 8888);
        int timeoutMs = call.getInt("timeoutMs", 15000);
        if (host == null || host.trim().isEmpty()) {
            call.reject("Не указан адрес пинпада");
            return;
        }
        String target = host.trim();
        closeIdle(); // заодно закрываем простаивающие
        // The id is taken only after connect succeeds, so failed attempts use no id;
        // IllegalArgumentException covers an out-of-range port or a negative timeout.
        submit(call, () -> {
            Socket s = new Socket();
            try {
                s.setTcpNoDelay(true);
                s.connect(new InetSocketAddress(target, port), timeoutMs);
                int id = nextId.getAndIncrement();
                conns.put(id, new Conn(s));
                JSObject r = new JSObject();
                r.put("id", id);
                call.resolve(r);
            } catch (IOException | IllegalArgumentException e) {
                closeQuietly(s);
                call.reject("Нет соединения с " + target + ":" + port + " — " + describe(e));
            }
        });
    }

    @PluginMethod
    public void send(PluginCall call) {
        Conn c = conn(call);
        if (c == null) return;
        byte[] data;
        try {
            data = fromHex(call.getString("hex", ""));
        } catch (IllegalArgumentException e) {
            call.reject("Неверные данные для отправки: " + e.getMessage());
            return;
        }
        c.lastUsed = System.currentTimeMillis();
        // send adds no length bytes, so the hex must already contain the two-byte length that recv
        // strips from incoming frames.
        submit(call, () -> {
            try {
                // writeLock keeps concurrent sends from interleaving their bytes on the stream.
                synchronized (c.writeLock) {
                    c.out.write(data);
                    c.out.flush();
                }
                call.resolve();
            } catch (IOException e) {
                call.reject("Не удалось отправить — " + describe(e));
            }
        });
    }

    @PluginMethod
    public void recv(PluginCall call) {
        Conn c = conn(call);
        if (c == null) return;
        // Clamped to at least 1 ms; 0 passed to setSoTimeout would mean waiting with no limit.
        int timeoutMs = Math.max(1, call.getInt("timeoutMs", 1000));
        c.lastUsed = System.currentTimeMillis();
        submit(call, () -> {
            long deadline = System.currentTimeMillis() + timeoutMs;
            byte[] chunk = new byte[4096];
            try {
                // A frame already buffered by an earlier read is returned before any new read, so
                // one read holding two frames serves two recv calls.
                synchronized (c.readLock) {
                    for (;;) {
                        byte[] frame = c.takeFrame();
                        if (frame != null) {
                            JSObject r = new JSObject();
                            r.put("hex", toHex(frame));
                            call.resolve(r);
                            return;
                        }
                        long remaining = deadline - System.currentTimeMillis();
                        // A timeout resolves with timeout true instead of rejecting, so the caller
                        // can poll without treating silence as an error.
                        if (remaining <= 0) {
                            JSObject r = new JSObject();
                            r.put("timeout", true);
                            call.resolve(r);
                            return;
                        }
                        // The socket timeout is reset on each pass to what is left of the
                        // deadline, so several partial reads still finish within timeoutMs
                        // overall.
                        c.socket.setSoTimeout((int) remaining);
                        int n;
                        try {
                            n = c.in.read(chunk);
                        } catch (SocketTimeoutException e) {
                            continue; // дедлайн выйдет в начале следующей итерации
                        }
                        if (n < 0) {
                            call.reject("Пинпад закрыл соединение");
                            return;
                        }
                        c.append(chunk, n);
                        c.lastUsed = System.currentTimeMillis();
                    }
                }
            } catch (IOException e) {
                call.reject("Обрыв соединения — " + describe(e));
            }
        });
    }

    @PluginMethod
    public void close(PluginCall call) {
        Integer id = call.getInt("id");
        // An unknown or missing id still resolves, so closing twice is harmless to the caller.
        Conn c = id == null ? null : conns.remove(id);
        if (c != null) closeLater(c);
        call.resolve();
    }

    @PluginMethod
    public void closeAll(PluginCall call) {
        // The concurrent map allows removing entries during this iteration; the null check skips
        // ids another thread removed first.
        for (Integer id : conns.keySet()) {
            Conn c = conns.remove(id);
            if (c != null) closeLater(c);
        }
        call.resolve();
    }

    @PluginMethod
    public void getConfig(PluginCall call) {
        String raw = prefs().getString(PREF_CONFIG, "{}");
        JSObject r = new JSObject();
        try {
            // If the stored text is not valid JSON, an empty object is returned instead of failing
            // the call.
            r.put("config", new JSObject(raw));
        } catch (JSONException e) {
            r.put("config", new JSObject());
        }
        call.resolve(r);
    }

    @PluginMethod
    public void setConfig(PluginCall call) {
        JSObject config = call.getObject("config", new JSObject());
        // commit writes synchronously and reports success, so the reject reflects a failed write.
        if (prefs().edit().putString(PREF_CONFIG, config.toString()).commit()) call.resolve();
        else call.reject("Не удалось сохранить настройки");
    }

    @Override
    protected void handleOnDestroy() {
        for (Conn c : conns.values()) closeQuietly(c.socket);
        conns.clear();
        // shutdownNow interrupts running tasks; later submit calls then reject with the stopped
        // message and closeLater closes on the caller.
        pool.shutdownNow();
    }

    /** Запустить работу плагина на пуле; погасший executor — явный reject. */
    private void submit(PluginCall call, Runnable task) {
        try {
            pool.execute(() -> {
                try {
                    // Any RuntimeException from the task rejects the call, so the WebView does not
                    // wait forever on an unanswered call.
                    task.run();
                } catch (RuntimeException e) {
                    // Неожиданный сбой тоже отклоняет call.
                    call.reject("Сбой сокета пинпада — " + describe(e));
                }
            });
        } catch (RejectedExecutionException e) {
            call.reject("Плагин сокета остановлен");
        }
    }

    /** Закрыть соединение на пуле, а не на вызывающем потоке. */
    private void closeLater(Conn c) {
        try {
            pool.execute(() -> closeQuietly(c.socket));
        } catch (RejectedExecutionException e) {
            closeQuietly(c.socket); // executor уже погас — закрываем здесь
        }
    }

    private void closeIdle() {
        long now = System.currentTimeMillis();
        for (Map.Entry<Integer, Conn> e : conns.entrySet()) {
            // The two-argument remove succeeds only for the thread that actually takes the entry
            // out, so a connection closed concurrently by close is not closed twice.
            if (now - e.getValue().lastUsed > IDLE_CLOSE_MS && conns.remove(e.getKey(), e.getValue())) {
                closeLater(e.getValue());
            }
        }
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private Conn conn(PluginCall call) {
        Integer id = call.getInt("id");
        Conn c = id == null ? null : conns.get(id);
        // The call is already rejected here; callers just return on null.
        if (c == null) call.reject("Соединение с пинпадом закрыто");
        return c;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /** Message, когда есть, иначе имя класса (NullPointerException-подобные без текста). */
    private static String describe(Exception e) {
        String m = e.getMessage();
        return (m == null || m.isEmpty()) ? e.getClass().getSimpleName() : m;
    }

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private static String toHex(byte[] b) {
        char[] out = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // The mask after shifting drops sign bits, so byte 0xA5 gives 'A' then '5'; output is
            // always uppercase.
            out[i * 2] = HEX[(b[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[b[i] & 0xf];
        }
        return new String(out);
    }

    private static byte[] fromHex(String hex) {
        // An odd length cannot split into byte pairs; a null string is rejected here too.
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("нечётная длина");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit accepts upper and lower case, so "0aFF" becomes 0x0A, 0xFF, and any
            // other character gives -1 and is rejected.
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("не hex");
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}

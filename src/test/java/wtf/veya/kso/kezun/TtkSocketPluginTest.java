/*
 * Tests the TtkSocket plugin against AppHost's loopback pinpad, which writes back every byte it
 * reads, so each sent frame comes back as one received frame. A frame is a two-byte length
 * followed by the payload, written in hex. recv returns only the payload, or a timeout flag when
 * no whole frame arrives in time. A new app and pinpad are set up for each test and the pinpad is
 * closed afterwards.
 */
package wtf.veya.kso.kezun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TtkSocketPluginTest {

    private static final String TTK = "TtkSocket";
    private AppHost app;
    private ServerSocket pinpad;

    @Before
    public void start() throws Exception {
        app = AppHost.start(null);
        // Port 0 takes a free port from the system, and open reads it back through getLocalPort.
        pinpad = AppHost.pinpad(0);
    }

    @After
    public void stop() throws Exception {
        // Closing the server makes accept fail, which ends the echo thread's loop.
        pinpad.close();
    }

    private int open() throws Exception {
        return app.run(TTK, "open", "{\"host\":\"" + InetAddress.getLoopbackAddress().getHostAddress()
                + "\",\"port\":" + pinpad.getLocalPort() + "}").getJSObject("data").getInt("id");
    }

    /**
     * The text in more is appended inside the braces, so it must be empty or start with a comma.
     */
    private JSObject run(String method, int id, String more) {
        return app.run(TTK, method, "{\"id\":" + id + more + "}");
    }

    private String recv(int id, int timeoutMs) throws Exception {
        JSObject data = run("recv", id, ",\"timeoutMs\":" + timeoutMs).getJSObject("data");
        // Gives "timeout" when the answer carries a timeout field in place of hex.
        return data.has("timeout") ? "timeout" : data.getString("hex");
    }

    @Test
    public void openSendRecvAndClose() throws Exception {
        int id = open();
        assertTrue(run("send", id, ",\"hex\":\"0002abCD\"").getBoolean("success"));
        // The echo returns 0002abCD, and recv gives only the payload after the length, in upper
        // case.
        assertEquals("ABCD", recv(id, 2000));
        assertEquals("timeout", recv(id, 50));
        // After close, the id is rejected as a closed connection. closeAll does the same for every
        // connection still open.
        run("close", id, "");
        assertEquals("Соединение с пинпадом закрыто", AppHost.error(run("recv", id, "")));
        int other = open();
        assertTrue(app.run(TTK, "closeAll", "{}").getBoolean("success"));
        assertEquals("Соединение с пинпадом закрыто", AppHost.error(run("send", other, ",\"hex\":\"00\"")));
    }

    @Test
    public void framesAreCutFromTheStreamByTheirLength() throws Exception {
        int id = open();
        // Only one of the two announced bytes is sent, so recv times out until CD completes the
        // frame.
        run("send", id, ",\"hex\":\"0002AB\"");
        assertEquals("timeout", recv(id, 200));
        run("send", id, ",\"hex\":\"CD\"");
        assertEquals("ABCD", recv(id, 2000));
        // Two frames sent in one write come back one per recv.
        run("send", id, ",\"hex\":\"0001AA0001BB\"");
        assertEquals("AA", recv(id, 2000));
        assertEquals("BB", recv(id, 2000));
    }

    @Test
    public void badAddressOrDataIsRejected() throws Exception {
        assertEquals("Не указан адрес пинпада", AppHost.error(app.run(TTK, "open", "{\"host\":\" \"}")));
        int id = open();
        // Hex must have an even length and contain only hex digits. Each fault has its own
        // message.
        assertEquals("Неверные данные для отправки: нечётная длина", AppHost.error(run("send", id, ",\"hex\":\"ABC\"")));
        assertEquals("Неверные данные для отправки: не hex", AppHost.error(run("send", id, ",\"hex\":\"0G\"")));
    }

    @Test
    public void configIsKept() throws Exception {
        assertTrue(app.run(TTK, "setConfig", "{\"config\":{\"host\":\"pinpad\",\"port\":8888}}").getBoolean("success"));
        // getConfig returns the object that setConfig stored.
        JSObject config = app.run(TTK, "getConfig", "{}").getJSObject("data").getJSObject("config");
        assertEquals("pinpad", config.getString("host"));
    }
}

/*
 * The example: starts the app under Robolectric with the stand-in driver bound and a loopback
 * pinpad on port -Dpinpad.port (8888, the plugin's default), then reads lines
 * `Plugin.method {json}` from standard input, calls each through the bridge, runs the main looper
 * until it is answered and prints every answer and event as one JSON line. The line `!owner` makes
 * the app device owner and `!usb <vendorId> <productId>` plugs in a USB device, as on a kiosk.
 */
package wtf.veya.kso.kezun;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Example {

    public static void main(String[] args) throws Exception {
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        AppHost app = AppHost.start(null);
        int printed = app.answers.size();
        try (ServerSocket pinpad = AppHost.pinpad(Integer.getInteger("pinpad.port", 8888))) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+", 2);
                if (words[0].isEmpty()) continue;
                if (words[0].equals("!owner")) {
                    app.makeDeviceOwner();
                } else if (words[0].equals("!usb")) {
                    String[] ids = words[1].split("\\s+");
                    AppHost.attachUsb(Integer.decode(ids[0]), Integer.decode(ids[1]));
                } else {
                    int dot = words[0].indexOf('.');
                    app.await(app.call(words[0].substring(0, dot), words[0].substring(dot + 1),
                            words.length > 1 ? words[1] : "{}"));
                }
                for (int i = 0; i < 10; i++) AppHost.step();
                while (printed < app.answers.size()) System.out.println(app.answers.get(printed++));
            }
        }
    }
}

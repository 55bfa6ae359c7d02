package wtf.veya.kso.kezun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SberbankUposPluginTest {

    @Test
    public void doOperationAnswersWithTheDriversResponse() throws Exception {
        AppHost app = AppHost.start(null);
        assertTrue(app.run("SberbankUpos", "connect", "{}").getBoolean("success"));
        JSObject r = app.run("SberbankUpos", "doOperation", "{\"params\":{\"OPERATION\":1,\"AMOUNT\":\"150\"}}");
        System.out.println(r);
        assertEquals(0, r.getJSObject("data").getInt("transactionCode"));
    }
}

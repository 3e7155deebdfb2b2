/*
 * Checks that the logger writes only the messages the current level lets through. What reached
 * Android's log is read back through ShadowLog, under the test class's simple name as tag. The
 * level lives in a shared config, so it is set back to INFO after each test.
 */
package quasalix.android.logging;

import static org.junit.Assert.assertEquals;

import quasalix.android.logging.IQuasalixLogWrapperConfig.LOGLEVEL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuasalixLogWrapperTest {

    @After
    public void restoreLevel() {
        QuasalixLogWrapperConfig.getConfig().setCurrentLogLevel(LOGLEVEL.INFO);
    }

    private static List<String> logged() {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QuasalixLogWrapperTest")) {
            out.add(item.msg);
        }
        return out;
    }

    @Test
    public void writesOnlyMessagesUpToTheCurrentLevel() {
        QuasalixLogWrapper log = QuasalixLogWrapper.getLogger(QuasalixLogWrapperTest.class);
        QuasalixLogWrapperConfig.getConfig().setCurrentLogLevel(LOGLEVEL.WARN);
        log.v("v");
        log.d("d");
        log.i("i");
        log.w("w");
        log.e("e");
        // At WARN, logDebug is filtered out like d, while logError is written like e and its
        // logged message is just the text, without the exception.
        log.logDebug("data debug");
        log.logError("data error", new IllegalStateException());
        QuasalixLogWrapperConfig.getConfig().setCurrentLogLevel(LOGLEVEL.VERBOSE);
        // Lowering the level to VERBOSE takes effect at once for the same logger instance.
        log.v("v2");
        // The expected order is the call order: w, e, data error, then v2.
        assertEquals("[w, e, data error, v2]", logged().toString());
    }
}

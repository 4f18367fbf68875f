package cynotro;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The host's callback for one call: keeps the answer and lets the host wait for it.
 */
public class Reply implements NodeCommEventHandler {

    private final CountDownLatch answered = new CountDownLatch(1);
    volatile Object result;
    volatile Throwable error;

    @Override
    public int handleEvent(Object result, Throwable e) {
        this.result = result;
        this.error = e;
        answered.countDown();
        return 0;
    }

    /**
     * Waits up to 10 s for the answer and returns its result.
     */
    public Object await() throws InterruptedException, TimeoutException {
        if (!answered.await(10, TimeUnit.SECONDS)) {
            throw new TimeoutException("no answer");
        }
        return result;
    }
}

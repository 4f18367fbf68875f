/*
 * Two lookup tables keyed by the same product name string: one gives a minimum correction time in
 * seconds, the other a maximum power draw in watts.
 */
package cynotro;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-product settings applied at connect, keyed by the FRU product name.
 */
class Dcmi10Config {

    static class CorrectionTimeRange {
        /* seconds */
        final int minVal;

        CorrectionTimeRange(int minVal) {
            this.minVal = minVal;
        }
    }

    static class PowerLimitRange {
        /* watts */
        final int maxPowerDraw;

        PowerLimitRange(int maxPowerDraw) {
            this.maxPowerDraw = maxPowerDraw;
        }
    }

    static final Map<String, CorrectionTimeRange> correctioinTimeRangeTable = new HashMap<String, CorrectionTimeRange>();
    static final Map<String, PowerLimitRange> powerLimitRangeTable = new HashMap<String, PowerLimitRange>();

    static {
        // The static initializer adds one entry to each table, for SX300 M2, which is the product
        // name ConnectTest expects the stub node to report.
        correctioinTimeRangeTable.put("SX300 M2", new CorrectionTimeRange(10));
        powerLimitRangeTable.put("SX300 M2", new PowerLimitRange(650));
    }
}

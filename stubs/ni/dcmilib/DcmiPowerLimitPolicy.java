/*
 * Stand-in for the DCMI library, which can't be had here: the power limit that Set Power Limit
 * sends, with its exception action and correction time (ms).
 */
package ni.dcmilib;

public class DcmiPowerLimitPolicy {

    private byte exceptionAction;
    private int powerLimit;
    private int correctionTime;

    public byte getExceptionAction() {
        return exceptionAction;
    }

    public void setExceptionAction(byte exceptionAction) {
        this.exceptionAction = exceptionAction;
    }

    public int getPowerLimit() {
        return powerLimit;
    }

    public void setPowerLimit(int powerLimit) {
        this.powerLimit = powerLimit;
    }

    public int getCorrectionTime() {
        return correctionTime;
    }

    public void setCorrectionTime(int correctionTime) {
        this.correctionTime = correctionTime;
    }
}

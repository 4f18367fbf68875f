/*
 * Stand-in for the IPMI library, which can't be had here: one sensor data record, read from the
 * node description as "record type:number:device string", where the number is the sensor type of
 * a sensor record (type 1) and the FRU device ID of a FRU device locator (type 17).
 */
package ni.ipmilib.utils;

public class IpmiSdr {

    private final int recordType;
    private final byte number;
    private final String deviceString;

    public IpmiSdr(String record) {
        String[] fields = record.trim().split(":", 3);
        recordType = Integer.parseInt(fields[0]);
        number = Byte.parseByte(fields[1]);
        deviceString = fields[2];
    }

    public int getRecordType() {
        return recordType;
    }

    public String getDeviceString() {
        return deviceString;
    }

    public byte getSensorType() {
        return number;
    }

    public byte getFruDeviceId() {
        return number;
    }
}

/*
 * Stand-in for the node's BMC, a device that can't be had here. It answers the IPMI session from a
 * node description file (Java properties) named by the system property bmc.node: the user, its
 * password and highest privilege level, the node's values, and its DCMI and OEM replies as hex
 * (the completion code left out). A request it holds no reply for answers completion code 0xC1.
 */
package bmc;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import ni.ipmilib.utils.IpmiPayloadResponse;

public class Bmc {

    private final Properties node = new Properties();
    private int privilegeLevel;
    private int readings;

    public Bmc() throws IOException {
        try (Reader in = new FileReader(System.getProperty("bmc.node"))) {
            node.load(in);
        }
    }

    public boolean authenticate(String user, String password) {
        return user.equals(node.getProperty("user")) && password.equals(node.getProperty("password"));
    }

    public boolean setSessionPrivilegeLevel(int level) {
        if (level > Integer.parseInt(node.getProperty("privilege"))) {
            return false;
        }
        privilegeLevel = level;
        return true;
    }

    public String value(String key) {
        return node.getProperty(key);
    }

    /**
     * Answers a read of one of the node's values. The MAC address needs privilege level 3.
     */
    public IpmiPayloadResponse read(String key) {
        String value = node.getProperty(key);
        if (value == null || key.equals("mac") && privilegeLevel < 3) {
            return new IpmiPayloadResponse((byte)(value == null ? 0xC1 : 0xD4), new byte[0]);
        }
        return new IpmiPayloadResponse((byte)0, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Answers a DCMI request (NetFn 0x2C) or the OEM request (NetFn 0x2E). Power readings are
     * answered in turn from the node's list; a refused power limit exception action answers 0xCC.
     */
    public synchronized IpmiPayloadResponse request(byte netFn, byte command, byte[] data) {
        String reply = null;
        byte failure = (byte)0xC1;
        if (netFn == 0x2E) {
            reply = node.getProperty("irmc");
        } else if (command == 0x01) {
            reply = node.getProperty("dcmi.capabilities." + data[1]);
        } else if (command == 0x02 && node.containsKey("dcmi.powerReadings")) {
            String[] list = node.getProperty("dcmi.powerReadings").split(",");
            reply = list[readings++ % list.length];
        } else if (command == 0x04) {
            failure = (byte)0xCC;
            if (Arrays.asList(node.getProperty("dcmi.powerLimitActions").split(" ")).contains(String.valueOf(data[4]))) {
                reply = "DC";
            }
        } else if (command == 0x05) {
            reply = "DC";
        } else if (command == 0x07) {
            reply = node.getProperty("dcmi.sensorInfo");
        }
        if (reply == null) {
            return new IpmiPayloadResponse(failure, new byte[0]);
        }
        String[] hex = reply.trim().split("\\s+");
        byte[] bytes = new byte[hex.length];
        for (int i = 0; i < hex.length; i++) {
            bytes[i] = (byte)Integer.parseInt(hex[i], 16);
        }
        return new IpmiPayloadResponse((byte)0, bytes);
    }
}

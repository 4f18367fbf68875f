package cynotro;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

import java.lang.reflect.Field;

/**
 * Does the part of the host, which can't be had here: connects to the node that the system
 * property bmc.node describes, prints its capabilities and system info, sets the sampling period,
 * prints a few power readings a node period apart and disconnects.
 * Arguments: user, password, sampling period in seconds.
 */
public class ExampleHost {

    public static void main(String[] args) throws Exception {
        CynoTroImpl plugin = new CynoTroImpl();
        Reply connected = new Reply();
        plugin.connect(connected, "localhost", args[0], args[1], "", "", "", "");
        System.out.println("connected: " + answer(connected));
        StringBuilder capabilities = new StringBuilder("capabilities:");
        for (NodeCapabilityType type : NodeCapabilityType.values()) {
            if (plugin.getCapabilities().isCapabilitySupported(type)) {
                capabilities.append(' ').append(type);
            }
        }
        System.out.println(capabilities);

        Reply sysInfo = new Reply();
        plugin.getNodeSysInfo(sysInfo);
        print("system info:", answer(sysInfo));

        Reply period = new Reply();
        plugin.setPowerSamplingPeriod(period, Integer.parseInt(args[2]));
        answer(period);
        System.out.println("sampling period: " + args[2] + " s, node period: " + plugin.nodeSamplingPeriod + " s");
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                Thread.sleep(plugin.nodeSamplingPeriod * 1000L);
            }
            Reply reading = new Reply();
            plugin.getPowerReading(reading);
            print("power reading:", answer(reading));
        }

        Reply disconnected = new Reply();
        plugin.disconnect(disconnected);
        System.out.println("disconnected: " + answer(disconnected));
        // The plugin's polling Timer is not a daemon.
        System.exit(0);
    }

    /**
     * Returns the reply's result. A failure ends the example.
     */
    private static Object answer(Reply reply) throws Exception {
        reply.await();
        if (reply.error != null) {
            System.out.println("failed: " + reply.error.getMessage());
            System.exit(1);
        }
        return reply.result;
    }

    private static void print(String title, Object data) throws IllegalAccessException {
        StringBuilder line = new StringBuilder(title);
        for (Field field : data.getClass().getFields()) {
            line.append(' ').append(field.getName()).append('=').append(field.get(data));
        }
        System.out.println(line);
    }
}

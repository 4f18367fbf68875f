package cynotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

/**
 * Points the stand-in BMC at stubs/node.properties with some values changed, and waits for the
 * plugin's answers.
 */
class Nodes {

    interface Call {
        void to(Reply reply) throws Exception;
    }

    static Reply answer(Call call) throws Exception {
        Reply reply = new Reply();
        call.to(reply);
        // Waits up to 10 s, so a call that never answers fails the test with TimeoutException
        // instead of hanging.
        reply.await();
        return reply;
    }

    /**
     * Each change is key=value, or a key alone to leave that value out.
     */
    static void use(String... changes) throws IOException {
        Properties node = new Properties();
        try (Reader in = new FileReader("stubs/node.properties")) {
            node.load(in);
        }
        for (String change : changes) {
            // The limit of 2 keeps any later '=' inside the value, so "guid=" sets an empty value
            // while "guid" alone removes the key.
            String[] pair = change.split("=", 2);
            if (pair.length == 1) {
                node.remove(pair[0]);
            } else {
                node.setProperty(pair[0], pair[1]);
            }
        }
        File file = File.createTempFile("node", ".properties");
        file.deleteOnExit();
        try (Writer out = new FileWriter(file)) {
            node.store(out, null);
        }
        System.setProperty("bmc.node", file.getPath());
    }

    static Reply connect(CynoTroImpl plugin, String... changes) throws Exception {
        use(changes);
        return answer(reply -> plugin.connect(reply, "localhost", "admin", "secret", "", "", "", ""));
    }

    static CynoTroImpl connected(String... changes) throws Exception {
        CynoTroImpl plugin = new CynoTroImpl();
        Reply reply = connect(plugin, changes);
        assertNull(reply.error);
        assertEquals(true, reply.result);
        return plugin;
    }

    static Set<NodeCapabilityType> capabilities(CynoTroImpl plugin) {
        // Collecting into an EnumSet lets tests compare the result with EnumSet.of(...) through
        // assertEquals.
        Set<NodeCapabilityType> supported = EnumSet.noneOf(NodeCapabilityType.class);
        for (NodeCapabilityType type : NodeCapabilityType.values()) {
            if (plugin.getCapabilities().isCapabilitySupported(type)) {
                supported.add(type);
            }
        }
        return supported;
    }
}

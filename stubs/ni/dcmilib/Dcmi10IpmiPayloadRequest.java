/*
 * Stand-in for the DCMI library, which can't be had here: the DCMI group extension ID that starts
 * every DCMI request's and reply's data.
 */
package ni.dcmilib;

public class Dcmi10IpmiPayloadRequest {

    public static final byte DCMI_EXT_ID = (byte)0xDC;
}

/*
 * Checks CfxTcpCommunication end to end over loopback sockets, and checks CfxTcpBase's frame rules
 * directly. The round trip starts a CfxBoxStandIn with key=value settings and reads them through
 * the getters. It then writes values and reads the box's stored copies back with get. The error
 * cases reuse askFakeBox, which answers one getRefrigeratorOn request with fixed bytes. Each
 * faulty reply must surface as CfxProtocolException, or as IOException when the stream just
 * closes.
 */
package com.valvifen.alberio.cfx.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

import standin.CfxBoxStandIn;

/**
 * Frame rules of CfxTcpCommunication: a round trip against the box stand-in, and replies that break
 * the rules from a fake box that sends crafted bytes.
 */
public class CfxTcpCommunicationTest {

    /**
     * Used only by frameChecks, which calls the checks without any socket.
     */
    private final CfxTcpBase mBase = new CfxTcpBase();

    @Test
    public void roundTripWithStandIn() throws Exception {
        // Port 0 lets the system choose a free port, which getPort reports.
        CfxBoxStandIn box = new CfxBoxStandIn(0, "compartments=2", "target1=3", "voltage=12.6", "errors=DOOR_OPEN");
        try {
            CfxTcpCommunication com = new CfxTcpCommunication("127.0.0.1", box.getPort());
            assertEquals(2, com.getCompartmentCount());
            // Compartments are numbered from 1: target1 is read back as compartment 1, and
            // compartment 2 is written to target2 below.
            assertEquals(3, com.getSetTempOfCompartment(1));
            assertEquals(12.6f, com.getDCSupplyVoltage(), 0.01f);
            assertEquals(Arrays.asList(CfxComInterface.CFXError.DOOR_OPEN), com.getErrorCodes());
            com.setTempCompartment(2, -21);
            assertEquals("-21", box.get("target2"));
            assertEquals(0, com.setRefrigeratorOn(0));
            assertEquals("0", box.get("on"));
            // The Wi-Fi change reports success as a message string, not a code, and the box stores
            // the new name under wifi.
            assertEquals("Success in Updating Wifi", com.change_Wifi_Credentials("BOX-9", "pw123456"));
            assertEquals("BOX-9", box.get("wifi"));
            com.disconnect();
        } finally {
            // Closing in finally frees the port even when an assertion fails.
            box.close();
        }
    }

    @Test(expected = CfxProtocolException.class)
    public void badChecksumThrows() throws Exception {
        // GET_POWER reply "on" with checksum 0x00 instead of 0x5F.
        askFakeBox(new byte[] {0x5A, 0x02, 0x02, 0x01, 0x00});
    }

    @Test(expected = CfxProtocolException.class)
    public void badLengthThrows() throws Exception {
        // GET_POWER reply with two payload bytes instead of one; checksum is right.
        askFakeBox(new byte[] {0x5A, 0x02, 0x03, 0x01, 0x01, 0x61});
    }

    @Test(expected = CfxProtocolException.class)
    public void nackThrows() throws Exception {
        // The checksum and the length both pass here (0x5A+0xEE+0x03+0x02+0x04 is 0x151, low byte
        // 0x51). frameChecks shows that verifyCommand rejects this frame.
        askFakeBox(new byte[] {0x5A, (byte) 0xEE, 0x03, 0x02, 0x04, 0x51});
    }

    @Test(expected = IOException.class)
    public void closedStreamThrowsIOException() throws Exception {
        // An empty reply means the box closes right after reading the request, so the client meets
        // the end of the stream.
        askFakeBox(new byte[0]);
    }

    @Test
    public void frameChecks() {
        byte[] frame = {(byte) 0xA5, 0x0D, 0x03, 0x01, (byte) 0xF0, 0};
        // 0xA5+0x0D+0x03+0x01+0xF0 sums to 0x1A6, and the checksum byte keeps its low eight bits.
        frame[5] = mBase.calculateChecksum(frame);
        assertEquals((byte) 0xA6, frame[5]); // 0x1A6 mod 256
        assertTrue(mBase.verifyChecksum(frame));
        // Length byte 3 matches the three bytes that follow it in this six-byte frame; setting it
        // to 4 later breaks that.
        assertTrue(mBase.verifyPayloadLength(frame));
        assertTrue(mBase.verifyCommand(frame));
        assertFalse(mBase.verifyCommand(new byte[] {0x5A, (byte) 0xEE, 0x03, 0x02, 0x04, 0x51}));
        assertFalse(mBase.verifyCommand(new byte[] {0x5A, 0x00, 0x01, 0x5B}));
        // A one-byte array is rejected with false rather than an index exception.
        assertFalse(mBase.verifyCommand(new byte[] {0x5A}));
        // Bumping the checksum to 0xA7 must fail verification.
        frame[5]++;
        assertFalse(mBase.verifyChecksum(frame));
        frame[2] = 0x04;
        assertFalse(mBase.verifyPayloadLength(frame));
    }

    /**
     * Asks getRefrigeratorOn of a fake box that reads the 4-byte request, writes reply and closes.
     */
    private static void askFakeBox(byte[] reply) throws Exception {
        // Port 0 with backlog 1 on the loopback address gives one free, locally reachable port for
        // the single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread fake = new Thread(() -> {
                try (Socket client = server.accept()) {
                    InputStream in = client.getInputStream();
                    // The request is consumed before the reply is written, so the reply answers
                    // that request.
                    for (int i = 0; i < 4; i++) in.read();
                    client.getOutputStream().write(reply);
                    client.getOutputStream().flush();
                } catch (IOException e) {
                    // The test fails on the client side.
                }
            });
            fake.start();
            // The constructor connects, which the fake thread accepts; getRefrigeratorOn then
            // sends the request and parses the crafted reply.
            CfxTcpCommunication com = new CfxTcpCommunication("127.0.0.1", server.getLocalPort());
            try {
                com.getRefrigeratorOn();
            } finally {
                com.disconnect();
                // join waits at most one second, so a thread blocked in accept or read cannot hold
                // up the run; the server socket closes after it.
                fake.join(1000);
            }
        }
    }
}

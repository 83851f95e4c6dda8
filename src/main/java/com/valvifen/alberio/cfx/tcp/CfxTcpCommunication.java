package com.valvifen.alberio.cfx.tcp;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the box protocol over one TCP connection. Every call sends one request frame and reads
 * one reply frame:
 * <pre>
 * header | command | length | payload ... | checksum
 * </pre>
 * length counts the bytes after the first three (payload plus checksum), the checksum is the sum
 * of all bytes before it, mod 256. Requests start with REQUEST_HEADER, replies with REPLY_HEADER
 * and echo the request's command; a refused request is answered with command NACK and the payload
 * [refused command, reason]. Temperatures are signed bytes in the box's unit, compartment and door
 * numbers start with 1.
 */
public class CfxTcpCommunication extends CfxTcpBase {

    public static final int CELSIUS = 0;
    public static final int FARENHEIT = 1;

    public static final byte REQUEST_HEADER = (byte) 0xA5;
    public static final byte REPLY_HEADER = (byte) 0x5A;

    /** Reply payload: ASCII text naming the box. */
    public static final byte CMD_GET_INFO = 0x01;
    /** Reply payload: [on 0/1]. */
    public static final byte CMD_GET_POWER = 0x02;
    /** Request payload: [on 0/1]; reply payload: [on 0/1] as the box now is. */
    public static final byte CMD_SET_POWER = 0x03;
    /** Reply payload: [ac 0/1]. */
    public static final byte CMD_GET_AC = 0x04;
    /** Reply payload: [high, low] of the DC voltage in tenths of a volt. */
    public static final byte CMD_GET_DC_VOLTAGE = 0x05;
    /** Reply payload: [CELSIUS or FARENHEIT]. */
    public static final byte CMD_GET_UNIT = 0x06;
    /** Request payload: [CELSIUS or FARENHEIT]; empty reply. */
    public static final byte CMD_SET_UNIT = 0x07;
    /** Reply payload: [count]. */
    public static final byte CMD_GET_COMPARTMENT_COUNT = 0x08;
    /** Request payload: [compartment]; reply payload: [on 0/1]. */
    public static final byte CMD_GET_COMPARTMENT_ON = 0x09;
    /** Request payload: [compartment, on 0/1]; empty reply. */
    public static final byte CMD_SET_COMPARTMENT_ON = 0x0A;
    /** Request payload: [compartment]; reply payload: [signed temperature]. */
    public static final byte CMD_GET_ACTUAL_TEMP = 0x0B;
    /** Request payload: [compartment]; reply payload: [signed temperature]. */
    public static final byte CMD_GET_TARGET_TEMP = 0x0C;
    /** Request payload: [compartment, signed temperature]; empty reply. */
    public static final byte CMD_SET_TARGET_TEMP = 0x0D;
    /** Request payload: [door]; reply payload: [open 0/1]. */
    public static final byte CMD_GET_DOOR_OPEN = 0x0E;
    /** Request payload: [door]; reply payload: [alarm 0/1]. */
    public static final byte CMD_GET_DOOR_ALARM = 0x0F;
    /** Reply payload: [high, low] of a mask, bit n set for the CFXError of ordinal n. */
    public static final byte CMD_GET_ERRORS = 0x10;
    /** Reply payload: [0, 1 or 2 for low, medium, high]. */
    public static final byte CMD_GET_ABS = 0x11;
    /** Request payload: [0, 1 or 2]; empty reply. */
    public static final byte CMD_SET_ABS = 0x12;
    /** Request payload: [n, n bytes UTF-8 name, p, p bytes UTF-8 password]; reply: ASCII text. */
    public static final byte CMD_SET_WIFI = 0x13;
    /** Reply command of a refused request; payload [refused command, reason]. */
    public static final byte NACK = (byte) 0xEE;

    public static final byte REASON_BAD_CHECKSUM = 1;
    public static final byte REASON_BAD_LENGTH = 2;
    public static final byte REASON_UNKNOWN_COMMAND = 3;
    public static final byte REASON_BAD_VALUE = 4;

    private static final int CONNECT_TIMEOUT_MILLIS = 3000;
    private static final int READ_TIMEOUT_MILLIS = 3000;

    private final String mHost;
    private final int mPort;
    private volatile Socket mSocket;
    private DataInputStream mIn;
    private OutputStream mOut;

    /**
     * Opens the connection right away.
     */
    public CfxTcpCommunication(String host, int port) throws IOException {
        mHost = host;
        mPort = port;
        reOpenSocket();
    }

    public boolean isConnected() {
        Socket socket = mSocket;
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public boolean isClosed() {
        Socket socket = mSocket;
        return socket == null || socket.isClosed();
    }

    /**
     * Closes the current connection, if any, and opens a new one to the same host and port.
     */
    public synchronized void reOpenSocket() throws IOException {
        closeQuietly();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT_MILLIS);
            socket.setSoTimeout(READ_TIMEOUT_MILLIS);
            socket.setTcpNoDelay(true);
            mIn = new DataInputStream(socket.getInputStream());
            mOut = socket.getOutputStream();
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        mSocket = socket;
    }

    /**
     * Not synchronized, so it also ends a read that is waiting for the box.
     */
    public void disconnect() throws IOException {
        Socket socket = mSocket;
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * The box's self description; used as a liveness probe.
     */
    public String getCfxInfo() throws IOException, CfxProtocolException {
        return new String(request(CMD_GET_INFO, -1), StandardCharsets.US_ASCII);
    }

    public int getRefrigeratorOn() throws IOException, CfxProtocolException {
        return request(CMD_GET_POWER, 1)[0];
    }

    /**
     * A nonzero value switches the box on. Returns the state the box reports afterwards.
     */
    public int setRefrigeratorOn(int on) throws IOException, CfxProtocolException {
        return request(CMD_SET_POWER, 1, on != 0 ? 1 : 0)[0];
    }

    public boolean isAcAvailable() throws IOException, CfxProtocolException {
        return request(CMD_GET_AC, 1)[0] != 0;
    }

    /**
     * Returns CELSIUS or FARENHEIT (or whatever other value the box sends).
     */
    public int getTempUnit() throws IOException, CfxProtocolException {
        return request(CMD_GET_UNIT, 1)[0];
    }

    public void changeTempUnit(byte unit) throws IOException, CfxProtocolException {
        request(CMD_SET_UNIT, 0, unit);
    }

    public boolean getCompartmentOn(int compartmentNumber) throws IOException, CfxProtocolException {
        return request(CMD_GET_COMPARTMENT_ON, 1, number(compartmentNumber))[0] != 0;
    }

    public void setCompartmentOn(int compartmentNumber, boolean on) throws IOException, CfxProtocolException {
        request(CMD_SET_COMPARTMENT_ON, 0, number(compartmentNumber), on ? 1 : 0);
    }

    public float getDCSupplyVoltage() throws IOException, CfxProtocolException {
        byte[] payload = request(CMD_GET_DC_VOLTAGE, 2);
        return (((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF)) / 10f;
    }

    public int getSetTempOfCompartment(int compartmentNumber) throws IOException, CfxProtocolException {
        return request(CMD_GET_TARGET_TEMP, 1, number(compartmentNumber))[0];
    }

    public int getTempOfCompartment(int compartmentNumber) throws IOException, CfxProtocolException {
        return request(CMD_GET_ACTUAL_TEMP, 1, number(compartmentNumber))[0];
    }

    /**
     * The box checks the range; a value that does not fit a signed byte is refused here.
     */
    public void setTempCompartment(int compartmentNumber, int temp) throws IOException, CfxProtocolException {
        if (temp < Byte.MIN_VALUE || temp > Byte.MAX_VALUE) {
            throw new CfxProtocolException("Temperature " + temp + " does not fit the protocol");
        }
        request(CMD_SET_TARGET_TEMP, 0, number(compartmentNumber), temp);
    }

    public boolean isDoorOpen(int doorNumber) throws IOException, CfxProtocolException {
        return request(CMD_GET_DOOR_OPEN, 1, number(doorNumber))[0] != 0;
    }

    public boolean isDoorAlarming(int doorNumber) throws IOException, CfxProtocolException {
        return request(CMD_GET_DOOR_ALARM, 1, number(doorNumber))[0] != 0;
    }

    /**
     * Returns a new modifiable list, in ordinal order.
     */
    public List<CfxComInterface.CFXError> getErrorCodes() throws IOException, CfxProtocolException {
        byte[] payload = request(CMD_GET_ERRORS, 2);
        int mask = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
        List<CfxComInterface.CFXError> errors = new ArrayList<>();
        for (CfxComInterface.CFXError error : CfxComInterface.CFXError.values()) {
            if ((mask & (1 << error.ordinal())) != 0) {
                errors.add(error);
            }
        }
        return errors;
    }

    public int getAbsSetting() throws IOException, CfxProtocolException {
        return request(CMD_GET_ABS, 1)[0];
    }

    public void setABS(int abs) throws IOException, CfxProtocolException {
        request(CMD_SET_ABS, 0, number(abs));
    }

    /**
     * Returns the box's reply text; "Success in Updating Wifi" means it took the new credentials.
     */
    public String change_Wifi_Credentials(String name, String password) throws IOException, CfxProtocolException {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[2 + nameBytes.length + passwordBytes.length];
        payload[0] = (byte) nameBytes.length;
        System.arraycopy(nameBytes, 0, payload, 1, nameBytes.length);
        payload[1 + nameBytes.length] = (byte) passwordBytes.length;
        System.arraycopy(passwordBytes, 0, payload, 2 + nameBytes.length, passwordBytes.length);
        return new String(exchange(CMD_SET_WIFI, -1, payload), StandardCharsets.US_ASCII);
    }

    /**
     * Declares IOException only: a protocol failure is wrapped into one.
     */
    public int getCompartmentCount() throws IOException {
        try {
            return request(CMD_GET_COMPARTMENT_COUNT, 1)[0];
        } catch (CfxProtocolException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * A compartment, door or setting number as an unsigned byte.
     */
    private static int number(int value) throws CfxProtocolException {
        if (value < 0 || value > 0xFF) {
            throw new CfxProtocolException("Value " + value + " does not fit the protocol");
        }
        return value;
    }

    private byte[] request(byte command, int replyPayloadLength, int... payload) throws IOException, CfxProtocolException {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        return exchange(command, replyPayloadLength, bytes);
    }

    /**
     * Sends one request and reads its whole reply. replyPayloadLength is the payload size the
     * reply must have, -1 for any. A reply that breaks the frame rules closes the connection, as
     * the stream can no longer be trusted; a NACK leaves it open.
     *
     * @return the reply payload.
     */
    private synchronized byte[] exchange(byte command, int replyPayloadLength, byte[] payload) throws IOException, CfxProtocolException {
        // The length byte is compared as a signed byte by verifyPayloadLength.
        if (payload.length + 1 > Byte.MAX_VALUE) {
            throw new CfxProtocolException("Request 0x" + hex(command) + " is too long for one frame");
        }
        if (!isConnected()) {
            throw new IOException("Not connected to " + mHost + ":" + mPort);
        }

        byte[] request = new byte[payload.length + 4];
        request[0] = REQUEST_HEADER;
        request[1] = command;
        request[2] = (byte) (payload.length + 1);
        System.arraycopy(payload, 0, request, 3, payload.length);
        request[request.length - 1] = calculateChecksum(request);

        byte[] reply;
        try {
            mOut.write(request);
            mOut.flush();

            byte[] start = new byte[3];
            mIn.readFully(start);
            reply = new byte[3 + (start[2] & 0xFF)];
            System.arraycopy(start, 0, reply, 0, 3);
            mIn.readFully(reply, 3, reply.length - 3);
        } catch (EOFException e) {
            closeQuietly();
            throw new EOFException("Box at " + mHost + ":" + mPort + " closed the connection");
        } catch (IOException e) {
            // Read timeouts too: the rest of a late reply would be taken for the next one.
            closeQuietly();
            throw e;
        }

        String problem = null;
        if (reply.length < 4) {
            problem = "has no checksum";
        } else if (!verifyPayloadLength(reply)) {
            problem = "has a bad length " + (reply[2] & 0xFF);
        } else if (!verifyChecksum(reply)) {
            problem = "has a bad checksum";
        } else if (reply[0] != REPLY_HEADER) {
            problem = "has a bad header 0x" + hex(reply[0]);
        } else if (reply[1] == NACK) {
            throw new CfxProtocolException("Box refused command 0x" + hex(command)
                    + (reply.length > 5 ? ", reason " + reply[4] : ""));
        } else if (reply[1] != command) {
            problem = "answers command 0x" + hex(reply[1]);
        } else if (replyPayloadLength >= 0 && reply.length - 4 != replyPayloadLength) {
            problem = "has " + (reply.length - 4) + " payload bytes instead of " + replyPayloadLength;
        }
        if (problem != null) {
            closeQuietly();
            throw new CfxProtocolException("Reply to command 0x" + hex(command) + " " + problem);
        }

        byte[] replyPayload = new byte[reply.length - 4];
        System.arraycopy(reply, 3, replyPayload, 0, replyPayload.length);
        return replyPayload;
    }

    private void closeQuietly() {
        try {
            disconnect();
        } catch (IOException e) {
            // Closing anyway.
        }
    }

    private static String hex(byte value) {
        return String.format("%02X", value & 0xFF);
    }
}

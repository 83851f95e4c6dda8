// Stand-in for the cooling box (a device, not rebuilt): a TCP server on 127.0.0.1 that keeps the
// box's state and answers the frames of the app's own protocol code (CfxTcpCommunication), so the
// app, its tests and a start run can talk to "a box" on this machine.
package standin;

import com.alberio.dometicseekbar.Temperature;
import com.valvifen.alberio.cfx.tcp.CfxComInterface.CFXError;
import com.valvifen.alberio.cfx.tcp.CfxTcpBase;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.valvifen.alberio.cfx.tcp.CfxTcpCommunication.*;

/**
 * State and settings ({@code key=value}, as on the command line and in {@link #set}/{@link #get}):
 * compartments (1 or 2), on (0/1), ac (0/1), voltage (volts, e.g. 12.6), abs (0..2 = low, medium,
 * high), unit (C/F), per compartment n = 1, 2: actualn, targetn (in the box's unit), onn, doorn,
 * alarmn (0/1); errors (comma separated CFXError names, empty for none), wifi, password, and
 * answer (0 closes all connections and drops new ones, 1 serves again).
 * <p>
 * set() writes the state as given; the box's own commands check their input: a target outside
 * -50..50, an ABS or unit value it does not know, a compartment that does not exist or a bad frame
 * get a NACK, and Wi-Fi credentials with an empty name (or a name over 32 or password over 63
 * bytes) get "Failure in Updating Wifi". A unit change by command converts the temperatures.
 * <p>
 * Run alone: {@code java standin.CfxBoxStandIn <port> [key=value ...]}.
 */
public class CfxBoxStandIn {

    private final CfxTcpBase mFrames = new CfxTcpBase();
    private final ServerSocket mServer;
    private final Set<Socket> mClients = ConcurrentHashMap.newKeySet();

    private boolean mAnswer = true;
    private int mCompartments = 2;
    private boolean mOn = true;
    private boolean mAc = false;
    private int mVoltageTenths = 126;
    private int mAbs = 1;
    private int mUnit = CELSIUS;
    private final int[] mActual = {4, -18};
    private final int[] mTarget = {3, -20};
    private final boolean[] mCompartmentOn = {true, true};
    private final boolean[] mDoor = {false, false};
    private final boolean[] mAlarm = {false, false};
    private final Set<CFXError> mErrors = EnumSet.noneOf(CFXError.class);
    private String mWifi = "BOX-1234";
    private String mPassword = "secret";

    public CfxBoxStandIn(int port, String... settings) throws IOException {
        set(settings);
        mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "box stand-in accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public void close() {
        closeQuietly(mServer);
        closeClients();
    }

    public synchronized void set(String... settings) {
        for (String setting : settings) {
            int eq = setting.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("Not key=value: " + setting);
            }
            String key = setting.substring(0, eq);
            String value = setting.substring(eq + 1);
            int n = compartmentIndex(key);
            switch (caseOf(key, n)) {
                case "compartments": mCompartments = range(key, Integer.parseInt(value), 1, 2); break;
                case "on": mOn = flag(key, value); break;
                case "on#": mCompartmentOn[n] = flag(key, value); break;
                case "ac": mAc = flag(key, value); break;
                case "voltage": mVoltageTenths = range(key, Math.round(Float.parseFloat(value) * 10), 0, 0xFFFF); break;
                case "abs": mAbs = range(key, Integer.parseInt(value), 0, 2); break;
                case "unit": mUnit = unitOf(value); break;
                case "actual#": mActual[n] = range(key, Integer.parseInt(value), Byte.MIN_VALUE, Byte.MAX_VALUE); break;
                case "target#": mTarget[n] = range(key, Integer.parseInt(value), Byte.MIN_VALUE, Byte.MAX_VALUE); break;
                case "door#": mDoor[n] = flag(key, value); break;
                case "alarm#": mAlarm[n] = flag(key, value); break;
                case "errors":
                    mErrors.clear();
                    for (String name : value.split(",")) {
                        if (!name.trim().isEmpty()) mErrors.add(CFXError.valueOf(name.trim()));
                    }
                    break;
                case "wifi": mWifi = value; break;
                case "password": mPassword = value; break;
                case "answer":
                    mAnswer = flag(key, value);
                    if (!mAnswer) closeClients();
                    break;
                default: throw new IllegalArgumentException("Unknown setting: " + key);
            }
        }
    }

    public synchronized String get(String key) {
        int n = compartmentIndex(key);
        switch (caseOf(key, n)) {
            case "compartments": return String.valueOf(mCompartments);
            case "on": return bit(mOn);
            case "on#": return bit(mCompartmentOn[n]);
            case "ac": return bit(mAc);
            case "voltage": return String.valueOf(mVoltageTenths / 10f);
            case "abs": return String.valueOf(mAbs);
            case "unit": return mUnit == CELSIUS ? "C" : "F";
            case "actual#": return String.valueOf(mActual[n]);
            case "target#": return String.valueOf(mTarget[n]);
            case "door#": return bit(mDoor[n]);
            case "alarm#": return bit(mAlarm[n]);
            case "errors":
                List<String> names = new ArrayList<>();
                for (CFXError error : mErrors) names.add(error.name());
                return String.join(",", names);
            case "wifi": return mWifi;
            case "password": return mPassword;
            case "answer": return bit(mAnswer);
            default: throw new IllegalArgumentException("Unknown setting: " + key);
        }
    }

    public static void main(String[] args) throws Exception {
        String[] settings = new String[Math.max(0, args.length - 1)];
        System.arraycopy(args, Math.min(1, args.length), settings, 0, settings.length);
        CfxBoxStandIn box = new CfxBoxStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 6378, settings);
        System.out.println("box stand-in listening on 127.0.0.1:" + box.getPort());
        Thread.currentThread().join();
    }

    /** 0 or 1 for keys ending in 1 or 2 that name a per-compartment value, else -1. */
    private static int compartmentIndex(String key) {
        return key.matches("(actual|target|on|door|alarm)[12]") ? key.charAt(key.length() - 1) - '1' : -1;
    }

    /** The key itself, or for a per-compartment key its name with '#' for the number. */
    private static String caseOf(String key, int n) {
        return n < 0 ? key : key.substring(0, key.length() - 1) + "#";
    }

    private static int range(String key, int value, int min, int max) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " must be within " + min + ".." + max);
        }
        return value;
    }

    private static boolean flag(String key, String value) {
        return range(key, Integer.parseInt(value), 0, 1) == 1;
    }

    private static int unitOf(String value) {
        if (value.equals("C")) return CELSIUS;
        if (value.equals("F")) return FARENHEIT;
        throw new IllegalArgumentException("unit must be C or F");
    }

    private static String bit(boolean value) {
        return value ? "1" : "0";
    }

    private void acceptLoop() {
        while (!mServer.isClosed()) {
            try {
                Socket client = mServer.accept();
                synchronized (this) {
                    if (!mAnswer) {
                        closeQuietly(client);
                        continue;
                    }
                    mClients.add(client);
                }
                Thread server = new Thread(() -> serve(client), "box stand-in client");
                server.setDaemon(true);
                server.start();
            } catch (IOException e) {
                // Server closed.
            }
        }
    }

    /** Many frames per connection, until the client closes it. */
    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (true) {
                byte[] start = new byte[3];
                in.readFully(start);
                byte[] frame = new byte[3 + (start[2] & 0xFF)];
                System.arraycopy(start, 0, frame, 0, 3);
                in.readFully(frame, 3, frame.length - 3);
                out.write(answer(frame));
                out.flush();
            }
        } catch (EOFException e) {
            // The client closed the connection.
        } catch (IOException e) {
            // Closed by close() or answer=0.
        } finally {
            mClients.remove(client);
            closeQuietly(client);
        }
    }

    private synchronized byte[] answer(byte[] frame) {
        byte command = frame[1];
        if (frame.length < 4 || !mFrames.verifyPayloadLength(frame)) {
            return nack(command, REASON_BAD_LENGTH);
        }
        if (!mFrames.verifyChecksum(frame) || frame[0] != REQUEST_HEADER) {
            return nack(command, REASON_BAD_CHECKSUM);
        }
        byte[] payload = new byte[frame.length - 4];
        System.arraycopy(frame, 3, payload, 0, payload.length);
        int size = expectedSize(command);
        if (size == -2) {
            return nack(command, REASON_UNKNOWN_COMMAND);
        }
        if (size >= 0 && payload.length != size) {
            return nack(command, REASON_BAD_LENGTH);
        }
        // Compartment and door numbers come first and start with 1.
        int compartment = payload.length > 0 ? (payload[0] & 0xFF) - 1 : 0;
        switch (command) {
            case CMD_GET_INFO: return reply(command, "CFX box stand-in, compartments=" + mCompartments);
            case CMD_GET_POWER: return reply(command, mOn ? 1 : 0);
            case CMD_SET_POWER:
                if (payload[0] != 0 && payload[0] != 1) return nack(command, REASON_BAD_VALUE);
                mOn = payload[0] == 1;
                return reply(command, mOn ? 1 : 0);
            case CMD_GET_AC: return reply(command, mAc ? 1 : 0);
            case CMD_GET_DC_VOLTAGE: return reply(command, mVoltageTenths >> 8, mVoltageTenths);
            case CMD_GET_UNIT: return reply(command, mUnit);
            case CMD_SET_UNIT:
                if (payload[0] != CELSIUS && payload[0] != FARENHEIT) return nack(command, REASON_BAD_VALUE);
                if (payload[0] != mUnit) convertTemperatures(payload[0] == FARENHEIT);
                mUnit = payload[0];
                return reply(command);
            case CMD_GET_COMPARTMENT_COUNT: return reply(command, mCompartments);
            case CMD_GET_ABS: return reply(command, mAbs);
            case CMD_SET_ABS:
                if (payload[0] < 0 || payload[0] > 2) return nack(command, REASON_BAD_VALUE);
                mAbs = payload[0];
                return reply(command);
            case CMD_GET_ERRORS:
                int mask = 0;
                for (CFXError error : mErrors) mask |= 1 << error.ordinal();
                return reply(command, mask >> 8, mask);
            case CMD_SET_WIFI: return setWifi(payload);
            default: break;
        }
        // The rest address a compartment or door.
        if (compartment < 0 || compartment >= mCompartments) {
            return nack(command, REASON_BAD_VALUE);
        }
        switch (command) {
            case CMD_GET_COMPARTMENT_ON: return reply(command, mCompartmentOn[compartment] ? 1 : 0);
            case CMD_SET_COMPARTMENT_ON:
                if (payload[1] != 0 && payload[1] != 1) return nack(command, REASON_BAD_VALUE);
                mCompartmentOn[compartment] = payload[1] == 1;
                return reply(command);
            case CMD_GET_ACTUAL_TEMP: return reply(command, mActual[compartment]);
            case CMD_GET_TARGET_TEMP: return reply(command, mTarget[compartment]);
            case CMD_SET_TARGET_TEMP:
                if (payload[1] < -50 || payload[1] > 50) return nack(command, REASON_BAD_VALUE);
                mTarget[compartment] = payload[1];
                return reply(command);
            case CMD_GET_DOOR_OPEN: return reply(command, mDoor[compartment] ? 1 : 0);
            default: return reply(command, mAlarm[compartment] ? 1 : 0); // CMD_GET_DOOR_ALARM
        }
    }

    /** Request payload size per command; -1 for any, -2 for an unknown command. */
    private static int expectedSize(byte command) {
        switch (command) {
            case CMD_GET_INFO: case CMD_GET_POWER: case CMD_GET_AC: case CMD_GET_DC_VOLTAGE:
            case CMD_GET_UNIT: case CMD_GET_COMPARTMENT_COUNT: case CMD_GET_ERRORS: case CMD_GET_ABS:
                return 0;
            case CMD_SET_POWER: case CMD_SET_UNIT: case CMD_SET_ABS: case CMD_GET_COMPARTMENT_ON:
            case CMD_GET_ACTUAL_TEMP: case CMD_GET_TARGET_TEMP: case CMD_GET_DOOR_OPEN: case CMD_GET_DOOR_ALARM:
                return 1;
            case CMD_SET_COMPARTMENT_ON: case CMD_SET_TARGET_TEMP:
                return 2;
            case CMD_SET_WIFI:
                return -1;
            default:
                return -2;
        }
    }

    private byte[] setWifi(byte[] payload) {
        int nameLength = payload.length > 0 ? payload[0] & 0xFF : -1;
        int passwordAt = 1 + nameLength;
        if (nameLength < 0 || passwordAt >= payload.length || passwordAt + 1 + (payload[passwordAt] & 0xFF) != payload.length) {
            return nack(CMD_SET_WIFI, REASON_BAD_LENGTH);
        }
        int passwordLength = payload[passwordAt] & 0xFF;
        if (nameLength == 0 || nameLength > 32 || passwordLength > 63) {
            return reply(CMD_SET_WIFI, "Failure in Updating Wifi");
        }
        mWifi = new String(payload, 1, nameLength, StandardCharsets.UTF_8);
        mPassword = new String(payload, passwordAt + 1, passwordLength, StandardCharsets.UTF_8);
        return reply(CMD_SET_WIFI, "Success in Updating Wifi");
    }

    private void convertTemperatures(boolean toFahrenheit) {
        for (int i = 0; i < 2; i++) {
            mActual[i] = convert(mActual[i], toFahrenheit, Byte.MIN_VALUE, Byte.MAX_VALUE);
            mTarget[i] = convert(mTarget[i], toFahrenheit, -50, 50);
        }
    }

    private static int convert(int value, boolean toFahrenheit, int min, int max) {
        int converted = toFahrenheit ? Temperature.convertCelsiusToFahrenheit(value)
                : Temperature.convertFahrenheitToCelsius(value);
        return Math.max(min, Math.min(max, converted));
    }

    private byte[] nack(byte command, byte reason) {
        return frame(NACK, new byte[] {command, reason});
    }

    private byte[] reply(byte command, String text) {
        return frame(command, text.getBytes(StandardCharsets.US_ASCII));
    }

    private byte[] reply(byte command, int... values) {
        byte[] payload = new byte[values.length];
        for (int i = 0; i < values.length; i++) payload[i] = (byte) values[i];
        return frame(command, payload);
    }

    private byte[] frame(byte command, byte[] payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = REPLY_HEADER;
        frame[1] = command;
        frame[2] = (byte) (payload.length + 1);
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[frame.length - 1] = mFrames.calculateChecksum(frame);
        return frame;
    }

    private void closeClients() {
        for (Socket client : mClients) closeQuietly(client);
        mClients.clear();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // Closing anyway.
        }
    }
}

package com.valvifen.alberio.cfx.tcp;

public class CfxTcpBase {

    // Sums all bytes except the last one, which holds the checksum
    public byte calculateChecksum(byte[] data) {
        // Addition wraps within a byte, giving the sum mod 256; for example, 0xF0 + 0x20 yields
        // 0x10. An empty array yields 0.
        byte sum = 0x00;

        for (int i = 0; i < data.length - 1; i++)
            sum += data[i];

        return sum;
    }

    /**
     * Verifies the checksum of a data packet.
     *
     * @param data that is to be checked.
     * @return true if the checksum matches, else false.
     */
    public boolean verifyChecksum(byte[] data) {
        // An empty array throws ArrayIndexOutOfBoundsException here.
        if (data[data.length - 1] == calculateChecksum(data)) {
            return true;
        }

        return false;
    }

    /**
     * Verifies the data length field of a data packet.
     *
     * @param data that is to be checked.
     * @return true if the length matches, else false.
     */
    public boolean verifyPayloadLength(byte[] data) {
        // Byte 2 must equal the count of bytes after the first three; for example, an 8-byte
        // packet needs data[2] == 5. Packets longer than 130 bytes can never match, because a byte
        // tops out at 127.
        if (data[2] == data.length - 3)
            return true;

        return false;
    }

    public boolean verifyCommand(byte[] data) {
        if (data.length > 1
                && data[1] != (byte) 0x00
                && data[1] != (byte) 0xEE)
            return true;

        return false;
    }
}

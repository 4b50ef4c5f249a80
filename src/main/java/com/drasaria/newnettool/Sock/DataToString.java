package com.drasaria.newnettool.Sock;

public class DataToString {

    /** The low byte of the sum of bytes 2 to len-1 (after the two 0xFF), sign-extended. */
    public int checksum(byte[] buff, int len) {
        byte nsum = 0;
        for (int i = 2; i < len; i++) {
            nsum += buff[i] & 0xFF;
        }
        return nsum;
    }
}

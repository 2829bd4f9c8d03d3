package net.dralevo.aioha.aiohome;

import android.content.Context;

import java.net.Socket;

/**
 * The controller's commands, each sent as one packet through AIOHA_API.
 */
public class AIOHA_Controller {

    private AIOHA_API api;

    public AIOHA_Controller(Context context) {
        api = new AIOHA_API(context);
    }

    /**
     * Returns 0 with the 64 status bytes in status, or -1.
     */
    public int readIOStatus(Socket socket, char cmd, byte[] status) {
        return api.AIOHA_ReadData(socket, cmd, status);
    }

    public int doAllIOAction(Socket socket, char cmd, byte[] data) {
        return api.AIOHA_WriteData(socket, cmd, data);
    }

    public int setNightMode(Socket socket, char cmd, byte[] data) {
        return api.AIOHA_WriteData(socket, cmd, data);
    }

    public int setTemperatureAndFanSpeed(Socket socket, char cmd, byte[] data) {
        return api.AIOHA_WriteData(socket, cmd, data);
    }

    /**
     * Returns the controller's reply bytes, or null.
     */
    public byte[] doSingleIOActionAndReadStatus(Socket socket, char cmd, byte[] data) {
        return api.AIOHA_IOWriteData(socket, cmd, data);
    }

    /**
     * The bytes a keypad (type 1 optional, type 2 regular) or thermostat (type 4) command
     * carries: the type, then id as four little-endian bytes, then data.
     */
    public byte[] Get_Action_Buffer(int type, byte[] data, int id) {
        byte[] buffer = new byte[5 + data.length];
        buffer[0] = (byte) type;
        for (int i = 0; i < 4; i++) {
            buffer[1 + i] = (byte) (id >> (8 * i));
        }
        System.arraycopy(data, 0, buffer, 5, data.length);
        return buffer;
    }
}

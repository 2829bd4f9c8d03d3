/*
 * Talks to a device over a TCP socket in 65-byte packets: one header byte (a command or chip code)
 * followed by 64 data bytes. AIOHA_Open connects with retries. The read and write methods each
 * send one packet, and where a reply is expected they take a single read of up to one packet.
 * closeSocket sends a reset packet, waits a second and closes. The caller holds the socket and
 * passes it into every call; errors come back as -1 or null, often with a toast.
 */
package net.dralevo.aioha.aiohome;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AIOHA_API {

    /**
     * Payload size; every packet adds one header byte, so 65 bytes go on the wire.
     */
    private int NO_OF_DATA_BYTES = 64;
    private int PACKET_LEN = NO_OF_DATA_BYTES + 1;
    /**
     * Header of the packet sent before closing; the cast to byte keeps only its low 8 bits.
     */
    char CMD_RESET_SOCKET = '\u00f8';
    private int NO_OF_RETRY = 10;
    Context context = null;

    AIOHA_API (Context context) {
        this.context = context;
    }

    /**
     * Posting to the main looper lets worker threads call this, since a Toast must be shown from a
     * looper thread.
     */
    public void toast(final Context context, final String txt) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { Toast.makeText(context, txt, Toast.LENGTH_SHORT).show(); }
        });
    }

    /**
     * Makes up to 10 connection attempts with no pause between them and returns the first socket
     * that connects, or null if every attempt throws. A timeout of 0 makes later reads block until
     * data arrives.
     */
    public Socket AIOHA_Open(String ip, int port) {
        Socket    socket = null;
        int         i = 0;

        while (i < NO_OF_RETRY) {
            i += 1;
            try {
                socket = new Socket (ip, port);
                socket.setKeepAlive(true);
                socket.setOOBInline(true);
                socket.setSoTimeout(0);
                socket.setReuseAddress(true);
                break;
            } catch (Exception e) {
                // a failed attempt never yields a socket
                socket = null;
            }
        }

        return socket;
    }

    /**
     * Returns 0 once the socket is closed, also when the reset exchange before it fails; -1 for a
     * null or unconnected socket, or when the close fails.
     */
    public int closeSocket(Socket socket) {
        int 	Ret = -1;

        if (socket != null) {
            try {
                // Only a connected socket gets the reset exchange and the one-second pause before
                // it is closed.
                if (socket.isConnected()) {
                    AIO400_Resetsocket(socket);
                    Thread.sleep(1000);
                    Ret = AIOHA_Stop(socket);
                }
            } catch (Exception e) {
                Ret = AIOHA_Stop(socket);
            }
        }
        return Ret;
    }

    /**
     * Sends a packet whose header is CMD_RESET_SOCKET and whose payload is all zeros, then does
     * one read after 10 ms. It returns 65 for a full reply, 0 for a short read or end of stream
     * (-1 falls through to the second test), and -1 on an exception.
     */
    private int AIO400_Resetsocket(Socket socket) {
        OutputStream 				out = null;
        FilterInputStream 			in = null;
        byte[] 						buffer;
        int 						read;

        read = -1;
        try {
            out = socket.getOutputStream(); in = new BufferedInputStream(socket.getInputStream());
            buffer = new byte[PACKET_LEN];
            buffer[0] = (byte) CMD_RESET_SOCKET;
            out.write(buffer, 0, PACKET_LEN);
            Thread.sleep(10);
            read = in.read(buffer, 0, PACKET_LEN);

            if (read < 0)					read = -1;
            if (read < PACKET_LEN) 		read = 0;
        } catch (Exception e) {
            read = -1;
        } finally {
            try {
                out.flush(); 					in.reset();
            } catch (Exception e) {}
        }
        return read;
    }

    /**
     * If either socket option throws, close is skipped and -1 is returned.
     */
    private int AIOHA_Stop(Socket socket) {
        int 	Ret = -1;
        try {
            socket.setReuseAddress(true);
            socket.setTcpNoDelay(true);
            socket.close();
            Ret = 0;
        } catch (Exception e) {}
        return Ret;
    }


    /**
     * h must hold at least 64 bytes. Returns 0 when a whole reply packet arrives, and -1 on end of
     * stream, a shorter read or an exception.
     */
    public int AIOHA_ReadData(Socket socket, char cmd, byte[] h) {
        int			Ret;
        int			l, i;
        byte[]		buff;
        FilterInputStream	 in = null;
        OutputStream		 out = null;

        Ret = -1;
        try {
            buff = new byte[PACKET_LEN];
            // The request carries only the command byte, and its 64 payload bytes stay zero.
            buff[0] = (byte) cmd;
            for (i = 1; i < PACKET_LEN; i += 1) {
                buff[i] = 0;
            }

            out = socket.getOutputStream();
            out.write(buff, 0, PACKET_LEN);
            Thread.sleep(10);

            in = new BufferedInputStream(socket.getInputStream());
            // One read may return fewer bytes than asked for, and any partial reply counts as a
            // failure.
            l = in.read(buff, 0, PACKET_LEN);
            if (l < 0)						l = -1;
            if (l >= PACKET_LEN) {
                // The header byte is dropped, so reply bytes 1..64 land in h[0..63].
                System.arraycopy(buff, 1, h, 0, PACKET_LEN-1);
                Ret = 0;
            }
        } catch (Exception e) {
            toast(context, "Error 1 : " + e.getLocalizedMessage());
        } finally {
            try {out.flush(); in.reset();} catch (Exception e) {}
        }
        return Ret;
    }

    /**
     * Sends Chip followed by the first 64 bytes of Data and reads no reply. If Data is shorter
     * than 64 bytes, arraycopy throws, which is reported as a toast and -1.
     */
    public int AIOHA_WriteData(Socket socket, char Chip, byte[] Data) {
        int			Ret = -1;
        byte[] 		buff;
        OutputStream out = null;

        try {
            out = socket.getOutputStream();
            buff = new byte[PACKET_LEN];
            buff[0] = (byte) Chip;
            System.arraycopy(Data, 0, buff, 1, PACKET_LEN-1);
            out.write(buff, 0, PACKET_LEN);
            Thread.sleep (10);

            Ret = 0;
        } catch (Exception e) {
            toast(context, "Error : " + e.getLocalizedMessage());
            Ret = -1;
        } finally {
            try {
                out.flush();
            } catch (Exception e) {}
        }

        return Ret;
    }

    /**
     * Same send as AIOHA_WriteData, but it waits 200 ms and returns the reply's 64 payload bytes
     * in a new array. It returns null on end of stream, a short read or an exception.
     */
    byte[] AIOHA_IOWriteData(Socket socket, char Chip, byte[] Data) {
        OutputStream		out = null;
        FilterInputStream	in = null;
        byte[] 				buff;
        byte[] 				rec;
        byte[] 				Ret = null;
        int 				l, i;

        try {
            out = socket.getOutputStream();
            in = new BufferedInputStream(socket.getInputStream());

            buff = new byte[PACKET_LEN];
            rec = new byte[PACKET_LEN];
            Ret = new byte[NO_OF_DATA_BYTES];

            buff[0] = (byte) Chip;
            for (i = 1; i < PACKET_LEN; i += 1) {
                buff[i] = Data[i-1];
            }

            out.write(buff, 0, PACKET_LEN);
            Thread.sleep (200);
            l = in.read(rec, 0, PACKET_LEN);
            if (l < 0)						return null;
            if (l >= PACKET_LEN) {
                for (i = 1; i < PACKET_LEN; i += 1) {
                    Ret[i-1] = rec[i];
                }
            } else {
                Ret = null;
            }
        } catch (Exception e) {
            toast(context, "Error : " + e.getLocalizedMessage());
            Ret = null;
        }
        return Ret;
    }
}

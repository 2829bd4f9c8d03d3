/*
 * Checks the bytes Get_Action_Buffer builds, and that each socket command reports failure on a
 * dead connection: -1 for reads and writes, null for the write that reads a reply.
 */
package net.dralevo.aioha.aiohome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The packets AIOHA_Controller builds, and its commands on a dead connection. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    private final AIOHA_Controller controller = new AIOHA_Controller(AppHost.app());

    @Test
    public void actionBufferIsTypeThenLittleEndianIdThenData() {
        // Id 0x01020304 is written low byte first: 04 03 02 01, then the data byte.
        assertArrayEquals(new byte[] {1, 0x04, 0x03, 0x02, 0x01, 0x31},
                controller.Get_Action_Buffer(1, new byte[] {0x31}, 0x01020304));
        // Id 513 is 0x0201, so the id bytes are 01 02 00 00, then the data bytes 2 and 24.
        assertArrayEquals(new byte[] {4, 0x01, 0x02, 0, 0, 2, 24},
                controller.Get_Action_Buffer(4, new byte[] {2, 24}, 513));
    }

    @Test
    public void commandsOnAClosedSocketFail() throws IOException {
        // The socket connects to HomeStandIn's controller port and is closed before any command.
        Socket socket = new Socket(home.HomeStandIn.LOOPBACK, AppHost.home().controllerPort());
        socket.close();
        assertEquals(-1, controller.readIOStatus(socket, (char) 0x02, new byte[64]));
        assertEquals(-1, controller.doAllIOAction(socket, (char) 0x03, new byte[64]));
        assertNull(controller.doSingleIOActionAndReadStatus(socket, (char) 0x0A, new byte[65]));
    }

    @Test
    public void aReadTheConnectionEndsBeforeTheReplyFails() throws IOException {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName(home.HomeStandIn.LOOPBACK));
                Socket socket = new Socket(home.HomeStandIn.LOOPBACK, listener.getLocalPort());
                Socket peer = listener.accept()) {
            // shutdownOutput sends end-of-stream, so the read hits the end before any of the 64
            // status bytes arrive.
            peer.shutdownOutput(); // a controller that ends its side with no reply
            assertEquals(-1, controller.readIOStatus(socket, (char) 0x02, new byte[64]));
        }
    }
}

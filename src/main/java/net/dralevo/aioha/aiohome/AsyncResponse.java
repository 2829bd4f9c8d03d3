/*
 * Callback with two hooks: one takes a socket, one an int.
 */
package net.dralevo.aioha.aiohome;

import java.net.Socket;

public interface AsyncResponse {
    void processFinish(Socket socket);
    void processFinish1(int res);
}

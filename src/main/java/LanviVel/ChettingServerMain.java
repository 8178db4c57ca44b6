/*
 * Binds the server socket, then starts the accept loop; if binding fails, the loop ends at once.
 */
package LanviVel;

import Process.Communication;

public class ChettingServerMain {

    public ChettingServerMain() {
        Communication.ready();
        Communication.startThread();
    }

}

/*
 * Entry point: constructing ChettingServerMain binds the port and starts accepting clients.
 */
package alvavan;

import LanviVel.ChettingServerMain;

public class AlvaVan {

    public static void main(String[] args) {
        new ChettingServerMain();
    }
    
}

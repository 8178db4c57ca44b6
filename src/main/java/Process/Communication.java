/*
 * Owns the listening socket on port 9999 and the shared list of client connections. ready must
 * succeed first; otherwise ssc stays null and startThread's loop exits immediately. Each accepted
 * socket gets object streams, a deserialization filter and a CommThread that is added to the list.
 */
package Process;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class Communication {
    static int port=9999;
    static ServerSocket ssc;
    static String ip;
    static ArrayList<CommThread> commThreadArr= new ArrayList<>();
    /**
     * Allows only the message class and String; the trailing !* rejects every other class during
     * readObject.
     */
    static final ObjectInputFilter dataSetFilter =
            ObjectInputFilter.Config.createFilter("DataSet.DataSet_2;java.lang.String;!*");
    
    public static boolean ready(){
        try {
            ssc = new ServerSocket(port);
            return true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }
    }
    
    public static void startThread(){
        new Thread(){
            @Override
            public void run(){
                while(ssc!=null && !ssc.isClosed()){
                    Socket sc = null;
                    try{
                        sc =ssc.accept();
                        // The output stream comes first because the ObjectInputStream constructor
                        // blocks until it reads the peer's stream header, so building the inputs
                        // first on both ends would deadlock.
                        ObjectOutputStream oos = new ObjectOutputStream(sc.getOutputStream());
                        ObjectInputStream ois = new ObjectInputStream(sc.getInputStream());
                        ois.setObjectInputFilter(dataSetFilter);
                        CommThread ct = new CommThread(oos, ois);
                        // Locks the same monitor that Process_2.process holds while it iterates
                        // over this list or removes from it.
                        synchronized(Process_2.usersByRoom){ commThreadArr.add(ct); }

                        Thread.sleep(100);
                    }catch(Exception e){
                        // A failed handshake closes only that socket, and the loop keeps
                        // accepting.
                        try{ if(sc!=null) sc.close(); }catch(IOException e2){}
                    }
                }
            }
        }.start();
    }
    
    public static boolean close(){
        try{
            if(ssc!=null)
                ssc.close();
            return true;
        }catch(IOException e){return false;}
    }

   
    
}

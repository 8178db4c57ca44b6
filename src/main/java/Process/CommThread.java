/*
 * Holds one client's object streams and runs a reader thread that passes each received message,
 * with this connection, to Process_2.process. The id field stays null until a login succeeds, and
 * Process_2 sends broadcasts only to connections whose id is set. end stops the loop and closes
 * both streams.
 */
package Process;

import DataSet.DataSet_2;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CommThread {
    public ObjectOutputStream oos;
    public ObjectInputStream ois;
    public String id;
    public boolean end;
    
    public CommThread(ObjectOutputStream oos, ObjectInputStream ois) {
        this.oos = oos;
        this.ois = ois;
        
        // The reader starts inside the constructor, before Communication has added this object to
        // commThreadArr.
        startThread();
    }
    
    public void end(){
        end=true;
        try{
            oos.close();
            ois.close();
        }catch(Exception e){}
    }
    
    public void send(DataSet_2 ds){
        try{
            oos.writeObject(ds);
            oos.flush();
        }catch(Exception e){
            end();
        }
    }
    
    /**
     * A failed read or cast returns null; process then throws on ds.command, and the loop treats
     * that as a disconnect.
     */
    public DataSet_2 accept(){
        try{
            return (DataSet_2)ois.readObject();
        }catch(Exception e){return null;}
    }
    
    public void startThread(){
        new Thread(){
            @Override
            public void run(){
                while(end==false){
                    try{
                        DataSet_2 ds = accept();
                        Process_2.process(ds,CommThread.this);
                        Thread.sleep(100);
                    }catch(Exception e){
                        end();
                        DataSet_2 bye = new DataSet_2();//연결이 끊기면 로그아웃 처리
                        bye.command = DataSet_2.logout;
                        bye.id = id;
                        // Runs the logout case so the id leaves totalUsers and every room, and
                        // this connection leaves commThreadArr.
                        try{ Process_2.process(bye,CommThread.this); }catch(Exception e2){}
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}

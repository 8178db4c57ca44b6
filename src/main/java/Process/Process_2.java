/*
 * Applies one client message to shared state: the set of logged-in ids and a map from room name to
 * the ids in that room. Replies and broadcasts go through Communication's connection list. Each
 * call holds the usersByRoom monitor and then totalUsers, so messages from different reader
 * threads are handled one at a time, and new connections cannot be added meanwhile. A client logs
 * in and receives the existing room names, then creates, enters, answers in and exits rooms;
 * logout or a dropped connection removes its id everywhere.
 */
package Process;

import DataSet.DataSet_2;

import java.util.ArrayList;
import java.util.HashMap;

public class Process_2 {
    /**
     * A room is created by makeRoom or enter and is removed once its last member exits.
     */
    public static final HashMap<String, ArrayList<String>> usersByRoom = new HashMap<>();
    public static final ArrayList<String> totalUsers = new ArrayList<>();
               
    public static void process(DataSet_2 ds, CommThread ct) throws Exception{
        synchronized(usersByRoom) { synchronized(totalUsers) {
            switch(ds.command){
                case DataSet_2.makeRoom:
                    // Duplicate names get reject. On success the creator becomes the first member
                    // and gets roomAllow, and every logged-in connection, including the creator's,
                    // receives the original makeRoom message.
                    if(usersByRoom.get(ds.room) == null){
                        usersByRoom.put(ds.room, new ArrayList<>());
                        usersByRoom.get(ds.room).add(ds.id);
                        
                        DataSet_2 ds2 = new DataSet_2();
                        ds2.command = DataSet_2.roomAllow;
                        ct.send(ds2);
                        
                        for(int i=0; i<Communication.commThreadArr.size(); ++i){
                            CommThread thread = Communication.commThreadArr.get(i);
                            if(thread.id!=null)
                                thread.send(ds);
                        }
                    }else{
                        DataSet_2 ds2 = new DataSet_2();
                        ds2.command = DataSet_2.reject;
                        
                        ct.send(ds2);
                    }
                    break;
                case DataSet_2.registry:
                    break;
                case DataSet_2.login:
                    // Ids must be unique among logged-in users; setting ct.id makes this
                    // connection eligible for broadcasts.
                    if(!totalUsers.contains(ds.id)){
                        
                        totalUsers.add(ds.id);
                        ct.id=ds.id;
                        
                        DataSet_2 ds_2= new DataSet_2();//로그인 허가 메세지 전송
                        ds_2.command = DataSet_2.loginAllow;
                        ct.send(ds_2);
                        // After loginAllow, each existing room is replayed as a makeRoom message
                        // so a late client sees the same list.
                        String[] rooms = usersByRoom.keySet().toArray(new String[0]);
                        
                        for(String room : rooms){
                            ds_2 = new DataSet_2();
                            ds_2.command = DataSet_2.makeRoom;
                            ds_2.room = room;
                            ct.send(ds_2);
                        }
                    } else {
                        DataSet_2 ds_2 = new DataSet_2();
                        ds_2.command = DataSet_2.reject;
                        
                        ct.send(ds_2);
                    }
                    break;
                case DataSet_2.logout:
                    // The id is removed from every room, but rooms left empty stay in the map;
                    // after ct.end the reader loop stops.
                    totalUsers.remove(ds.id);
                    
                    for(ArrayList<String> users : usersByRoom.values()){
                        users.remove(ds.id);
                    }
                    
                    ct.end();
                    Communication.commThreadArr.remove(ct);
                    
                    break;
                case DataSet_2.enter:
                    ArrayList<String> users = usersByRoom.get(ds.room);
                    
                    // Entering an unknown room creates it silently, with no makeRoom broadcast.
                    if(users == null) usersByRoom.put(ds.room, users = new ArrayList<>());
                    
                    if(!users.contains(ds.id))
                        users.add(ds.id);
                    
               
                    String room = ds.room;
                    
                    // Each logged-in member connection receives one enter message per room member,
                    // so every member rebuilds the full roster; for example, members a and b mean
                    // two messages to a and two to b.
                    for (int i = 0; i < Communication.commThreadArr.size(); i++) {
                        CommThread thread = Communication.commThreadArr.get(i);
                        
                        for (int j = 0; j < users.size(); j++) {
                            if (thread.id != null && users.contains(thread.id)) {
                                ds = new DataSet_2();
                                ds.id=users.get(j);
                                ds.command = DataSet_2.enter;
                                ds.room = room;

                                thread.send(ds);   
                            }

                        }
                    }
                    break;
                case DataSet_2.answerNum:
                    users = usersByRoom.get(ds.room);
                    
                    // Unknown room: nothing is sent back.
                    if(users==null) return;
                    
                    for(int i=0; i<Communication.commThreadArr.size(); ++i){
                        CommThread thread = Communication.commThreadArr.get(i);
                        if( thread.id!=null ){
                            if(users.contains(thread.id)){
                                // The original message goes to the other members only, never back
                                // to the sender.
                                if(!ds.id.equals(thread.id))
                                    thread.send(ds);
                            }
                        }
                    }
                    
                    break;
                case DataSet_2.loginAllow:

                    break;
                case DataSet_2.reject:
                    break;
                    
                case DataSet_2.exit:
                    users=usersByRoom.get(ds.room);
                    if(users==null) return;
                    
                    // Members are notified before the sender is removed, so the leaving client
                    // also receives its own exit message.
                    for(int i=0; i<Communication.commThreadArr.size(); ++i){
                        CommThread thread = Communication.commThreadArr.get(i);
                        if(thread.id !=null){
                            if(users.contains(thread.id)){
                                thread.send(ds);
                            }
                        }
                    }
                    
                    users.remove(ds.id);
                    
                    // When the last member leaves, the room is dropped and every connection,
                    // logged in or not, receives delRoom.
                    if( users.isEmpty() ){
                            for(int i=0; i<Communication.commThreadArr.size(); ++i){
                                CommThread thread=Communication.commThreadArr.get(i);
                                usersByRoom.remove(ds.room);
                                
                                DataSet_2 ds2 = new DataSet_2();
                                ds2.room=ds.room;
                                ds2.command = DataSet_2.delRoom;
                                
                                thread.send(ds2);
                                
                            }
                        }
                    break;
            }
        }}
    }
}

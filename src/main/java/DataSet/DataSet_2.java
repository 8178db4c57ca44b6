/*
 * Serializable message exchanged between server and clients: command picks an action from the
 * constants below, and room, answer and id carry its arguments, leaving unused ones null.
 */
package DataSet;

import java.io.Serializable;

public class DataSet_2 implements Serializable {
  
    public int command;
    
    public static final int registry=0;//회원가입
    public static final int login=1;//로그인
    public static final int logout=2;
    public static final int enter=3;//방눌렀을때
    public static final int loginAllow=4;//로그인승인
    public static final int reject=5;//거절
    public static final int makeRoom=6;//방만들기
    /**
     * Relayed by the server to the room's other members.
     */
    public static final int answerNum=7;
    public static final int exit=8;//방나가기
    public static final int delRoom=9;//방삭제
    public static final int roomAllow=10;//방생성승인
    
    
    public String room;
    public String answer;
    public String id;
    
 
  
}

/*
 * End-to-end tests for the chat server: one server started in this JVM is driven over localhost
 * port 9999 by Client connections that exchange serialized DataSet_2 objects. Each test logs in
 * fresh ids, sends commands and compares the exact messages every client got as "command id room
 * answer" strings. A client's inbox is read by sending a duplicate login and reading up to the
 * reject that comes back. The server test that closes the port is ordered last.
 */
package LanviVel;

import DataSet.DataSet_2;
import Process.Communication;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

// 서버는 한 번만 띄우고 상태(static)가 테스트 내내 남으므로 테스트마다 다른 id와 방 이름을 쓴다
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ChettingServerMainTest {

    @BeforeAll
    static void startServer() {
        // The constructor starts the server; connections opened right after it succeed, so it is
        // already accepting by then.
        new ChettingServerMain();
    }

    /**
     * One connection per instance, holding the id that send stamps on every message.
     */
    static class Client {
        final ObjectOutputStream oos;
        final ObjectInputStream ois;
        final String id;
        /**
         * Messages that arrived right after loginAllow, such as the rooms that already exist.
         */
        List<String> atLogin;

        Client(String id) throws IOException {
            Socket sc = new Socket("localhost", 9999);
            // A missing reply fails the read after five seconds instead of hanging the test.
            sc.setSoTimeout(5000);
            oos = new ObjectOutputStream(sc.getOutputStream());
            // The output header is flushed before the input stream is built, because that
            // constructor blocks until it reads the header from the server.
            oos.flush();
            ois = new ObjectInputStream(sc.getInputStream());
            this.id = id;
        }

        void send(int command, String room, String answer) throws IOException {
            DataSet_2 ds = new DataSet_2();
            ds.command = command;
            ds.id = id;
            ds.room = room;
            ds.answer = answer;
            oos.writeObject(ds);
            oos.flush();
        }

        DataSet_2 read() throws Exception {
            return (DataSet_2) ois.readObject();
        }

        // 지금까지 받은 메세지: 같은 id로 다시 로그인해서 돌아오는 거절 앞까지 읽는다
        List<String> received() throws Exception {
            // Only works after this id is logged in; the taken id makes the server send reject,
            // which marks the end of everything queued before it.
            send(DataSet_2.login, null, null);
            List<String> list = new ArrayList<>();
            for (DataSet_2 ds = read(); ds.command != DataSet_2.reject; ds = read()) {
                list.add(msg(ds.command, ds.id, ds.room, ds.answer));
            }
            return list;
        }
    }

    /**
     * Null fields print as "null", so msg(makeRoom, null, "r", null) gives the command number
     * followed by "null r null".
     */
    static String msg(int command, String id, String room, String answer) {
        return command + " " + id + " " + room + " " + answer;
    }

    static Client login(String id) throws Exception {
        Client c = new Client(id);
        c.send(DataSet_2.login, null, null);
        assertEquals(DataSet_2.loginAllow, c.read().command);
        c.atLogin = c.received();
        return c;
    }

    static Client makeRoom(String id, String room) throws Exception {
        Client c = login(id);
        c.send(DataSet_2.makeRoom, room, null);
        c.received();
        return c;
    }

    static Client enter(String id, String room) throws Exception {
        Client c = login(id);
        c.send(DataSet_2.enter, room, null);
        c.received();
        return c;
    }

    // 필터가 막지 않으면 서버에서 readObject가 불린다
    static class Intruder implements Serializable {
        /**
         * Volatile because the server's thread sets it and the test thread reads it.
         */
        static volatile boolean read;

        private void readObject(ObjectInputStream in) {
            read = true;
        }
    }

    static void assertClosed(Client c) {
        // EOF or reset means the server closed the connection; a timeout would mean it merely
        // stayed silent.
        IOException e = assertThrows(IOException.class, c::read);
        assertFalse(e instanceof SocketTimeoutException);
    }

    @Test
    void loginListsRoomsAndRejectsTakenId() throws Exception {
        makeRoom("login-maker", "login-room");
        Client user = login("login-user");
        // Existing rooms are listed to a new login as makeRoom messages with no id.
        assertTrue(user.atLogin.contains(msg(DataSet_2.makeRoom, null, "login-room", null)));

        Client taken = new Client("login-user");
        taken.send(DataSet_2.login, null, null);
        assertEquals(DataSet_2.reject, taken.read().command);
    }

    @Test
    void makeRoomAllowsMakerTellsLoggedInAndRejectsTakenName() throws Exception {
        Client a = login("make-a");
        Client b = login("make-b");
        a.send(DataSet_2.makeRoom, "make-room", null);
        String made = msg(DataSet_2.makeRoom, "make-a", "make-room", null);
        // The maker gets roomAllow followed by the same broadcast that other logged-in users get.
        assertEquals(List.of(msg(DataSet_2.roomAllow, null, null, null), made), a.received());
        assertEquals(List.of(made), b.received());

        b.send(DataSet_2.makeRoom, "make-room", null);
        assertEquals(DataSet_2.reject, b.read().command);
    }

    @Test
    void enterTellsEachMemberOfEveryMember() throws Exception {
        Client a = makeRoom("enter-a", "enter-room");
        Client outside = login("enter-c");
        Client b = login("enter-b");
        b.send(DataSet_2.enter, "enter-room", null);
        // The list holds every member in join order, creator first, including the one who just
        // entered.
        List<String> members = List.of(msg(DataSet_2.enter, "enter-a", "enter-room", null),
                msg(DataSet_2.enter, "enter-b", "enter-room", null));
        assertEquals(members, b.received());
        assertEquals(members, a.received());
        assertEquals(List.of(), outside.received());
    }

    @Test
    void answerNumGoesToOtherMembersOnly() throws Exception {
        Client a = makeRoom("answer-a", "answer-room");
        Client b = enter("answer-b", "answer-room");
        // Drains the enter notices that reached a when b joined.
        a.received();
        Client outside = login("answer-c");
        a.send(DataSet_2.answerNum, "answer-room", "42");
        // The sender gets no echo of its own answer.
        assertEquals(List.of(), a.received());
        assertEquals(List.of(msg(DataSet_2.answerNum, "answer-a", "answer-room", "42")), b.received());
        assertEquals(List.of(), outside.received());
    }

    @Test
    void exitTellsMembersAndLastOneDeletesRoom() throws Exception {
        Client a = makeRoom("exit-a", "exit-room");
        Client b = enter("exit-b", "exit-room");
        a.received();
        b.send(DataSet_2.exit, "exit-room", null);
        String bLeft = msg(DataSet_2.exit, "exit-b", "exit-room", null);
        assertEquals(List.of(bLeft), b.received());
        assertEquals(List.of(bLeft), a.received());

        a.send(DataSet_2.exit, "exit-room", null);
        String deleted = msg(DataSet_2.delRoom, null, "exit-room", null);
        // When the last member leaves, exit is followed by delRoom, which also reaches b even
        // though b has left the room.
        assertEquals(List.of(msg(DataSet_2.exit, "exit-a", "exit-room", null), deleted), a.received());
        assertEquals(List.of(deleted), b.received());
        assertFalse(login("exit-c").atLogin.contains(msg(DataSet_2.makeRoom, null, "exit-room", null)));
    }

    @Test
    void logoutClosesConnectionAndFreesId() throws Exception {
        Client a = login("logout-a");
        a.send(DataSet_2.logout, null, null);
        assertClosed(a);
        login("logout-a");

        // 로그아웃 없이 연결을 끊어도 id가 풀린다
        login("logout-b").oos.close();
        // Gives the server time to notice the dropped socket and release the id.
        Thread.sleep(500);
        login("logout-b");
    }

    @Test
    void objectOfAnotherClassClosesConnection() throws Exception {
        // No login is sent, so the foreign object is the first thing the server reads.
        Client c = new Client(null);
        c.oos.writeObject(new Intruder());
        c.oos.flush();
        assertClosed(c);
        // Still false means the server refused the object without running its readObject.
        assertFalse(Intruder.read);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void closeStopsTheServer() throws Exception {
        // Runs last because Integer.MAX_VALUE sorts after the default order of the other tests.
        assertTrue(Communication.close());
        Thread.sleep(500);// accept에서 기다리던 스레드가 빠져나와야 포트가 닫힌다
        assertThrows(ConnectException.class, () -> new Socket("localhost", 9999));

        // 포트를 다른 프로그램이 쓰고 있을 때 시작해도 accept 루프가 헛돌지 않는다
        try (ServerSocket taken = new ServerSocket(9999)) {
            // Starts a second server while the port is held by another socket.
            new ChettingServerMain();
            Thread.sleep(500);
        }
        // No thread may still be running code of the anonymous class Communication$1.
        assertFalse(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(f -> f.getClassName().equals("Process.Communication$1")));
    }
}

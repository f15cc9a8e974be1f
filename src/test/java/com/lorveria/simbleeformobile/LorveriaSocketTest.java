/*
 * Tests the app's socket relay by connecting the device's sockets to a TCP server on 127.0.0.1.
 * Each test sends encoded operations through the fixture's send, then waits with
 * LorveriaStandInDevice.await until the expected events appear in the device's received log. The
 * server field is shared by server() and stopServer, so a test's listening socket is closed even
 * when an assertion fails. Sockets are named by a 2-bit index; ports are written as 16-bit words.
 */
package com.lorveria.simbleeformobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lorveria.simbleeformobile.LorveriaStandInDevice.Bits;
import com.lorveria.utils.LorveriaSocket;

import org.junit.After;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/** The device's sockets, relayed to a TCP server that the test runs on this machine. */
public class LorveriaSocketTest extends LorveriaScreenFixture {
    /** 127.0.0.1 as the device writes it, lowest octet first. */
    private static final long LOOPBACK = 0x0100007FL;

    /**
     * Set by server() and closed after each test; null when the test opened no server.
     */
    private ServerSocket server;

    /** Ports travel as signed words, so the server takes one below 32768. */
    private ServerSocket server() throws IOException {
        // Tries ports upward from 20000 and keeps the first that binds, so ports already in use
        // are skipped.
        for (int port = 20000; ; port++) {
            try {
                server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
                // Makes accept() throw after 5 seconds instead of hanging when the app never
                // connects.
                server.setSoTimeout(5000);
                return server;
            } catch (BindException e) {
                // taken: try the next one
            }
        }
    }

    @After
    public void stopServer() throws IOException {
        if (server != null) {
            server.close();
        }
    }

    /**
     * Connect operation for socket index `socket` (2 bits, so 0 to 3), with the host as a string
     * and the port as a 16-bit word.
     */
    private static Bits connectHost(int socket, int port) {
        return new Bits().op(OpCode.SOCKET_CONNECT_HOST).bits(socket, 2).string("127.0.0.1").bits(2, 2).word(port);
    }

    private static Bits receive(int socket, int available) {
        return new Bits().op(OpCode.SOCKET_RECEIVE).bits(socket, 2).bits(available, 8);
    }

    private List<byte[]> received(LorveriaMessage event) {
        return device.received(event);
    }

    /** How many bytes the device has been given through a socket. */
    private int bytesReceived(int socket) {
        // Each receive event holds a length byte, an event code and the socket index before its
        // data, so its data size is the length minus 3. For example, a 23-byte event for socket 0
        // adds 20.
        int total = 0;
        for (byte[] message : received(LorveriaMessage.SOCKET_RECEIVE_EVENT)) {
            total += message[2] == socket ? (message[0] & 0xFF) - 3 : 0;
        }
        return total;
    }

    /**
     * readFully blocks until exactly `count` bytes arrive, or throws if the peer closes first.
     */
    private static byte[] read(Socket socket, int count) throws IOException {
        byte[] bytes = new byte[count];
        new DataInputStream(socket.getInputStream()).readFully(bytes);
        return bytes;
    }

    @Test
    public void connectionsOpenByHostAndAddressOrFail() throws Exception {
        int port = server().getLocalPort();
        send(connectHost(0, port));
        Socket byHost = server.accept();
        send(new Bits().op(OpCode.SOCKET_CONNECT_IPV4).bits(1, 2).bits(LOOPBACK, 32).bits(2, 2).word(port));
        Socket byAddress = server.accept();
        LorveriaStandInDevice.await(() -> received(LorveriaMessage.SOCKET_CONNECTED_EVENT).size() == 2);
        List<byte[]> connected = received(LorveriaMessage.SOCKET_CONNECTED_EVENT);
        // Byte 2 of a connected event is the socket index; a sum of 0 + 1 checks that sockets 0
        // and 1 were both reported, in either order.
        assertEquals(1, connected.get(0)[2] + connected.get(1)[2]);

        // With the listener closed, the next connect to the same port fails, which gives an error
        // event for socket 2.
        server.close();
        send(connectHost(2, port));
        LorveriaStandInDevice.await(() -> !received(LorveriaMessage.SOCKET_ERROR_EVENT).isEmpty());
        assertArrayEquals(new byte[]{5, 7, 2, 58, 0}, received(LorveriaMessage.SOCKET_ERROR_EVENT).get(0));
        // The peers stay open until here: one that closes is told to the device too.
        byHost.close();
        byAddress.close();
    }

    @Test
    public void sentBytesReachTheServer() throws Exception {
        int port = server().getLocalPort();
        // The send is in the same message as the connect, so it is queued before the link exists.
        // The test expects "early" to arrive ahead of "late".
        send(connectHost(0, port).op(OpCode.SOCKET_SEND).bits(0, 2).bits(0, 8).bits(5, 8).bits('e', 8).bits('a', 8)
                .bits('r', 8).bits('l', 8).bits('y', 8));
        Socket peer = server.accept();
        LorveriaStandInDevice.await(() -> !received(LorveriaMessage.SOCKET_CONNECTED_EVENT).isEmpty());
        send(new Bits().op(OpCode.SOCKET_SEND).bits(0, 2).bits(0, 8).bits(4, 8).bits('l', 8).bits('a', 8)
                .bits('t', 8).bits('e', 8));
        assertEquals("earlylate", new String(read(peer, 9)));
    }

    @Test
    public void receivedBytesFollowTheGrantedSpace() throws Exception {
        int port = server().getLocalPort();
        send(connectHost(0, port));
        Socket host = server.accept();
        LorveriaStandInDevice.await(() -> !received(LorveriaMessage.SOCKET_CONNECTED_EVENT).isEmpty());
        send(receive(0, 0));

        // With a receive of 0 already sent, 200 of these 250 bytes are expected to reach the
        // device.
        host.getOutputStream().write(new byte[250]);
        LorveriaStandInDevice.await(() -> bytesReceived(0) == 200);
        send(receive(0, 30));
        LorveriaStandInDevice.await(() -> bytesReceived(0) == 230);
        // The pause lets extra data arrive if any is coming, so the equality below checks that no
        // more than the 30 granted bytes were delivered.
        Thread.sleep(100);
        assertEquals(230, bytesReceived(0));
        // A send with no data bytes only grants space.
        send(new Bits().op(OpCode.SOCKET_SEND).bits(0, 2).bits(20, 8).bits(0, 8));
        assertEquals(230, bytesReceived(0));
        send(receive(0, 0));
        // The next receive delivers the remaining 20 bytes: 230 + 20 = 250.
        assertEquals(250, bytesReceived(0));

        send(new Bits().op(OpCode.SOCKET_CONNECT_IPV4).bits(1, 2).bits(LOOPBACK, 32).bits(2, 2).word(port));
        Socket address = server.accept();
        address.getOutputStream().write(new byte[300]);
        Thread.sleep(100);
        // Socket 1 has had no receive yet, so none of its 300 bytes reach the device.
        assertEquals(0, bytesReceived(1));
        send(receive(1, 250));
        LorveriaStandInDevice.await(() -> bytesReceived(1) == 250);
        Thread.sleep(100);
        // After waiting again, exactly the 250 granted bytes have arrived, not all 300.
        assertEquals(250, bytesReceived(1));
    }

    @Test
    public void closeEmptiesTheQueueAndCloses() throws Exception {
        int port = server().getLocalPort();
        send(connectHost(0, port));
        Socket peer = server.accept();
        peer.getOutputStream().write(new byte[240]);
        // Without any receive, 200 of the 240 bytes arrive. The pause then confirms that no more
        // arrive.
        LorveriaStandInDevice.await(() -> bytesReceived(0) == 200);
        Thread.sleep(200);
        send(new Bits().op(OpCode.SOCKET_CLOSE).bits(0, 2));
        LorveriaStandInDevice.await(() -> !received(LorveriaMessage.SOCKET_ERROR_EVENT).isEmpty());
        assertArrayEquals(new byte[]{5, 7, 0, 58, 0}, received(LorveriaMessage.SOCKET_ERROR_EVENT).get(0));
        InputStream in = peer.getInputStream();
        // The app's close ends the TCP stream, so the peer reads end-of-stream.
        assertEquals(-1, in.read());
        send(receive(0, 100));
        // A receive after close delivers nothing more; the 40 bytes still queued were dropped.
        assertEquals(200, bytesReceived(0));

        // A peer that ends its side is told to the device, and the app closes its own.
        send(connectHost(1, port));
        Socket ending = server.accept();
        // The timeout makes the read below fail instead of hanging if the app never closes its
        // side.
        ending.setSoTimeout(5000);
        ending.shutdownOutput();
        LorveriaStandInDevice.await(() -> received(LorveriaMessage.SOCKET_ERROR_EVENT).size() == 2);
        assertEquals(1, received(LorveriaMessage.SOCKET_ERROR_EVENT).get(1)[2]);
        assertEquals(-1, ending.getInputStream().read());
    }

    @Test
    public void socketMadeFromAnOpenConnectionSendsOnIt() throws Exception {
        server();
        LorveriaSocket socket = new LorveriaSocket(new Socket("127.0.0.1", server.getLocalPort()));
        Socket peer = server.accept();
        peer.setSoTimeout(5000);
        // The data is queued before start() and must still be sent once the socket starts.
        socket.sendData("hi".getBytes(), (short) 0);
        socket.start();
        assertEquals("hi", new String(read(peer, 2)));
        socket.close();
    }
}

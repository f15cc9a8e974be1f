package com.lorveria.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.net.ssl.SSLSocketFactory;

/**
 * Thread that opens a TCP (or SSL on port 443) socket and reports connection and received data to listeners.
 */
public class LorveriaSocket extends Thread {

    private static final String TAG = "LorveriaCloud";
    private static final int SOCK_BUFSIZE = 200; 
    private SocketState state;
    private Socket socket;
    private DataInputStream inputStream;
    private DataOutputStream outputStream;
    private ByteBuffer outputBuffer;
    private int receiveAvailable;
    private String hostName;
    private int port;
    private int socketNumber;

    /**
     * Listeners are called on the thread running run(), in the order they were added.
     */
    ArrayList<CloudEventListener> listeners = new ArrayList<>();

    public  interface CloudEventListener {
        void onConnected( LorveriaSocket socket );
        void onDisconnected( LorveriaSocket socket );
        void onDataReceived( LorveriaSocket socket, byte[] data );
    }

    /**
     * This adds rather than replaces, so registering the same listener twice delivers every event
     * twice.
     */
    public void setOnCloudEventListener( CloudEventListener listener ) {
        listeners.add( listener );
    }

    protected void fireConnectedEvent() {
        for( CloudEventListener listener : listeners ) {
            listener.onConnected( this );
        }
    }

    protected void fireDisconnectedEvent() {
        for( CloudEventListener listener : listeners ) {
            listener.onDisconnected( this );
        }
    }

    protected void fireDataReceivedEvent(byte[] data ) {
        for( CloudEventListener listener : listeners ) {
            listener.onDataReceived( this, data );
        }
    }

    public int getSocketNumber() {
        return socketNumber;
    }

    public LorveriaSocket( long ip, int port, int socketNumber ) throws IOException {
        byte[] bytes = new byte[ 4 ];

        // The int literal sign-extends to a long with the upper bits set, but the byte cast keeps
        // only bits 24 to 31, so the result is unaffected.
        long mask = 0xFF000000;
        bytes[ 0 ] = ( byte )( ( ip & mask ) >> 24 );
        mask = 0x00FF0000;
        bytes[ 1 ] = ( byte )( ( ip & mask ) >> 16 );
        mask = 0x0000FF00;
        bytes[ 2 ] = ( byte )( ( ip & mask ) >> 8 );
        mask = 0x000000FF;
        bytes[ 3 ] = ( byte )( ( ip & mask ) );
        // check IP
        InetAddress.getByAddress( bytes );

        // octets as unsigned values, lowest byte first
        hostName = ( bytes[ 3 ] & 0xFF ) + "." + ( bytes[ 2 ] & 0xFF ) + "." + ( bytes[ 1 ] & 0xFF ) + "." + ( bytes[ 0 ] & 0xFF );
        this.port = port;
        this.socketNumber = socketNumber;
        Log.v( TAG, "IP Host: " + hostName + " port: " + port + " number: " + this.socketNumber );
        state = SocketState.SOCKET_CLOSED;
        socket = null;
        inputStream = null;
        outputStream = null;
        // This holds data sent before the connection opens; queuing more than 1000 bytes in total
        // makes put() throw BufferOverflowException.
        outputBuffer = ByteBuffer.allocate( 1000 );
        // start with the socket buffer size
        receiveAvailable = SOCK_BUFSIZE;
    }

    public LorveriaSocket( String hostName, int port, int socketNumber ) {
        Log.v( TAG, "Host: " + hostName + " port: " + port + " number: " + socketNumber );
        this.hostName = hostName;
        this.port = port;
        this.socketNumber = socketNumber;
        state = SocketState.SOCKET_CLOSED;
        socket = null;
        inputStream = null;
        outputStream = null;
        outputBuffer = ByteBuffer.allocate( 1000 );
        // start with the socket buffer size
        receiveAvailable = SOCK_BUFSIZE;
    }

    /**
     * Takes a socket that is already connected; run() sends and receives on it.
     */
    public LorveriaSocket( Socket socket ) {
        this( socket.getInetAddress().getHostAddress(), socket.getPort(), 0 );
        this.socket = socket;
    }

    // write data to the socket, or buffer it until the connection is established
    public synchronized void sendData( byte[] data, short received ) throws IOException {
        // received is added to receiveAvailable whether the data goes out now or is buffered.
        receiveAvailable += received;
        if( outputStream != null ) {
            outputStream.write( data );
        } else {
            outputBuffer.put( data );
        }
    }

    public void receiveData(short received) throws IOException {
        // This only adjusts the receiveAvailable count; nothing is read or written.
        receiveAvailable += received;
    }

    public void close() {
        try {
            if( inputStream != null ) {
                inputStream.close();
            }
            if( outputStream != null ) {
                    outputStream.close();
            }
            if( socket != null ) {
                socket.close();
            }
        }
        catch (IOException e) {
            Log.e( TAG, e.getMessage(), e );
            // The finally block still runs after this return, so the fields are reset even when a
            // close fails.
            return;
        }
        finally {
            state = SocketState.SOCKET_CLOSED;
            inputStream = null;
            outputStream = null;
            socket = null;
        }
    }

    /**
     * Needs outputStream set; writes the buffered bytes once, then empties the buffer for reuse.
     */
    private void sendBuffer() throws IOException {
        // write bytes from the local buffer to the cloud
        if (outputBuffer.position() > 0 ) {
            ((Buffer) outputBuffer).flip();
            // flip() has set limit to the number of buffered bytes and position to 0.
            Log.v( TAG, "outputBuffer capacity: " + outputBuffer.capacity() + " limit: " + outputBuffer.limit() );
            byte[] bytes = outputBuffer.array();
            for( int i = 0; i < outputBuffer.limit(); i++ ) {
                // Bytes are sign-extended before formatting, so 0x80 logs as "ffffff80".
                Log.v( TAG, "writing: " + Integer.toHexString( bytes[ i ] ) + " at position: " + i );
            }
            outputStream.write(outputBuffer.array(), 0, outputBuffer.limit());
            ((Buffer) outputBuffer).clear();
            Log.v( TAG, "outputBuffer capacity: " + outputBuffer.capacity() + " limit: " + outputBuffer.limit() );
        }
    }

    @Override
    public void run() {
        Log.v( TAG, "LorveriaCloud started" );

        byte[] inputBuffer = new byte[ SOCK_BUFSIZE ];
        int numberRead;
        try {
            // Both socket constructors connect immediately; a lookup or connect failure lands in
            // the catch below.
            // A socket handed to the constructor is already connected.
            if( socket == null && port == 443 ) {
                socket = SSLSocketFactory.getDefault().createSocket( hostName, port );
            } else if( socket == null ) {
                socket = new Socket(hostName, port);
            }
            if( socket.isClosed() ) {
                Log.w( TAG, "Socket didn't open properly" );
                // This returns without firing any event.
                return;
            }
            // sendData waits while the buffered bytes go out, so nothing is buffered too late or
            // sent ahead of them. This runs before onConnected so queued bytes precede anything
            // listeners send from that callback.
            synchronized( this ) {
                inputStream = new DataInputStream( new BufferedInputStream( socket.getInputStream() ) );
                outputStream = new DataOutputStream( socket.getOutputStream() );
                sendBuffer(); // anything we have that we buffered before the tcp connection was established
            }
            fireConnectedEvent();
            Log.v( TAG, "Waiting for data" );
            do {
                // This blocks until data arrives and returns at most 200 bytes per call, or -1 at
                // end of stream, so TCP message boundaries are not kept.
                numberRead = inputStream.read(inputBuffer);
                Log.v( TAG, "Data received: " + numberRead );
                if( numberRead >= 0 ) {
                    // inputBuffer is reused, so each event gets its own copy sized to the read: 37
                    // bytes read gives a 37-byte array.
                    ByteBuffer inBuffer = ByteBuffer.wrap(inputBuffer, 0, numberRead);
                    byte[] data = new byte[ inBuffer.limit() ];
                    inBuffer.get( data );
                    fireDataReceivedEvent( data );
                }
            } while (numberRead >= 0 );
            // The peer ended the connection
            close();
            fireDisconnectedEvent();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e );
            // This is also reached when the connection never opened, so onDisconnected can come
            // without onConnected.
            fireDisconnectedEvent();
        }
    }
}

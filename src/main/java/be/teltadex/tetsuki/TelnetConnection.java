package be.teltadex.tetsuki;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * All socket work runs on one shared network thread, and native callbacks run on the looper of the
 * thread that constructed the object.
 */
public class TelnetConnection {
    /**
     * Shared by every connection, started on first use and never quit.
     */
    private static HandlerThread networkThread = null;
    public final static int connected = 0;
    public final static int couldNotConnect = 1;
    public final static int disconnected = 2;
    public final static int connecting = 3;
    public final static int disconnectedVoluntarily = 4;

    private final int bufferSize = 65536;

    private String address;
    private int port, state;
    private Socket socket;
    private long nativeThis;

    private int bufferBytes, postedBytes;
    private byte[] buffer;

    private Handler networkHandler,callBackHandler;

    private Runnable checkForInputRunnable=new Runnable() {
        @Override
        public void run() {
            checkForInput();
        }
    };

    public TelnetConnection(String address, int port, long nativeThis) {
        Debug.log("Telnet constructor " + this);
        this.address = address;
        this.port = port;
        // Starting as disconnectedVoluntarily means the first connect() is a real state change and
        // reaches native code.
        this.state = disconnectedVoluntarily;
        this.buffer = new byte[bufferSize];
        this.nativeThis = nativeThis;
        if (networkThread == null) {
            networkThread = new HandlerThread("TelnetThread");
            networkThread.start();
        }
        networkHandler = new Handler(networkThread.getLooper());
        // Binds to the constructing thread's looper, so the constructor must run on a thread that
        // has one.
        callBackHandler = new Handler();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    public void connect() {
        setConnectionState(connecting);
        networkHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    setConnectionState(connecting);
                    bufferBytes = 0;
                    postedBytes = 0;
                    socket = new Socket(address, port);
                    socket.setSoTimeout(0);
                    // Poll the socket for input every 250 ms.
                    networkHandler.removeCallbacks(checkForInputRunnable);
                    // State stays connecting until the first bytes arrive; checkForInput promotes
                    // it to connected.
                    networkHandler.postDelayed(checkForInputRunnable,250);
                } catch (UnknownHostException e) {
                    networkHandler.removeCallbacks(checkForInputRunnable);
                    setConnectionState(couldNotConnect);
                } catch (IOException e) {
                    networkHandler.removeCallbacks(checkForInputRunnable);
                    setConnectionState(couldNotConnect);
                } catch (Throwable e) {
                    throw e;
                }
            }
        });
    }

    public void disconnect(boolean voluntarily) {
        // Captured before setConnectionState overwrites state.
        final boolean wasConnected = state == connected;
        setConnectionState(voluntarily ? disconnectedVoluntarily : disconnected);
        networkHandler.removeCallbacks(checkForInputRunnable);
        networkHandler.post(new Runnable() {
            @Override
            public void run() {
                if (wasConnected) {
                    try {
                        socket.getOutputStream().close();
                    } catch (IOException e) {}
                    try {
                        socket.getInputStream().close();
                    } catch (IOException e) {}
                    try {
                        socket.close();
                    } catch (IOException e) {}
                }
            }
        });
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    /**
     * Repeated values are ignored. A posted callback reads state when it runs, so rapid changes
     * may report the latest state more than once.
     */
    public void setConnectionState(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            connectionStateChanged(this.state,nativeThis);
        } else {
            callBackHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionStateChanged(TelnetConnection.this.state,nativeThis);
                }
            });
        }
    }

    public int getConnectionState() {
        return state;
    }

    /**
     * CR LF is appended. The line is silently dropped if the connection is not up when the post
     * runs.
     */
    public void writeLine(final byte[] line) {
        networkHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (state != connected) {
                        return;
                    }
                    OutputStream outputStream = socket.getOutputStream();
                    outputStream.write(line);
                    outputStream.write(13);
                    outputStream.write(10);
                    outputStream.flush();
                } catch (IOException e) {
                    disconnect(false);
                }
            }
        });
    }

    private void checkForInput() {
        // Removing before reposting keeps at most one poll pending.
        networkHandler.removeCallbacks(checkForInputRunnable);
        if (state != connected&&state!=connecting) {
            return;
        }
        networkHandler.postDelayed(checkForInputRunnable,250);
        try {
            InputStream inputStream = socket.getInputStream();
            if (inputStream.available() > 0) {
                // Reads only into free space; with a full buffer the length is 0 and nothing is
                // read.
                int read = inputStream.read(buffer, bufferBytes, bufferSize - bufferBytes);
                if (read > 0) {
                    if (state==connecting) {
                        setConnectionState(connected);
                    }
                    bufferBytes += read;
                }
            }
        } catch (IOException e) {
            disconnect(false);
            return;
        }
        // Lines are handed to native code on the main thread through callBackHandler.
        // I parse bufferBytes to lines. Since they have to be sent to native inside Handler messages I can not
        // change bufferBytes, nor change the contents of buffer since those can change before the messages are
        // handled. Because of this a queue (!) is used which indicates how many bytes are already posted to the handler.
        // For this to work I need the following properties:
        // 1) The bytes are handled in FIFO order.
        // 2) All bytes are handled before this thread returns control to some other thread.
        if (bufferBytes > postedBytes) {
            for(int a=postedBytes;a<bufferBytes;a++) {
                // CR and LF both end a line. For "ab\r\n" from 0, (0,2) is posted and the empty
                // piece between CR and LF is skipped, leaving postedBytes 4.
                if (buffer[a]==10 || buffer[a]==13) {
                    // Both calls below are in queue order, so the line handling will have executed
                    // before the message telling the bytes can be freed.
                    int readBytes=a-postedBytes;
                    if (readBytes>0) {
                        callBackHandler.post(new ProcessLineRunnable(postedBytes,readBytes));
                        callBackHandler.sendEmptyMessage(0);
                    }
                    postedBytes=a+1;
                }
            }
        }
        // Compaction waits until queued lines are handled, because they hold offsets into buffer.
        // Example: bufferBytes 10, postedBytes 7 moves 3 bytes to the start.
        if (postedBytes>0&&!callBackHandler.hasMessages(0)) {
            // Move what is left in buffer to same start position, thanks to FIFO this can not corrupt the remaining
            // bytes in the buffer that is posted and not yet handled.
            bufferBytes -= postedBytes;
            // Copying upward from index 0 is safe for this overlapping left shift.
            for(int a=0;a<bufferBytes;a++) buffer[a]=buffer[a+postedBytes];
            postedBytes=0;
        }
    }

    /**
     * Holds offsets into the shared buffer, not a copy, so it must run before the next compaction.
     */
    class ProcessLineRunnable implements Runnable {
        int from, length;

        ProcessLineRunnable(int from, int length){
            this.from=from;
            this.length=length;
        }
        public void run()
        {
            processLine(buffer, from, length, nativeThis);
        }
    }

    public native void processLine(byte[] line,int startPos,int nrOfBytes,long nativeThis);
    public native void connectionStateChanged(int newState,long nativeThis);

}

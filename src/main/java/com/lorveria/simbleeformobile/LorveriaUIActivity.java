/*
 * Renders a user interface sent by a Bluetooth LE peripheral and returns user input to it. GATT
 * notifications arrive on a callback thread, where processMessage joins them into length-prefixed
 * frames in a shared buffer and hands each complete frame to the UI thread; the readyForMessage
 * flag lets only one frame be in flight at a time. The state field picks the reader: STARTING for
 * the start reply, CREATING for bit-packed view commands, IMAGING for raw image bytes. Screens and
 * images are cached to files for local replay, up to four network sockets are relayed under a
 * credit counter, and touches leave as small little-endian event frames.
 */
package com.lorveria.simbleeformobile;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lorveria.utils.BitPipe;
import com.lorveria.utils.LorveriaByteQueue;
import com.lorveria.utils.LorveriaCacheManager;
import com.lorveria.utils.LorveriaGradient;
import com.lorveria.utils.LorveriaImageViewTag;
import com.lorveria.utils.LorveriaRect;
import com.lorveria.utils.LorveriaRepeatedImage;
import com.lorveria.utils.LorveriaSegmentedView;
import com.lorveria.utils.LorveriaSliderViewTag;
import com.lorveria.utils.LorveriaSocket;
import com.lorveria.utils.LorveriaStepperView;
import com.lorveria.utils.LorveriaTextView;
import com.lorveria.utils.LorveriaValueView;
import com.lorveria.utils.LorveriaViewTag;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * LorveriaUIActivity contains all of the functionality for realizing the wireless UI
 *
 * It maintains a bluetooth connection, receives the messages from Lorveria, and renders the UI.
 */

public class LorveriaUIActivity extends AppCompatActivity implements View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, TextView.OnEditorActionListener {
    /**
     * Main constants used throughout the file.
     */
    private static final int APP_VERSION = 1;   // Highest library version this app supports
    /**
     * Constants used for the size of each section of the buffer.
     */
    private static final int BUFFER_LENGTH = 1000;    // How large the message buffer can be
    /**
     * Constants used for the color caching facility
     */
    private static final int COLOR_CACHE_SIZE = 16;
    /**
     * Values of the type field that opens each color in readColor: 0 means a full 32-bit value
     * follows, 1 a 24-bit value, 2 a cache index. A type of 3 matches none of these names and is
     * read the same way as 0, through readInt.
     */
    private static final int COLOR_CACHE_MISS_32BIT = 0;
    private static final int COLOR_CACHE_MISS_24BIT = 1;
    private static final int COLOR_CACHE_HIT = 2;

    /**
     * Constants used for default tag and other messages.
     */
    private static final String TAG = "LorveriaUIActivity";

    /**
     * Constants the default screen height and width
     */
    private static final int VIRTUAL_SCREEN_HEIGHT = 568;
    /**
     * Coordinate space the device draws in. Every incoming x, y, width and height is in these
     * units and is scaled to real pixels, and touch positions are scaled back into them before
     * they are sent.
     */
    private static final int VIRTUAL_SCREEN_WIDTH = 320;

    /**
     * Constants used to setup the ports
     */
    private static final int PORT_HTTP = 0;
    /**
     * Port selectors decoded by readPort: 0 gives port 80 and 1 gives 443 with no further data,
     * while PORT_VALUE, and also selector 3, mean an explicit port number read with readWord
     * follows.
     */
    private static final int PORT_HTTPS = 1;
    private static final int PORT_VALUE = 2;

    /**
     * Constants used to describe all of the views in the UI
     */
    private static final float DEFAULT_TEXT_SIZE = 16;
    /**
     * Asset path of the typeface given to text views, buttons, segments, steppers and text fields;
     * each creation call loads it again with Typeface.createFromAsset.
     */
    private static final String LORVERIA_UI_FONT = "fonts/CalibreApp-Medium.ttf";


    /**
     * Custom objects used to communicate with Lorveria and for bluetooth functionality
     */
    private int[] colorCache = new int[COLOR_CACHE_SIZE];  // Holds the internal cache for colors that may be used in the view
    /**
     * Move-to-front caches for incoming x and y values, kept in virtual units and consulted by
     * readWithCache. With 16 slots an index takes four bits; resetXCache and resetYCache seed them
     * at each screen change.
     */
    private int[] xCache = new int[COLOR_CACHE_SIZE];
    private int[] yCache = new int[COLOR_CACHE_SIZE];
    /**
     * Width and height caches have eight slots, so readWithCache reads a three-bit index for them.
     */
    private int[] widthCache = new int[COLOR_CACHE_SIZE / 2];
    private int[] heightCache = new int[COLOR_CACHE_SIZE / 2];

    /**
     * Socket slots are indexed by the socket number the device sends in a two-bit field, so slots
     * 0 to 3 cover every value it can send.
     */
    private static final int MAX_SOCKET_NUM = 4;
    private LorveriaSocket[] sockets = new LorveriaSocket[MAX_SOCKET_NUM];
    private LorveriaByteQueue[] cloudByteQueues;      // Queues holding data received on each socket until Lorveria has room for it
    /**
     * Acts as a credit counter: SOCKET_SEND and SOCKET_RECEIVE add the space the device reports,
     * sendWaitingSocketData subtracts what it forwards, and nothing is forwarded while it is 0. It
     * is only changed under the activity's monitor.
     */
    private int cloudReceiveAvailable = SOCK_BUFSIZE;   // Initial size of the cloud receive data buffer that Lorveria has
    private static final int SOCK_BUFSIZE = 200;    // Size of Lorveria's socket receive buffer

    /**
     * The bluetooth service and characteristics to use to communicate with the Lorveria
     */
    private UUID lorveriaServiceUUID;
    /**
     * Resolved in onCreate from the string constants of LorveriaDevice; onServicesDiscovered uses
     * them to find the service and its two characteristics.
     */
    private UUID lorveriaReadCharacteristicUUID;
    private UUID lorveriaWriteCharacteristicUUID;
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the remote side to send notifications for the read
     * characteristic.
     */
    private static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Real display size in pixels, captured once in onCreate; the scale helpers multiply or divide
     * by these against the virtual 320 x 568 space.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Version reported in the start reply; 0 when the reply carries no version field. A value
     * above APP_VERSION stops the session with a dialog.
     */
    private int libraryVersion;

    /**
     * mDevice comes from the launching intent, mGatt is replaced on each connectToDevice and
     * closed in onDestroy, and the service and characteristics are filled in once services are
     * discovered. write() refuses to send while the write characteristic is still null.
     */
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private BluetoothGattService mRemoteService;
    private BluetoothGattCharacteristic mRemoteReadCharacteristic;
    private BluetoothGattCharacteristic mRemoteWriteCharacteristic;

    /**
     * Reassembly buffer for one incoming frame: processMessage appends notification payloads until
     * the length byte at position 0 is satisfied, then clears it. Its 1000-byte capacity bounds
     * how large a frame may grow before it is thrown away.
     */
    private ByteBuffer incomingMessage;
    /**
     * Selects how processMessage treats data: STARTING until the first screen is requested,
     * CREATING while commands are parsed, IMAGING while raw image bytes are collected.
     */
    private CommunicationState state;
    /**
     * Orientation code from BEGIN_SCREEN: 1 portrait, 2 landscape; any other value leaves every
     * scale factor at 1, so virtual units are used as pixels.
     */
    private int orientation;
    /**
     * Background color of the current screen, handed to segment and stepper views as their layout
     * background.
     */
    private int layoutBackgroundColor;
    /**
     * True while the current screen is being recorded to screenOutputStream; set in
     * processShowScreen when no cached copy exists and cleared again by processEndScreen.
     */
    private boolean cachingScreen;
    /**
     * Screen index taken from SHOW_SCREEN, 0 to 7; it keys the temporary and final screen cache
     * files.
     */
    private byte screenNumber;

    /**
     * State of the image being received: its number, the bytes still expected, its file extension
     * and the temporary file being written. processImageState counts imageSize down to zero before
     * moving the file into the cache.
     */
    private int imageNumber;
    private int imageSize;
    private String imageExtension;
    private File imageFile;
    private BufferedOutputStream imageOutputStream;
    /**
     * Screen recording and playback streams. The output stream is buffered, so it has to be closed
     * in processEndScreen to flush it before the file is renamed.
     */
    private File screenFile;
    private BufferedOutputStream screenOutputStream;
    private BufferedInputStream screenInputStream;

    /**
     * Start handshake state: processStartMessage sets lorveriaStartReceived when the reply
     * arrives, and the retry count sets both timerRunnable's growing delay and its timeout.
     */
    boolean lorveriaStartReceived;
    int lorveriaStartRetryCount;

    /**
     * Monitor guarding readyForMessage, which the GATT callback thread and the UI thread both read
     * and write.
     */
    private final Object readyForMessageLock = new Object();
    private boolean readyForMessage; // False if the processing for a previous message isn't complete yet (needed as callbacks are multi-threaded)

    /**
     * Set when the service is ready and after each characteristic write, cleared when a write fails
     */
    private Boolean mBluetoothReady = false;

    /**
     * Override the create activity callback
     *
     * @param savedInstanceState Bundle with the saved instance if it was suspended
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        // The no-title feature has to be requested before setContentView; Android throws if a
        // window feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_lorveria_ui);
        // The toolbar is installed as the action bar and then hidden, so the drawn screen gets the
        // whole window.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        Point size = new Point();
        // getSize reports the usable display area in pixels; these two values become the base for
        // all scaling between virtual and real coordinates.
        this.getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        Log.v(TAG, "Screen size: " + size.toString());
        Log.v(TAG, "Screen height: " + screenHeight);

        // Make sure that when touched, an associated edit text loses focus
        View view = findViewById(R.id.layout);
        assert view != null;
        // Tapping empty layout space hides the keyboard and takes focus from any text field;
        // returning false leaves the touch unconsumed for other handlers.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                clearFocus();
                return false;
            }
        });

        // Stays 0 until a start reply with a version field arrives.
        libraryVersion = 0;
        lorveriaServiceUUID = UUID.fromString(LorveriaDevice.SIMBLEEUI_SERVICE);
        lorveriaReadCharacteristicUUID = UUID.fromString(LorveriaDevice.LORVERIA_READ_CHARACTERISTIC);
        lorveriaWriteCharacteristicUUID = UUID.fromString(LorveriaDevice.LORVERIA_WRITE_CHARACTERISTIC);

        // One byte queue per socket slot, created up front so socket callbacks can push data
        // without checking for null.
        cloudByteQueues = new LorveriaByteQueue[MAX_SOCKET_NUM];
        for (int i = 0; i < MAX_SOCKET_NUM; i++) {
            cloudByteQueues[i] = new LorveriaByteQueue();
        }

        // Get the bluetooth device passed in the intent
        Bundle bundle = this.getIntent().getExtras();
        assert bundle != null;
        // The device is passed as a parcelable extra under the key btDevice; onResume uses it to
        // connect.
        mDevice = bundle.getParcelable("btDevice");
        assert mDevice != null;
        if (mDevice.getAddress() != null)
            Log.i(TAG, "onCreate mDevice: " + mDevice.getAddress());
        Log.i(TAG, "onCreate mDevice name: " + mDevice.getName());
        setTitle(mDevice.getName());

        // Cache files for screens and images live under the app's private files directory.
        LorveriaCacheManager.getInstance().setBaseDirectory(getFilesDir().getAbsolutePath());
        Log.v(TAG, "Data directory: " + getFilesDir());

        incomingMessage = ByteBuffer.allocate(BUFFER_LENGTH);

        // Any frame completed before the first screen is shown is treated as the start reply.
        state = CommunicationState.STARTING;

        // Ready to receive the first message
        synchronized (readyForMessageLock) {
            readyForMessage = true;
        }
    }

    /**
     * Override the pause activity callback
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");

        // Disconnecting here leads to a STATE_DISCONNECTED callback, whose handler closes the
        // client and finishes the activity, so leaving the screen ends the session instead of
        // pausing it.
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    /**
     * Override the resume activity callback
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume mDevice: " + mDevice);

        // mDevice is null only after onDestroy; otherwise each resume opens a fresh GATT
        // connection through connectToDevice.
        if (mDevice != null) {
            connectToDevice(mDevice);
        }
    }

    /**
     * Override the destroy activity callback
     */
    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");

        // Sockets are closed through AsyncTask's serial background executor, off the UI thread,
        // after any socket work already queued there.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < MAX_SOCKET_NUM; i++) {
                    LorveriaSocket lorveriaSocket = sockets[i];
                    if (lorveriaSocket != null) {
                        lorveriaSocket.close();
                    }
                }
            }
        });
        // timerHandler is null once the start reply has been handled; otherwise a pending start
        // retry is removed so it cannot fire after destruction.
        if (timerHandler != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
        // Closing releases the GATT client; mDevice is cleared so nothing tries to reconnect with
        // it afterwards.
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        mDevice = null;
        super.onDestroy();
    }

    /**
     * Connect to the GATT server of the given device, closing any previous connection.
     */
    private void connectToDevice(BluetoothDevice device) {
        // Only one GATT client is kept: an earlier one is closed before connectGatt, whose
        // autoConnect argument false asks for a direct connection attempt. All results arrive on
        // gattCallback.
        if (mGatt != null) {    // Previous connection
            mGatt.close();
            mGatt = null;
        }
        mGatt = device.connectGatt(this, false, gattCallback);
    }

    /**
     * Handle the low level status, connections, and characteristics associated with bluetooth communications
     */
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    Log.v(TAG, "onConnectionStateChange status: " + status + " state: " + newState);

                    // Connected starts service discovery, which continues in onServicesDiscovered.
                    // Disconnected shows a toast on the UI thread, closes the client and finishes
                    // the activity. Other states, such as connecting, are only logged.
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            Log.i(TAG, "STATE_CONNECTED");
                            // Discover the services available on this Lorveria
                            gatt.discoverServices();
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            Log.i(TAG, "STATE_DISCONNECTED");
                            // Show a notice and close down when disconnected
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String message;
                                    if (mDevice != null) {
                                        message = mDevice.getName() + " disconnected";
                                    } else {
                                        message = "Disconnected";
                                    }
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            });
                            // This path also handles a disconnect started by the remote side, not
                            // only one started in onPause.
                            gatt.close();
                            LorveriaUIActivity.this.finish();
                            break;
                        default:
                            Log.e(TAG, "STATE_OTHER");
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // Every service is logged for diagnosis; only the one matching
                    // lorveriaServiceUUID is used.
                    List<BluetoothGattService> services = gatt.getServices();
                    for (BluetoothGattService s : services) {
                        Log.i(TAG, s.toString());
                        Log.i(TAG, s.getUuid().toString());
                        Log.i(TAG, "Type: " + s.getType());
                    }

                    // Get the service required for LorveriaForMobile to work
                    mRemoteService = gatt.getService(lorveriaServiceUUID);
                    // Without the service the session cannot run; the dialog's OK button finishes
                    // the activity.
                    if (mRemoteService == null) {
                        showServiceErrorDialog();
                    } else {
                        // Get the read and write characteristics
                        mRemoteReadCharacteristic = mRemoteService.getCharacteristic(lorveriaReadCharacteristicUUID);
                        mRemoteWriteCharacteristic = mRemoteService.getCharacteristic(lorveriaWriteCharacteristicUUID);

                        List<BluetoothGattCharacteristic> chars = mRemoteService.getCharacteristics();
                        for (BluetoothGattCharacteristic c : chars) {
                            Log.i(TAG, "");
                            Log.i(TAG, c.toString());
                            Log.i(TAG, c.getUuid().toString());
                            Log.i(TAG, "Permissions: " + c.getPermissions());
                            Log.i(TAG, "Properties: " + c.getProperties());
                            Log.i(TAG, "");
                        }

                        assert (mRemoteReadCharacteristic != null);
                        assert (mRemoteWriteCharacteristic != null);

                        // Marks the link usable for write(), which pauses once for 500 ms when
                        // this flag is false.
                        synchronized (mBluetoothReady) {
                            mBluetoothReady = true;
                        }

                        Log.i(TAG, mRemoteReadCharacteristic.toString());
                        Log.i(TAG, mRemoteReadCharacteristic.getUuid().toString());
                        Log.i(TAG, "Read Type: " + mRemoteReadCharacteristic.getWriteType());

                        Log.i(TAG, mRemoteWriteCharacteristic.toString());
                        Log.i(TAG, mRemoteWriteCharacteristic.getUuid().toString());
                        Log.i(TAG, "Write Type: " + mRemoteWriteCharacteristic.getWriteType());

                        // Now that we got the service, enable the "read" characteristic
                        if (!gatt.setCharacteristicNotification(mRemoteReadCharacteristic, true))
                            Log.w(TAG, "Unable to get notifications for read characteristic ");

                        // setCharacteristicNotification only enables delivery on this side;
                        // writing the descriptor tells the remote side to start notifying.
                        // Android's GATT client carries out one operation at a time, so the start
                        // write that follows can be refused while the descriptor write is pending,
                        // which the retries in writeWithRetries and timerRunnable cover.
                        BluetoothGattDescriptor descriptor = mRemoteReadCharacteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if (!gatt.writeDescriptor(descriptor))
                            Log.w(TAG, "Unable to write to descriptor of characteristic " + mRemoteReadCharacteristic.getUuid());

                        // Start handshake: clear the flags, send the first start frame, and arm
                        // timerRunnable for 500 ms later. processStartMessage sets
                        // lorveriaStartReceived and removes the timer once the reply arrives.
                        lorveriaStartReceived = false;
                        lorveriaStartRetryCount = 0;
                        sendStartMessage();
                        if (!lorveriaStartReceived && timerHandler != null) {
                            timerHandler.postDelayed(timerRunnable, 500);
                        }
                    }
                }

                // Nothing in this class requests a characteristic read; the callback only logs.
                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    Log.v(TAG, "onCharacteristicRead: " + characteristic.toString());
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    // Runs on the GATT callback thread. It polls every 10 ms until the previous
                    // frame's processing has released readyForMessage, then claims it, so
                    // notifications are handled strictly one after another. Every path through
                    // processMessage, including the UI-thread runnables, has to set the flag back
                    // to true, or later notifications wait in this loop.
                    Boolean localReady;
                    synchronized (readyForMessageLock) {
                        localReady = readyForMessage;
                    }
                    while (!localReady) { // Wait until previous message is handled
                        SystemClock.sleep(10);
                        synchronized (readyForMessageLock) {
                            localReady = readyForMessage;
                        }
                    }
                    synchronized (readyForMessageLock) {
                        readyForMessage = false;
                    }

                    byte[] data = characteristic.getValue();
                    processMessage(data);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    Log.i(TAG, "onCharacteristicWrite status: " + status);
                    // A failed write status clears mBluetoothReady, which makes the next write()
                    // call pause 500 ms once before trying; a successful status sets it again.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Log.w(TAG, "Unable to write to characteristic " + characteristic.getUuid());
                        synchronized (mBluetoothReady) {
                            mBluetoothReady = false;
                        }
                    } else {
                        synchronized (mBluetoothReady) {
                            mBluetoothReady = true;
                        }
                    }
                }
            };

    /**
     * Created with the activity on the main thread, so it posts to the main looper; timerRunnable,
     * processStartMessage and onDestroy therefore all touch it on that one thread.
     * processStartMessage sets it to null once the reply arrives.
     */
    Handler timerHandler = new Handler();
    /**
     * Re-sends the start frame with a growing delay. After the first run at 500 ms it waits 100,
     * 200, up to 700 ms, so the eighth run, about 3.3 s after the first send, finds the count at
     * 8, above LORVERIA_CONNECT_RETRIES, and shows the timeout dialog. Eight start frames go out
     * in all.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            lorveriaStartRetryCount++;
            Log.v(TAG, "Start timeout runnable, retries: " + lorveriaStartRetryCount);
            if (LORVERIA_CONNECT_RETRIES < lorveriaStartRetryCount) {
                Log.w(TAG, "Didn't receive reply to start message and timed out.");
                timerHandler.removeCallbacks(this);
                showTimeoutDialog();
            } else {
                sendStartMessage();
                timerHandler.postDelayed(this, lorveriaStartRetryCount * 100); // Increase the interval with each retry
            }
        }
    };

    /**
     * Number of re-sends timerRunnable allows before it gives up.
     */
    private static final int LORVERIA_CONNECT_RETRIES = 7;


    /**
     * Parse incoming messages from Lorveria. This is where messages are collected, reconstructed into complete message frames, and then handled based on the state of the application.
     *
     * @param buffer Array of bytes received and ready to be processed into the incoming message buffer
     */
    private void processMessage(byte[] buffer) {

        // Before starting, always have to immediately process images as their data can corrupt a bit stream
        if (state == CommunicationState.IMAGING) {
            // imageSize is saved before processImageState counts it down, because it is the number
            // of leading bytes of this chunk that belong to the image. Example: with 10 image
            // bytes left and a 20-byte chunk, the first 10 go to the file and the last 10 are
            // framed as normal data.
            int imageBytes = imageSize;
            // While the image is incomplete the whole chunk is image data and nothing else is
            // parsed from it.
            if (!processImageState(buffer)) {
                synchronized (readyForMessageLock) {
                    readyForMessage = true;
                }
                return;
            }
            buffer = Arrays.copyOfRange(buffer, imageBytes, buffer.length); // The frame data that follows the image
        }

        // Store screen data to a screen file as it comes in
        if (cachingScreen && (0 < buffer.length)) {
            // Each chunk is recorded as one length byte followed by its bytes, the format
            // playScreenCache reads back. write(int) keeps the low eight bits of the cast, so
            // chunks of up to 255 bytes round-trip. Image bytes were removed above, so the
            // recording holds only frame data.
            try {
                byte len = (byte) buffer.length;
                screenOutputStream.write(len);
                screenOutputStream.write(buffer);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        if (0 < buffer.length) {
            // A chunk that would overflow the 1000-byte buffer is dropped together with any
            // partial frame already collected.
            if (incomingMessage.remaining() < buffer.length) {
                Log.w(TAG, "Incoming data exceeds message buffer, discarding frame");
                incomingMessage.clear();
                synchronized (readyForMessageLock) {
                    readyForMessage = true;
                }
                return;
            }
            incomingMessage.put(buffer);
        }
        int frameLength = incomingMessage.position();

        // A frame needs at least its length byte and one more byte before it can be examined.
        if (frameLength < 2) {  // No complete frame yet
            synchronized (readyForMessageLock) {
                readyForMessage = true;
            }
            return;
        }

        // Byte 0 is the frame's total length, counting itself. Example: the bytes 5, a, b, c, d
        // form one complete frame whose message is a, b, c, d.
        int messageLength = incomingMessage.get(0) & 0xFF;
        // A zero length could never be satisfied, so the buffer is reset instead of waiting for
        // more data.
        if (messageLength == 0) {
            Log.w(TAG, "Invalid frame length received, discarding frame");
            incomingMessage.clear();
            synchronized (readyForMessageLock) {
                readyForMessage = true;
            }
            return;
        }
        // More notifications are needed; the bytes stay in the buffer and the flag is released so
        // they can arrive.
        if (frameLength < messageLength) {
            // Message doesn't have all of the frame data yet, wait for more
            synchronized (readyForMessageLock) {
                readyForMessage = true;
            }
            return;
        }
        assert (!readyForMessage);

        /**
         * If past this point, then a complete frame length exists. The complete message frame can now be processed and the incoming buffer cleared to be ready for the next frame
         */

        incomingMessage.flip(); // Prepare to read

        // Skips the length byte so the slice starts at the first message byte.
        incomingMessage.get();
        ByteBuffer messagePart = incomingMessage.slice();

        // The array is messageLength long but only messageLength - 1 bytes are copied, so its last
        // byte stays 0. Any bytes past this frame in the buffer are dropped by the clear below.
        byte message[] = new byte[messageLength];
        messagePart.get(message, 0, messageLength - 1);

        incomingMessage.clear();    // Setup to receive a new frame, anything remaining in the buffer can be discarded (somewhat drastic)


        /**
         * Now handle the actual message based on the application state
         */

        final BitPipe pipe = new BitPipe(message);
        // Parsing touches views, so it runs on the UI thread, and readyForMessage is released only
        // after it finishes. That order matters: a command such as CREATE_IMAGE_SOURCE switches
        // state to IMAGING, and the next notification has to see that change before it is framed.
        switch (state) {
            case STARTING:
                // Build the existing screen and return to the active state
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        processStartMessage(pipe);
                        synchronized (readyForMessageLock) {
                            readyForMessage = true;
                        }
                    }
                });
                break;
            case CREATING:   // A screen just being loaded into memory
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        processCreateMessage(pipe);
                        synchronized (readyForMessageLock) {
                            readyForMessage = true;
                        }
                    }
                });
                break;
            case UPDATING: // A screen showing that the UI values are being updated as they come in
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        processUpdateMessage(pipe);
                        synchronized (readyForMessageLock) {
                            readyForMessage = true;
                        }
                    }
                });
                break;
            default:
                Log.w(TAG, "Unknown state in receive: " + state);
        }
    }

    /**
     * Write data to the bluetooth channel.
     * This function adds a retry mechanism to the standard write function, retrying if the
     * standard write fails for some reason
     *
     * @param data Byte array to write
     * @return True = success, False = failure to write
     */
    private boolean writeWithRetries(@NonNull byte[] data) {
        // Up to 20 attempts with 25 ms before each retry, so the waits between attempts add at
        // most 475 ms on top of write's own pauses. Each attempt sends the whole array again from
        // its first byte, and the calling thread is blocked until success or the last attempt.
        int retry = 0;
        boolean success;
        do {
            if (0 != retry) {
                Log.w(TAG, "Retry sending data count: " + retry);
                SystemClock.sleep(25);
            }
            success = write(data);
            retry++;
        } while (!success && retry < 20);
        return success;
    }

    /**
     * Write a data array to the wireless channel. This call can be made from background threads as well as from the main thread.
     *
     * To keep things simple, this function will break up big data array into smaller pieces that represent the smallest
     * size of a single packet (default size of 20 bytes for bluetooth).
     *
     * @param data Byte array to write
     * @return True = success; False = failure to write
     */
    private boolean write(@NonNull byte[] data) {
        // Returns false at once for empty data or while the write characteristic is not yet known.
        boolean localSuccess = false;

        if (data.length == 0) {
            return localSuccess;
        }
        if (mRemoteWriteCharacteristic == null) {
            Log.e(TAG, "Write characteristic not available");
            return localSuccess;
        }

        int start = 0; // Offset from where to read in the data array
        int remainingLength = data.length; // Holds how much data is left to be sent out.
        int amountToWrite; // Holds how much of the data can be sent in one write.

        // Splits the data into 20-byte pieces, the default payload of one BLE write. Example: 45
        // bytes go out as 20, 20 and 5, with a 10 ms pause after each piece except the last.
        while (remainingLength > 0) {
            if (20 < remainingLength) { // Write with standard packet size
                amountToWrite = 20;
            } else { // Write only what is remaining
                amountToWrite = remainingLength;
            }

            byte[] toSend = Arrays.copyOfRange(data, start, start + amountToWrite);
            mRemoteWriteCharacteristic.setValue(toSend);
            if (mGatt != null) {
                // If the last write callback reported failure, the loop pauses once for 500 ms and
                // then tries anyway; the flag is not checked again.
                if (!mBluetoothReady) {
                    SystemClock.sleep(500);
                    Log.i(TAG, "Waiting for write flag to clear");
                }
                // writeCharacteristic returning false means Android did not accept the write.
                // Pieces already sent stay sent, and the call ends with false after a 100 ms
                // pause.
                boolean result = mGatt.writeCharacteristic(mRemoteWriteCharacteristic);
                if (result) {
                    start += amountToWrite;
                    remainingLength -= amountToWrite;
                    localSuccess = true;
                    if (remainingLength > 0) {
                        SystemClock.sleep(10);
                    }
                } else {
                    Log.w(TAG, "Couldn't send data to Lorveria: " + result);
                    localSuccess = false;
                    SystemClock.sleep(100);
                    break;
                }
            } else {
                // No connection to send on
                localSuccess = false;
                break;
            }
        }
        return localSuccess;
    }

    /**
     * Returns the Java-serialized bytes of the object; both streams are closed by
     * try-with-resources, and ObjectOutputStream throws NotSerializableException for objects that
     * are not Serializable.
     */
    private byte[] convertToBytes(Object object) throws IOException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutput out = new ObjectOutputStream(bos)) {
            out.writeObject(object);
            return bos.toByteArray();
        }
    }

    private void sendStartMessage() {
        // The frame is built on the calling thread and written on AsyncTask's serial executor, so
        // neither the GATT callback thread nor the main thread blocks on the retries. Runnables
        // passed to AsyncTask.execute run one at a time in submission order, so frames queued this
        // way leave in order.
        final StartMessage message = new StartMessage();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                writeWithRetries(message.toBytes());
                Log.v(TAG, "Wrote Start message screen size: " + message.screenWidth + "x" + message.screenHeight);
            }
        });
    }

    private void sendShowScreenMessage(final int screen) {
        final ShowScreenMessage message = new ShowScreenMessage();
        // cached is 1 when a local copy of the screen exists and is being replayed, and 0 when the
        // screen is being recorded. The frame carries no screen number; the screen parameter is
        // only logged.
        message.cached = (cachingScreen) ? (byte) 0 : (byte) 1;
        message.imageMask = LorveriaCacheManager.getInstance().getCachedImageMask();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                writeWithRetries(message.toBytes());
                Log.v(TAG, "Wrote ShowScreen message requesting screen " + screen);
            }

        });
    }

    /**
     * Reads the next available OpCode from the bit pipe.
     *
     * @param pipe BitPipe available for reading
     * @return OpCode if a valid one is read. If none are found, null is returned.
     */
    private OpCode readOpCode(BitPipe pipe) {
        // Compares the byte with each OpCode's code in declaration order; null tells
        // processCreateMessage to stop reading the frame.
        short op = pipe.readByte();
        for (OpCode code : OpCode.values()) {
            if (code.getCode() == op) {
                return code;
            }
        }
        return null;
    }

    /**
     * Read and parse a color from the BitPipe
     *
     * @param pipe Input BitPipe object for the incoming message
     * @return Integer color value
     */
    private int readColor(BitPipe pipe) {
        int color;
        int replacement;

        byte type = pipe.readBits(2);
        // A hit reads a four-bit index into the 16-entry cache.
        if (type == COLOR_CACHE_HIT) {
            replacement = pipe.readBits(4);
            color = colorCache[replacement];
        } else {
            // A new color is treated as if it sat in the last slot, so the move-to-front step
            // below inserts it at slot 0 and drops whatever was in slot 15.
            replacement = (COLOR_CACHE_SIZE - 1);
            if (type == COLOR_CACHE_MISS_24BIT) {
                color = pipe.read24();
            } else {
                color = (int) pipe.readInt();
            }

            // Swap around the alpha value
            int alpha = 255 - (color >> 24);
            color = color & 0x00FFFFFF;
            color += (alpha << 24);
        }

        // Implement the LRU caching algorithm
        if (replacement > 0) {
            for (int j = replacement; j > 0; j--) {
                colorCache[j] = colorCache[j - 1];
            }
            colorCache[0] = color;  // Most recently used gets stored in the first position
        }
        return color;
    }

    /**
     * Selectors 2 and 3 both fall through to an explicit port value; 80 and 443 cost only the
     * selector.
     */
    private int readPort(BitPipe pipe) {
        int port = pipe.readBits(2);
        if (port == PORT_HTTP) {
            return 80;
        } else if (port == PORT_HTTPS) {
            return 443;
        } else {
            return pipe.readWord();
        }
    }

    /**
     * Reads a length byte and then that many bytes, each narrowed with a byte cast; a zero length
     * yields an empty array, never null.
     */
    private byte[] readData(BitPipe pipe) {
        byte[] data;
        short length = pipe.readByte();
        if (length == 0) {
            data = new byte[0];
        } else {
            data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = (byte) pipe.readByte();
            }
        }
        return data;
    }

    /**
     * Returns a value from 0 to 3; only 1 and 2 have an effect in processBeginScreen and the scale
     * helpers.
     */
    private int readOrientation(BitPipe pipe) {
        return pipe.readBits(2);
    }

    /**
     * The cache is looked up in virtual units and the result is scaled to pixels only afterwards,
     * so cache entries stay in the sender's units.
     */
    private int readX(BitPipe pipe) {
        int x = readWithCache(pipe, xCache, xCache.length);
        return scaleScreenX(x);
    }

    private int readY(BitPipe pipe) {
        int y = readWithCache(pipe, yCache, yCache.length);
        return scaleScreenY(y);
    }

    /**
     * Widths and heights use the eight-slot caches with the same cache-then-scale order as x and
     * y.
     */
    private int readWidth(BitPipe pipe) {
        int width = readWithCache(pipe, widthCache, widthCache.length);
        return scaleScreenWidth(width);
    }

    private int readHeight(BitPipe pipe) {
        int height = readWithCache(pipe, heightCache, heightCache.length);
        return scaleScreenHeight(height);
    }

    /**
     * Shared move-to-front cache decoder. A leading bit of 1 means an index follows, sized to
     * address count slots; 0 means a new value read with readWord, which enters as if in the last
     * slot and moves to slot 0, evicting the oldest entry. Example: with xCache seeded 0, 40, 80,
     * 120, a hit on slot 2 returns 80 and leaves 80, 0, 40, 120 in front.
     */
    private int readWithCache(BitPipe pipe, int[] cache, int count) {
        int value;
        int position;

        // Compute the required number of bits to handle the indexing into the cache
        int bits;
        // Finds the smallest bit count whose range covers count: 16 slots need 4 bits, 8 slots
        // need 3.
        for (bits = 0; (1 << bits) < count; bits++) ;

        byte type = pipe.readBit();
        if (type == 1) {    // Read from cache
            position = pipe.readBits(bits);
            value = cache[position];
        } else {
            position = count - 1;
            value = pipe.readWord();
        }

        // Implement the LRU caching algorithm
        if (position > 0) {
            for (int j = position; j > 0; j--) {
                cache[j] = cache[j - 1];
            }
            cache[0] = value;  // Most recently used gets stored in the first position
        }
        return value;
    }

    /**
     * Runs on the UI thread for the first complete frame. It stops the start retries, checks for a
     * start bit and the START opcode, optionally reads the library version, passes the domain,
     * baseline, hash and timestamp to the cache manager, and then expects a SHOW_SCREEN command in
     * the same frame. Mismatches are only logged.
     */
    private void processStartMessage(final BitPipe pipe) {
        Log.v(TAG, "Start message being processed");
        lorveriaStartReceived = true;
        // The timer runs on the same main looper as this method, so removing the callback here
        // leaves no retry half-run. The handler is then dropped; other code checks it for null.
        timerHandler.removeCallbacks(timerRunnable); // Got a connection, clear the timeout runnable
        timerHandler = null;

        byte startBit = pipe.readBit();
        if (startBit != 1) {
            Log.e(TAG, "Start message not started with a 1 as expected");
        } else {
            OpCode opCode = readOpCode(pipe);
            if (opCode != OpCode.START) {
                Log.e(TAG, "Start message opCode not received as expected: " + opCode);
            } else {
                // A set version bit means a library version byte follows; without it the reply
                // counts as version 0.
                byte version = pipe.readBit();
                if (version != 0) {
                    Log.i(TAG, "New Version received");
                    libraryVersion = pipe.readByte();
                    Log.i(TAG, "Library version: " + libraryVersion);
                    if (APP_VERSION < libraryVersion) {
                        Log.w(TAG, "Application is out of date.");
                        showVersionErrorDialog();
                        return;
                    }
                } else {
                    libraryVersion = 0;
                }

                String domain = pipe.readString();
                long baseline = pipe.readInt();
                int sketchHash = pipe.readWord();
                long sketchTimestamp = pipe.readInt();
                // An empty or missing domain falls back to the name default, so the cache manager
                // always gets a non-empty domain.
                if ((domain == null) || (domain.length() == 0)) {
                    domain = "default";
                }
                LorveriaCacheManager.getInstance().setDomain(domain);
                LorveriaCacheManager.getInstance().setBaseline(baseline);
                LorveriaCacheManager.getInstance().setSketchHash(sketchHash);
                LorveriaCacheManager.getInstance().setSketchTimestamp(sketchTimestamp);

                Log.i(TAG, "Domain: " + domain);
                Log.i(TAG, "Baseline: " + baseline);
                Log.i(TAG, "SketchHash: " + sketchHash);
                Log.i(TAG, "SketchTimestamp: " + sketchTimestamp);

                // The start reply carries the first SHOW_SCREEN command in the same frame;
                // processShowScreen then switches the state to CREATING.
                startBit = pipe.readBit();
                if (startBit != 1) {
                    Log.e(TAG, "Show screen message start bit (1) not received as expected");
                } else {
                    opCode = readOpCode(pipe);
                    if (opCode != OpCode.SHOW_SCREEN) {
                        Log.e(TAG, "ShowScreen message opCode not received as expected");
                    } else {
                        processShowScreen(pipe);
                    }
                }

            }
        }
    }

    /**
     * Reads commands until the pipe is exhausted. Each command starts with a 1 bit followed by an
     * opcode, and 0 bits between commands are skipped one at a time. An unknown opcode ends the
     * frame, since the size of its fields cannot be known. Every handler has to read exactly the
     * fields the sender wrote, or every following command in the frame is misread.
     */
    private void processCreateMessage(final BitPipe pipe) {
        while (!pipe.isEndOfStream()) {
            byte start = pipe.readBit();
            if (start == 0) {
                continue;
            }

            OpCode opCode = readOpCode(pipe);
            if (opCode == null) {
                break;
            }
            Log.v(TAG, "OpCode: " + opCode.toString());
            switch (opCode) {
                case START:
                    Log.e(TAG, "START opcode received in creating phase");
                    break;
                case SHOW_SCREEN:
                    processShowScreen(pipe);
                    break;
                case BEGIN_SCREEN:
                    processBeginScreen(pipe);
                    break;
                case CREATE_TEXT:
                    processCreateText(pipe);
                    break;
                case CREATE_TEXT_COLOR:
                    processCreateTextColor(pipe);
                    break;
                case CREATE_TEXT_COLOR_SIZE:
                    processCreateTextColorSize(pipe);
                    break;
                case CREATE_TEXT_VALUE:
                    processCreateTextValue(pipe);
                    break;
                case CREATE_TEXT_VALUE_COLOR:
                    processCreateTextValueColor(pipe);
                    break;
                case CREATE_TEXT_VALUE_COLOR_SIZE:
                    processCreateTextValueColorSize(pipe);
                    break;
                case CREATE_RECT:
                    processCreateRect(pipe);
                    break;
                case CREATE_RECT_COLOR2:
                    processCreateRectColor2(pipe);
                    break;
                case CREATE_IMAGE_SOURCE:
                    processCreateImageSource(pipe);
                    break;
                case CREATE_IMAGE:
                    // An image creation failure is logged and the loop continues with whatever
                    // bits follow.
                    try {
                        processCreateImage(pipe);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                    break;
                case CREATE_IMAGE_REPEAT:
                    processCreateImageRepeat(pipe);
                    break;
                case CREATE_BUTTON:
                    processCreateButton(pipe);
                    break;
                case CREATE_BUTTON_COLOR:
                    processCreateButtonColor(pipe);
                    break;
                case CREATE_BUTTON_COLOR_TYPE:
                    processCreateButtonColorType(pipe);
                    break;
                case CREATE_SWITCH:
                    processCreateSwitch(pipe);
                    break;
                case CREATE_SWITCH_COLOR:
                    processCreateSwitchColor(pipe);
                    break;
                case CREATE_SEGMENT:
                    processCreateSegment(pipe);
                    break;
                case CREATE_SEGMENT_COLOR:
                    processCreateSegmentColor(pipe);
                    break;
                case CREATE_SLIDER:
                    processCreateSlider(pipe);
                    break;
                case CREATE_SLIDER_COLOR:
                    processCreateSliderColor(pipe);
                    break;
                case CREATE_STEPPER:
                    processCreateStepper(pipe);
                    break;
                case CREATE_STEPPER_COLOR:
                    processCreateStepperColor(pipe);
                    break;
                case CREATE_TEXTFIELD:
                    processCreateTextfield(pipe);
                    break;
                case CREATE_TEXTFIELD_PLACEHOLDER:
                    processCreateTextfieldPlaceholder(pipe);
                    break;
                case CREATE_TEXTFIELD_PLACEHOLDER_COLOR:
                    processCreateTextfieldPlaceholderColor(pipe);
                    break;
                case CREATE_TEXTFIELD_PLACEHOLDER_COLOR_BACKGROUND:
                    processCreateTextfieldPlaceholderColorBackground(pipe);
                    break;
                case CREATE_TEXTFIELD_VALUE:
                    processCreateTextfieldValue(pipe);
                    break;
                case CREATE_TEXTFIELD_VALUE_PLACEHOLDER:
                    processCreateTextfieldValuePlaceholder(pipe);
                    break;
                case CREATE_TEXTFIELD_VALUE_PLACEHOLDER_COLOR:
                    processCreateTextfieldValuePlaceholderColor(pipe);
                    break;
                case CREATE_TEXTFIELD_VALUE_PLACEHOLDER_COLOR_BACKGROUND:
                    processCreateTextfieldValuePlaceholderColorBackground(pipe);
                    break;
                case END_SCREEN:
                    processEndScreen(pipe);
                    break;
                case SET_VISIBLE:
                    processSetVisible(pipe);
                    break;
                case SET_ENABLED:
                    processSetEnabled(pipe);
                    break;
                case SET_EVENTS:
                    processEvents(pipe);
                    break;
                case UPDATE_VALUE:
                    processUpdateValue(pipe);
                    break;
                case UPDATE_TEXT:
                    processUpdateText(pipe);
                    break;
                case UPDATE_X:
                    processUpdateX(pipe);
                    break;
                case UPDATE_Y:
                    processUpdateY(pipe);
                    break;
                case UPDATE_WIDTH:
                    processUpdateWidth(pipe);
                    break;
                case UPDATE_HEIGHT:
                    processUpdateHeight(pipe);
                    break;
                case UPDATE_ORIGIN:
                    processUpdateOrigin(pipe);
                    break;
                case UPDATE_SIZE:
                    processUpdateSize(pipe);
                    break;
                case UPDATE_RECT:
                    processUpdateRect(pipe);
                    break;
                case UPDATE_COLOR:
                    processUpdateColor(pipe);
                    break;
                case UPDATE_COLOR2:
                    processUpdateColor2(pipe);
                    break;
                case SOCKET_CONNECT_IPV4:
                    processConnectIPv4(pipe);
                    break;
                case SOCKET_CONNECT_IPV6:
                    processConnectIPv6(pipe);
                    break;
                case SOCKET_CONNECT_HOST:
                    processConnectHost(pipe);
                    break;
                case SOCKET_SEND:
                    processSocketSend(pipe);
                    break;
                case SOCKET_RECEIVE:
                    processSocketReceive(pipe);
                    break;
                case SOCKET_CLOSE:
                    processSocketClose(pipe);
                    break;
                default:
                    Log.w(TAG, "Unsupported OpCode received: " + opCode.toString());
                    break;
            }
        }
    }

    /**
     * No code in this class assigns the UPDATING state; reaching this method throws
     * UnsupportedOperationException on the UI thread.
     */
    private void processUpdateMessage(final BitPipe pipe) {
        throw new UnsupportedOperationException("processUpdateMessage: Not expected to get called");
    }

    /**
     * Show screen
     * <p/>
     * Assert the given screen as the current show screen window for this app.
     *
     * @param pipe BitPipe available to read from
     */
    private void processShowScreen(BitPipe pipe) {
        // Caches are reset right after the screen number is read, so every cached x, y, size and
        // color index in the following commands refers to the fresh seed values.
        screenNumber = pipe.readBits(3);
        resetCaches(); // Clear the caches so that they only reflect this screen
        // If the cache manager already holds this screen it is replayed locally; otherwise the
        // frames that follow are recorded to a temporary file that processEndScreen moves into
        // place.
        cachingScreen = !LorveriaCacheManager.getInstance().isScreenCached(screenNumber);

        if (cachingScreen) {
            try {
                screenFile = LorveriaCacheManager.getInstance().getTemporaryScreenFile(screenNumber);
                screenOutputStream = new BufferedOutputStream(new FileOutputStream(screenFile));
                // Warning: It is important that screenOutputStream.close() be called to flush the stream buffer to prevent data loss
            } catch (IOException exception) {
                Log.e(TAG, exception.toString(), exception);
            }
        }

        // State has to be CREATING before playback, because replayed frames go back through
        // processMessage and are dispatched by state.
        state = CommunicationState.CREATING;

        if (!cachingScreen) {
            Log.v(TAG, "Screen cache playing back");
            playScreenCache(screenNumber);
        }

        // Request the screen from Lorveria
        Log.v(TAG, "Sending show screen: " + screenNumber);
        // The request is sent in both cases; its cached flag tells the device whether a local copy
        // was used.
        sendShowScreenMessage(screenNumber);
    }

    /**
     * Feeds the recorded chunks back through processMessage as if they had just arrived. It runs
     * on the UI thread, where runOnUiThread executes its action immediately, so each recorded
     * frame is parsed before the next chunk is read. The file is chosen by the screenNumber field,
     * which processShowScreen set to the same value it passes here.
     */
    private void playScreenCache(int screenNumber) {
        try {
            screenFile = LorveriaCacheManager.getInstance().getScreenFile(this.screenNumber);
            screenInputStream = new BufferedInputStream(new FileInputStream(screenFile));
            Log.v(TAG, "Reading screen cache: " + this.screenNumber + " file length: " + screenFile.length());

            int length;
            byte[] inputBuffer;
            // A partial frame still in the buffer would merge with the recording, so it is
            // discarded first.
            incomingMessage.clear();
            while (true) {
                length = screenInputStream.read();
                Log.v(TAG, "Chunk size: " + length);
                // read() returns -1 at end of file; a zero length byte also ends playback.
                if (length <= 0) {
                    break;
                }
                inputBuffer = new byte[length];
                screenInputStream.read(inputBuffer);
                processMessage(inputBuffer);
            }
            screenInputStream.close();
        } catch (IOException exception) {
            Log.e(TAG, exception.toString(), exception);
        }

    }

    /**
     * Begin screen
     * <p/>
     * Marks the beginning of a screen-sized frame. The background color and the orientation determine how the screen is shown on the current layout.
     *
     * @param pipe BitPipe available to read from.
     */
    private void processBeginScreen(BitPipe pipe) {
        // Orientation is stored before any later command reads coordinates, because every scale
        // helper depends on it. Example: 1 requests portrait and scales x by screenWidth / 320; 2
        // requests landscape and scales x by screenWidth / 568.
        layoutBackgroundColor = readColor(pipe);
        orientation = readOrientation(pipe);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);

        layout.setBackgroundColor(layoutBackgroundColor);
        // Codes 0 and 3 leave the requested orientation unchanged. Removing all children
        // afterwards resets the child indices, so view ids of the new screen start again at 0.
        if (orientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Remove any views from a previously displayed screen
        layout.removeAllViews();
    }



    // UI Create Views: these commands instantiate UI elements on an established screen.

    /**
     * Create text
     * <p/>
     * Create a new text view object on the current screen.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateText(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        String text = pipe.readString();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        LorveriaTextView newObject = new LorveriaTextView(this);
        // The tag id is the index this view will occupy in the layout, which later SET_* and
        // UPDATE_* commands pass to getChildAt. Views therefore have to be added in the order the
        // device numbered them, with nothing else inserted in between.
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));

        // Example: in portrait on a 1920-pixel-high screen the height is 16 × (1920 / 568) × 1.08,
        // about 58.4, passed to setTextHeight.
        float textHeight = DEFAULT_TEXT_SIZE * scaleYfactor() * LORVERIA_UI_FONT_MULTIPLIER;
        newObject.setTextHeight(textHeight);
        // Color 0 is fully transparent, so only the text shows over the screen background.
        newObject.setBackgroundColor(0);
        newObject.setTextColor(Color.BLACK);
        newObject.setText(text);
        // The touch listener lets the activity forward press, release and drag events according to
        // the view's event mask.
        newObject.setOnTouchListener(this);

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create text color
     * <p/>
     * Create a new text view object on the current screen with a color assignment.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateTextColor(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        String text = pipe.readString();
        // Same fields as CREATE_TEXT with one color read after the string; the text color comes
        // from it instead of black.
        int color = readColor(pipe);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        LorveriaTextView newObject = new LorveriaTextView(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));

        float textHeight = DEFAULT_TEXT_SIZE * scaleYfactor() * LORVERIA_UI_FONT_MULTIPLIER;
        newObject.setTextHeight(textHeight);
        newObject.setBackgroundColor(0);
        newObject.setText(text);
        newObject.setTextColor(color);

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);
        newObject.setOnTouchListener(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create text color size
     * <p/>
     * Create a new text view object on the screen with a color and a size assignment.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateTextColorSize(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        String text = pipe.readString();
        int color = readColor(pipe);
        short size = pipe.readByte();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        LorveriaTextView newObject = new LorveriaTextView(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));

        newObject.setBackgroundColor(0);
        newObject.setText(text);
        newObject.setTextColor(color);

        // The size byte takes the place of DEFAULT_TEXT_SIZE. Example: size 24 on the 1920-pixel
        // portrait screen gives 24 × 3.38 × 1.08, about 87.6.
        float textHeight = size * scaleYfactor() * LORVERIA_UI_FONT_MULTIPLIER;
        newObject.setTextHeight(textHeight);

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);
        newObject.setOnTouchListener(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create text value
     * <p/>
     * Create a new textfield to show a value on the screen.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateTextValue(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        // The number is shown as decimal text; UPDATE_VALUE later replaces it and resizes the view
        // to fit.
        int value = pipe.readWord();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        LorveriaTextView newObject = new LorveriaTextView(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));

        float textHeight = DEFAULT_TEXT_SIZE * scaleYfactor() * LORVERIA_UI_FONT_MULTIPLIER;
        newObject.setTextHeight(textHeight);
        newObject.setBackgroundColor(0);
        newObject.setTextColor(Color.BLACK);
        newObject.setText(Integer.toString(value));

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);
        newObject.setOnTouchListener(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create text value color
     * <p/>
     * Create a new textfield to show a value on the screen with a color assignment.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateTextValueColor(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int value = pipe.readWord();
        // Field order is x, y, value, then color; it has to match the sender exactly for the
        // following commands to line up.
        int color = readColor(pipe);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        LorveriaTextView newObject = new LorveriaTextView(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));

        float textHeight = DEFAULT_TEXT_SIZE * scaleYfactor() * LORVERIA_UI_FONT_MULTIPLIER;
        newObject.setTextHeight(textHeight);
        newObject.setBackgroundColor(0);
        newObject.setTextColor(color);
        newObject.setText(Integer.toString(value));

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);
        newObject.setOnTouchListener(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create text value color size
     * <p/>
     * Create a new textfield to show a value on the screen with a color and size assignment.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateTextValueColorSize(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int value = pipe.readWord();
        int color = readColor(pipe);
        // Field order is x, y, value, color, size; the size byte is scaled exactly like the one in
        // CREATE_TEXT_COLOR_SIZE.
        short size = pipe.readByte();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        LorveriaTextView newObject = new LorveriaTextView(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));

        float textHeight = size * scaleYfactor() * LORVERIA_UI_FONT_MULTIPLIER;
        newObject.setTextHeight(textHeight);
        newObject.setBackgroundColor(0);
        newObject.setTextColor(color);
        newObject.setText(Integer.toString(value));

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);
        newObject.setOnTouchListener(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }


    /**
     * Create rect
     * <p/>
     * Create a new rectangle/square on the screen with a color assignment.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateRect(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        // Width and height go through their caches and are scaled to pixels; the same numbers size
        // both the layout params and the rect's own drawing width and height, which the UPDATE_*
        // handlers keep in step.
        int width = readWidth(pipe);
        int height = readHeight(pipe);
        int color = readColor(pipe);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        LorveriaRect newObject = new LorveriaRect(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));
        newObject.setRectColor(color);
        newObject.setOnTouchListener(this);
        newObject.setRectWidth(width);
        newObject.setRectHeight(height);

        // Explicit pixel size, unlike the wrap-content text views.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create rect color2
     * <p/>
     * Create a new rectangle/square on the screen with a color gradient between a start and an end color.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateRectColor2(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        int height = readHeight(pipe);
        // Two colors are read in order, start then end, through the shared cache, so the second
        // read sees the cache after the first one's move-to-front.
        int startColor = readColor(pipe);
        int endColor = readColor(pipe);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        LorveriaGradient newObject = new LorveriaGradient(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));

        newObject.setRectWidth(width);
        newObject.setRectHeight(height);
        newObject.setRectColor(startColor);
        newObject.setEndColor(endColor);
        newObject.setOnTouchListener(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }


    /**
     * Create image source
     * <p/>
     * Start creating a new image on the current screen. Unless the image is already cached, the following frames carry the image data.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateImageSource(BitPipe pipe) {
        // Numbers above 31 name images shipped with the app and need no transfer; 0 to 31 refer to
        // images sent by the device and cached locally.
        imageNumber = pipe.readBits(6);
        int imageType = pipe.readBits(3);
        // imageSize counts the raw bytes that will follow outside the frame format.
        imageSize = pipe.readWord();

        if (31 < imageNumber) { // handle shared images
            // this is a precached image
            // no need to do anything here
        } else if (LorveriaCacheManager.getInstance().isImageCached(imageNumber)) {
            // Already cached: no data will follow, so the placeholder and the view refresh run at
            // once.
            processEndCreateImageSource();
        } else {
            // imageType has to be below 7 to index this table.
            String[] extensions = new String[]{"jpg", "png", "tif", "bmp", "ico", "cur", "xbm"};

            assert (imageType < extensions.length);
            imageExtension = extensions[imageType];

            try {
                imageFile = LorveriaCacheManager.getInstance().getTemporaryImageFile(imageNumber, "." + imageExtension);
                imageOutputStream = new BufferedOutputStream(new FileOutputStream(imageFile));
                // Warning: It is important that imageOutputStream.close() be called to flush the stream buffer to prevent data loss
            } catch (IOException exception) {
                Log.e(TAG, exception.toString(), exception);
            }
            // From here processMessage sends incoming bytes to processImageState before any
            // framing, until imageSize bytes have arrived.
            state = CommunicationState.IMAGING;
        }
    }

    /**
     * Processes the completion of an image, reloads the views showing that image from the cached file
     */
    private void processEndCreateImageSource() {
        // Adds an invisible placeholder View that takes the next child index, so it occupies one
        // id in the numbering used by SET_* and UPDATE_* commands, then refreshes every image view
        // showing this image number.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        final View newObject = new View(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));
        newObject.setVisibility(View.INVISIBLE);

        // Layout changes are posted to the UI thread because this method is also called from
        // processImageState on the GATT callback thread. The placeholder's tag id is taken from
        // the child count before the post.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layout.addView(newObject);
                // Both image view kinds get the same treatment: decode the cached file, scale the
                // bitmap by the current width and height factors, and swap it in. Views showing
                // other image numbers are left alone.
                for (int i = 0; i < layout.getChildCount(); i++) {
                    View view = layout.getChildAt(i);
                    if (view instanceof ImageView) {
                        ImageView imageView = (ImageView) view;
                        LorveriaImageViewTag imageViewTag = (LorveriaImageViewTag) imageView.getTag(R.id.LORVERIA_VIEW_TAG);
                        assert (imageViewTag != null);
                        if (imageViewTag.getImageNumber() == imageNumber) {
                            File f = LorveriaCacheManager.getInstance().getCachedImageFile(imageViewTag.getImageNumber());
                            Log.v(TAG, "Load image at: " + f.getPath());
                            Log.v(TAG, "Load image at: " + f.getAbsolutePath());

                            if (f != null) {
                                Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
                                if (bitmap != null) {
                                    // Example: a 100 × 50 bitmap in portrait on a 1080 × 1920
                                    // screen becomes 338 × 169 pixels.
                                    int width = scaleScreenWidth(bitmap.getWidth());
                                    int height = scaleScreenHeight(bitmap.getHeight());
                                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                                    imageView.setImageBitmap(scaledBitmap);
                                }
                            }
                        }
                    } else if (view instanceof LorveriaRepeatedImage) {
                        LorveriaRepeatedImage lorveriaRepeatImage = (LorveriaRepeatedImage) view;
                        LorveriaImageViewTag imageViewTag = (LorveriaImageViewTag) lorveriaRepeatImage.getTag(R.id.LORVERIA_VIEW_TAG);
                        assert (imageViewTag != null);
                        if (imageViewTag.getImageNumber() == imageNumber) {
                            File f = LorveriaCacheManager.getInstance().getCachedImageFile(imageViewTag.getImageNumber());
                            Log.v(TAG, "Load image at: " + f.getPath());
                            Log.v(TAG, "Load image at: " + f.getAbsolutePath());

                            if (f != null) {
                                Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
                                if (bitmap != null) {
                                    int width = scaleScreenWidth(bitmap.getWidth());
                                    int height = scaleScreenHeight(bitmap.getHeight());
                                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                                    lorveriaRepeatImage.setImageBitmap(scaledBitmap);
                                }
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Writes the image part of a chunk and reports whether the image is now complete. Only
     * imageSize bytes are taken from an oversized chunk; processMessage handles the rest. On
     * completion the stream is closed to flush it, the temporary file is renamed to its cache
     * name, the image is registered, views are refreshed, and state returns to CREATING so the
     * remaining bytes are framed normally.
     */
    private boolean processImageState(byte[] buffer) {
        boolean finished = false;

        int length = buffer.length;
        Log.v(TAG, "imageSize: " + imageSize + " length: " + length);

        // Example: with 8 bytes left and a 20-byte chunk, length becomes 8, imageSize reaches 0
        // and the call returns true.
        if (imageSize < length) {
            Log.v(TAG, "Extra frame data");
            length = imageSize;
        }

        try {
            imageOutputStream.write(buffer, 0, length);
        } catch (IOException exception) {
            Log.e(TAG, exception.toString(), exception);
        }

        imageSize -= length;
        if (0 < imageSize) {
            // Still more to receive
        } else {
            Log.v(TAG, "Image " + imageNumber + " received");
            try {
                imageOutputStream.close();

                File f = LorveriaCacheManager.getInstance().getImageFile(imageNumber, imageExtension);
                // A failed rename is only logged; cacheImage is still called.
                boolean success = imageFile.renameTo(f);
                if (!success) {
                    Log.w(TAG, "Error moving file");
                }
                LorveriaCacheManager.getInstance().cacheImage(imageNumber, imageExtension);
            } catch (IOException exception) {
                Log.e(TAG, exception.toString(), exception);
            }
            processEndCreateImageSource();

            state = CommunicationState.CREATING;

            finished = true;
        }
        return finished;
    }

    /**
     * Create image
     * <p/>
     * <p/>
     * Create a new image on the current screen. The image is either shipped with the app or loaded from the image cache.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateImage(BitPipe pipe) {
        // The image number is read before x and y; 32 to 63 select a shipped resource, 0 to 31 a
        // cached file.
        int requestedImageNumber = pipe.readBits(6);
        int x = readX(pipe);
        int y = readY(pipe);

        Log.v(TAG, "Create image: " + requestedImageNumber + " at " + x + "," + y);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        ImageView newObject = new ImageView(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaImageViewTag(layout.getChildCount(), requestedImageNumber));
        newObject.setOnTouchListener(this);

        if (31 < requestedImageNumber) { // handle shared images from the app
            // Shipped images are numbered downward from 63: 63 maps to resource index 1 and 32 to
            // index 32.
            int imageResource = LorveriaCacheManager.getInstance().getShippedImageResource(64 - requestedImageNumber);
            newObject.setImageResource(imageResource);
        } else {   // Needs to be loaded from the cache
            // If there is no file or it does not decode, the view is added empty; any later
            // processEndCreateImageSource for the same number fills it in.
            File f = LorveriaCacheManager.getInstance().getCachedImageFile(requestedImageNumber);

            if (f != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
                if (bitmap != null) {
                    int width = scaleScreenWidth(bitmap.getWidth());
                    int height = scaleScreenHeight(bitmap.getHeight());
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                    newObject.setImageBitmap(scaledBitmap);
                }
            }
        }

        // Wrap-content lets the scaled bitmap decide the view's size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);

        Log.v(TAG, "Image created and added to view");
    }

    /**
     * Create image repeat
     * <p/>
     * Create a new repeated image on the current screen. The image is either shipped with the app or loaded from the image cache.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateImageRepeat(BitPipe pipe) {
        int requestedImageNumber = pipe.readBits(6);
        int x = readX(pipe);
        int y = readY(pipe);
        // repeatX and repeatY are passed to LorveriaRepeatedImage without scaling, unlike the
        // position.
        int repeatX = pipe.readWord();
        int repeatY = pipe.readWord();

        Log.v(TAG, "Create image repeat: " + requestedImageNumber + " at " + x + "," + y);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);

        LorveriaRepeatedImage newObject = new LorveriaRepeatedImage(this, repeatX, repeatY);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaImageViewTag(layout.getChildCount(), requestedImageNumber));
        newObject.setOnTouchListener(this);

        if (31 < requestedImageNumber) { // handle shared images from the app
            int imageResource = LorveriaCacheManager.getInstance().getShippedImageResource(64 - requestedImageNumber);
            newObject.setImageResource(imageResource);
        } else {   // Needs to be loaded from the cache
            File f = LorveriaCacheManager.getInstance().getCachedImageFile(requestedImageNumber);

            if (f != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
                if (bitmap != null) {
                    int width = scaleScreenWidth(bitmap.getWidth());
                    int height = scaleScreenHeight(bitmap.getHeight());
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                    newObject.setImageBitmap(scaledBitmap);
                }
            }
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);

        Log.v(TAG, "LorveriaRepeatedImage created and added to view");
    }

    /**
     * Create button
     * <p/>
     * Create a new button on the current screen.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateButton(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        String text = pipe.readString();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        Button newObject = new Button(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));

        newObject.setTextSize(DEFAULT_TEXT_SIZE);
        newObject.setText(text);
        newObject.setBackgroundColor(0);
        newObject.setTextColor(Color.BLUE);
        // setBackground replaces the transparent color set just above with a rounded 3-pixel
        // outline in the same blue as the text.
        newObject.setBackground(createButtonBorder(Color.BLUE));
        newObject.setOnTouchListener(this);

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);

        // Height is the fixed 38 virtual units scaled by the height factor, about 128 pixels on a
        // 1920-pixel portrait screen; only the width comes from the stream.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, scaleScreenHeight(DEFAULT_BUTTON_SIZE));
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    private static final int DEFAULT_BUTTON_SIZE = 38;

    /**
     * Create button color
     * <p/>
     * Create a new button on the current screen with color control.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateButtonColor(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        String text = pipe.readString();
        // The color is read after the text and is used for both the text and the outline.
        int color = readColor(pipe);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        Button newObject = new Button(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));

        newObject.setTextSize(DEFAULT_TEXT_SIZE);
        newObject.setText(text);
        newObject.setBackgroundColor(0);
        newObject.setTextColor(color);
        newObject.setBackground(createButtonBorder(color));
        newObject.setOnTouchListener(this);

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, scaleScreenHeight(DEFAULT_BUTTON_SIZE));
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create button color type
     * <p/>
     * Create a new button on the current screen with color and frame style (border vs no border) control.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateButtonColorType(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        String text = pipe.readString();
        int color = readColor(pipe);
        byte type = pipe.readBit();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        Button newObject = new Button(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));

        newObject.setTextSize(DEFAULT_TEXT_SIZE);
        newObject.setText(text);
        newObject.setBackgroundColor(0);
        newObject.setTextColor(color);

        // A type bit of 1 keeps the background color 0 set above and adds no outline; 0 draws the
        // outline in the button color.
        if (type != 0) {
            // solid
            newObject.setBackgroundColor(0);
        } else {
            // border
            newObject.setBackground(createButtonBorder(color));
        }
        newObject.setOnTouchListener(this);

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, scaleScreenHeight(DEFAULT_BUTTON_SIZE));
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create switch
     * <p/>
     * Create a new switch on the current panel. This is the normal switch control (iOS style on/off checkbox)
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateSwitch(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        Switch newObject = new Switch(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));
        // Switches report through onCheckedChanged instead of the touch listener, sending the
        // checked state as an EVENT_VALUE.
        newObject.setOnCheckedChangeListener(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create switch Color
     * <p/>
     * Create a new switch on the current panel with a background color.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateSwitchColor(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int color = readColor(pipe);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        Switch newObject = new Switch(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));
        // The color fills the switch view's whole background.
        newObject.setBackgroundColor(color);

        newObject.setOnCheckedChangeListener(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create segment
     * <p/>
     * Create a new segment selection on the current screen.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateSegment(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        // The segment count comes before the labels; exactly that many strings are read below, so
        // the count has to match what the sender wrote.
        int count = pipe.readByte();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        LorveriaSegmentedView newObject = new LorveriaSegmentedView(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));

        newObject.setTextSize(DEFAULT_TEXT_SIZE);
        newObject.setBackgroundColor(Color.BLUE);
        newObject.setLayoutBackgroundColor(layoutBackgroundColor);

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);

        for (int i = 0; i < count; i++) {
            String text = pipe.readString();
            Log.v(TAG, text);
            newObject.addSegment(text);
        }
        newObject.setOnTouchListener(this);

        // Value changes go out as EVENT_VALUE carrying the view's getValue() narrowed to a short.
        newObject.setOnValueChangedListener(new LorveriaValueView.ValueChangedListener() {
            @Override
            public void onValueChanged(LorveriaValueView view, int value) {
                LorveriaViewTag viewTag = (LorveriaViewTag) view.getTag(R.id.LORVERIA_VIEW_TAG);
                sendEvent(viewTag, EVENT_VALUE, (short) view.getValue(), 0, 0, 0, null);
            }
        });

        // Height is 27 virtual units scaled with the width factor, not the height factor: 27 ×
        // (1080 / 320) is about 91 pixels in portrait on a 1080-wide screen.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, scaleScreenWidth(DEFAULT_SEGMENT_SIZE));
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    private static final int DEFAULT_SEGMENT_SIZE = 27;

    /**
     * Create segment color
     * <p/>
     * Create a new segment selection on the current screen with a color assignment.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateSegmentColor(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        int count = pipe.readByte();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        LorveriaSegmentedView newObject = new LorveriaSegmentedView(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));

        newObject.setTextSize(DEFAULT_TEXT_SIZE);
        newObject.setLayoutBackgroundColor(layoutBackgroundColor);

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);

        for (int i = 0; i < count; i++) {
            String text = pipe.readString();
            Log.v(TAG, text);
            newObject.addSegment(text);
        }
        // In this command the color follows the labels, so it can only be read after the loop.
        int color = readColor(pipe);
        newObject.setBackgroundColor(color);
        Log.v(TAG, "Create segment with color: " + Integer.toHexString(color));

        newObject.setOnTouchListener(this);
        newObject.setOnValueChangedListener(new LorveriaValueView.ValueChangedListener() {
            @Override
            public void onValueChanged(LorveriaValueView view, int value) {
                LorveriaViewTag viewTag = (LorveriaViewTag) view.getTag(R.id.LORVERIA_VIEW_TAG);
                sendEvent(viewTag, EVENT_VALUE, (short) view.getValue(), 0, 0, 0, null);
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, scaleScreenWidth(DEFAULT_SEGMENT_SIZE));
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create slider
     * <p/>
     * Create a new slider on the screen.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateSlider(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        int min = pipe.readWord();
        int max = pipe.readWord();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        SeekBar newObject = new SeekBar(this);
        // The tag keeps min and max so values can be converted between the SeekBar's zero-based
        // progress and the device's range. Example: min 10 and max 110 give a SeekBar max of 100.
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaSliderViewTag(layout.getChildCount(), min, max));

        newObject.setMax(max - min);
        newObject.setPadding(45, 0, 45, 0);

        Drawable thumb = ResourcesCompat.getDrawable(getResources(), R.drawable.cirlce, null);
        newObject.setThumb(thumb);
        newObject.setOnTouchListener(this);
        // Only onStopTrackingTouch sends the value, so a drag is reported once, when the finger
        // lifts.
        newObject.setOnSeekBarChangeListener(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create slider color
     * <p/>
     * Create a new slider on the screen. The color is read but not applied.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateSliderColor(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        int min = pipe.readWord();
        int max = pipe.readWord();
        // Reading the unused color still advances the pipe and moves the color in the cache,
        // keeping later reads aligned with the sender.
        int color = readColor(pipe);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        SeekBar newObject = new SeekBar(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaSliderViewTag(layout.getChildCount(), min, max));

        newObject.setMax(max - min);
        newObject.setPadding(45, 0, 45, 0);

        Drawable thumb = ResourcesCompat.getDrawable(getResources(), R.drawable.cirlce, null);
        newObject.setThumb(thumb);
        newObject.setOnTouchListener(this);
        newObject.setOnSeekBarChangeListener(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create stepper
     * <p/>
     * Create a new stepper on the current screen.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateStepper(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        int min = pipe.readWord();
        int max = pipe.readWord();


        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        LorveriaStepperView newObject = new LorveriaStepperView(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));

        // The range is passed unscaled; changes are reported through the value listener as
        // EVENT_VALUE, the same way segments report.
        newObject.setMinimum(min);
        newObject.setMaximum(max);
        newObject.setTextSize(DEFAULT_TEXT_SIZE);
        newObject.setLayoutBackgroundColor(layoutBackgroundColor);
        newObject.setBackgroundColor(Color.BLUE);

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);

        newObject.setOnTouchListener(this);
        newObject.setOnValueChangedListener(new LorveriaValueView.ValueChangedListener() {
            @Override
            public void onValueChanged(LorveriaValueView view, int value) {
                LorveriaViewTag viewTag = (LorveriaViewTag) view.getTag(R.id.LORVERIA_VIEW_TAG);
                sendEvent(viewTag, EVENT_VALUE, (short) view.getValue(), 0, 0, 0, null);
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create stepper color
     * <p/>
     * Create a new stepper on the current screen with a color assignment.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateStepperColor(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        int min = pipe.readWord();
        int max = pipe.readWord();
        int color = readColor(pipe);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        LorveriaStepperView newObject = new LorveriaStepperView(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));

        newObject.setMinimum(min);
        newObject.setMaximum(max);
        // The given color replaces the default blue that CREATE_STEPPER uses.
        newObject.setBackgroundColor(color);
        newObject.setTextSize(DEFAULT_TEXT_SIZE);
        newObject.setLayoutBackgroundColor(layoutBackgroundColor);

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);

        newObject.setOnTouchListener(this);
        newObject.setOnValueChangedListener(new LorveriaValueView.ValueChangedListener() {
            @Override
            public void onValueChanged(LorveriaValueView view, int value) {
                LorveriaViewTag viewTag = (LorveriaViewTag) view.getTag(R.id.LORVERIA_VIEW_TAG);
                sendEvent(viewTag, EVENT_VALUE, (short) view.getValue(), 0, 0, 0, null);
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create textfield
     * <p/>
     * Create a new textfield on the screen.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateTextfield(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        final String text = pipe.readString();
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        final EditText newObject = new EditText(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));
        // Two extra tags drive editing: NUMERIC decides how UPDATE_VALUE, UPDATE_TEXT and
        // onEditorAction treat the field, and TEXTCHANGED records whether the text changed since
        // the last send or update.
        newObject.setTag(R.id.LORVERIA_NUMERIC_TAG, Boolean.valueOf(false));
        newObject.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(false));

        newObject.setSingleLine(true);

        // The text is set before the watcher is attached, so the initial value does not mark the
        // field as changed.
        newObject.setText(text);
        newObject.setTextSize(DEFAULT_TEXT_SIZE);

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);
        newObject.setOnTouchListener(this);
        // onEditorAction sends the text when the IME action is Done or Next.
        newObject.setOnEditorActionListener(this);
        newObject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change sets the flag, including a later setText from an update handler,
                // which therefore resets the flag right after its own setText.
                newObject.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(true));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create textfield placeholder
     * <p/>
     * Create a new textfield on the screen with a given placeholder text.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateTextfieldPlaceholder(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        final String text = pipe.readString();
        String placeholder = pipe.readString();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        final EditText newObject = new EditText(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));
        newObject.setTag(R.id.LORVERIA_NUMERIC_TAG, Boolean.valueOf(false));
        newObject.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(false));

        newObject.setSingleLine(true);

        newObject.setText(text);
        newObject.setTextSize(DEFAULT_TEXT_SIZE);
        // The placeholder becomes the hint shown while the field is empty.
        newObject.setHint(placeholder);

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);
        newObject.setOnTouchListener(this);
        newObject.setOnEditorActionListener(this);
        newObject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newObject.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(true));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create textfield placeholder color
     * <p/>
     * Create a new textfield on the screen with a given placeholder text and color assignment.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateTextfieldPlaceholderColor(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        final String text = pipe.readString();
        String placeholder = pipe.readString();
        int color = readColor(pipe);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        final EditText newObject = new EditText(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));
        newObject.setTag(R.id.LORVERIA_NUMERIC_TAG, Boolean.valueOf(false));
        newObject.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(false));

        newObject.setSingleLine(true);

        newObject.setText(text);
        newObject.setTextSize(DEFAULT_TEXT_SIZE);
        newObject.setHint(placeholder);
        // The color applies to the entered text; the hint keeps its default color.
        newObject.setTextColor(color);

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);
        newObject.setOnTouchListener(this);
        newObject.setOnEditorActionListener(this);
        newObject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newObject.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(true));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create textfield placeholder color background
     * <p/>
     * Create a new textfield on the screen with a given placeholder text, color and background assignment.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateTextfieldPlaceholderColorBackground(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        final String text = pipe.readString();
        String placeholder = pipe.readString();
        int color = readColor(pipe);
        int background = readColor(pipe);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        final EditText newObject = new EditText(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));
        newObject.setTag(R.id.LORVERIA_NUMERIC_TAG, Boolean.valueOf(false));
        newObject.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(false));

        newObject.setSingleLine(true);

        newObject.setText(text);
        newObject.setTextSize(DEFAULT_TEXT_SIZE);
        newObject.setHint(placeholder);
        newObject.setTextColor(color);
        // setBackgroundColor replaces the EditText's default background drawable with a plain
        // color.
        newObject.setBackgroundColor(background);

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);
        newObject.setOnTouchListener(this);
        newObject.setOnEditorActionListener(this);
        newObject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newObject.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(true));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create textfield value
     * <p/>
     * Create a new textfield to show a number value on the screen.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateTextfieldValue(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        int value = pipe.readWord();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        final EditText newObject = new EditText(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));
        // Numeric field: its text comes from the number, and UPDATE_TEXT leaves it alone while
        // UPDATE_VALUE replaces it.
        newObject.setTag(R.id.LORVERIA_NUMERIC_TAG, Boolean.valueOf(true));
        newObject.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(false));

        newObject.setSingleLine(true);

        newObject.setText(String.valueOf(value));
        newObject.setTextSize(DEFAULT_TEXT_SIZE);

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);
        // setRawInputType asks for a number keyboard without installing a key listener, so typed
        // text is only checked when onEditorAction parses it.
        newObject.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        newObject.setOnTouchListener(this);
        newObject.setOnEditorActionListener(this);
        newObject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newObject.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(true));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create textfield value placeholder
     * <p/>
     * Create a new textfield on the screen with a given placeholder text to show a number value.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateTextfieldValuePlaceholder(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        int value = pipe.readWord();
        // The placeholder string follows the value word in this command.
        String placeholder = pipe.readString();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        final EditText newObject = new EditText(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));
        newObject.setTag(R.id.LORVERIA_NUMERIC_TAG, Boolean.valueOf(true));
        newObject.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(false));

        newObject.setSingleLine(true);

        newObject.setText(String.valueOf(value));
        newObject.setTextSize(DEFAULT_TEXT_SIZE);
        newObject.setHint(placeholder);

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);
        newObject.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        newObject.setOnTouchListener(this);
        newObject.setOnEditorActionListener(this);
        newObject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newObject.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(true));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create textfield value placeholder color
     * <p/>
     * Create a new textfield on the screen with a given placeholder text to show a number value and with a color assignment.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateTextfieldValuePlaceholderColor(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        int value = pipe.readWord();
        String placeholder = pipe.readString();
        // Field order is x, y, width, value, placeholder, color.
        int color = readColor(pipe);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        final EditText newObject = new EditText(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));
        newObject.setTag(R.id.LORVERIA_NUMERIC_TAG, Boolean.valueOf(true));
        newObject.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(false));

        newObject.setSingleLine(true);

        newObject.setText(String.valueOf(value));
        newObject.setTextSize(DEFAULT_TEXT_SIZE);
        newObject.setHint(placeholder);
        newObject.setTextColor(color);

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);
        newObject.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        newObject.setOnTouchListener(this);
        newObject.setOnEditorActionListener(this);
        newObject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newObject.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(true));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }

    /**
     * Create textfield value placeholder color background
     * <p/>
     * Create a new textfield on the screen with a given placeholder text to show a number value and with a color and background assignment.
     *
     * @param pipe BitPipe available to read from
     */
    private void processCreateTextfieldValuePlaceholderColorBackground(BitPipe pipe) {
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        int value = pipe.readWord();
        String placeholder = pipe.readString();
        int color = readColor(pipe);
        // Two colors are read in order, text then background, each through the shared color cache.
        int background = readColor(pipe);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        final EditText newObject = new EditText(this);
        newObject.setTag(R.id.LORVERIA_VIEW_TAG, new LorveriaViewTag(layout.getChildCount()));
        newObject.setTag(R.id.LORVERIA_NUMERIC_TAG, Boolean.valueOf(true));
        newObject.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(false));

        newObject.setSingleLine(true);

        newObject.setText(String.valueOf(value));
        newObject.setTextSize(DEFAULT_TEXT_SIZE);
        newObject.setHint(placeholder);
        newObject.setTextColor(color);
        newObject.setBackgroundColor(background);

        Typeface typeface = Typeface.createFromAsset(getAssets(), LORVERIA_UI_FONT);
        newObject.setTypeface(typeface);
        newObject.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        newObject.setOnTouchListener(this);
        newObject.setOnEditorActionListener(this);
        newObject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newObject.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(true));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(newObject, params);
    }


    /**
     * End screen
     * <p/>
     * Marks the completion of a screen-sized frame of data.
     *
     * @param pipe BitPipe available to read from
     */
    private void processEndScreen(BitPipe pipe) {
        // Only a recorded screen has work here: closing flushes the buffered stream, the temporary
        // file is renamed to its cache name, and the screen is registered. Clearing cachingScreen
        // stops processMessage from appending later chunks. During replay cachingScreen is already
        // false, so a replayed END_SCREEN does nothing.
        if (cachingScreen) {
            try {
                screenOutputStream.close();
                File f = LorveriaCacheManager.getInstance().getScreenFile(screenNumber);
                boolean success = screenFile.renameTo(f);
                if (!success) {
                    Log.w(TAG, "Error moving file");
                }
                LorveriaCacheManager.getInstance().cacheScreen(screenNumber);
                cachingScreen = false;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }


    // UI Update Views: these commands update the features of UI elements while they are running.

    /**
     * Set visible
     * <p/>
     * Marks the provided view as visible (or not) on the next screen update.
     *
     * @param pipe BitPipe available to read from
     */
    private void processSetVisible(BitPipe pipe) {
        // The id is the child index assigned at creation; getChildAt returns null for an index
        // past the last child, which is only logged.
        int id = pipe.readByte();
        int visible = pipe.readBit();
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        View view = layout.getChildAt(id);
        if (view == null) {
            Log.w(TAG, "No view with id: " + id);
            return;
        }
        // INVISIBLE keeps the view's space in the layout; any nonzero bit shows it again.
        view.setVisibility((visible == 0) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Set enabled
     * <p/>
     * Marks the provided view as enabled (for interaction) on the next screen update. Otherwise it may be grayed out.
     *
     * @param pipe BitPipe available to read from
     */
    private void processSetEnabled(BitPipe pipe) {
        int id = pipe.readByte();
        int enabled = pipe.readBit();
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        View view = layout.getChildAt(id);
        if (view == null) {
            Log.w(TAG, "No view with id: " + id);
            return;
        }
        // A disabled view no longer has its OnTouchListener called by Android, so it sends no
        // touch events.
        view.setEnabled(enabled != 0);
    }

    /**
     * Set events
     * <p/>
     * Control which events are listening to by the given interactive UI element.
     *
     * @param pipe BitPipe available to read from
     */
    private void processEvents(BitPipe pipe) {
        // The mask is a bit set of EVENT_PRESS, EVENT_RELEASE, EVENT_DRAG and EVENT_POSITION
        // checked in onTouch and sendEvent. Example: 11 (1 + 2 + 8) reports presses and releases
        // with positions but no drags.
        int id = pipe.readByte();
        int events = pipe.readByte();
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        View view = layout.getChildAt(id);
        if (view == null) {
            Log.w(TAG, "No view with id: " + id);
            return;
        }
        LorveriaViewTag viewTag = (LorveriaViewTag) view.getTag(R.id.LORVERIA_VIEW_TAG);
        assert (viewTag != null);
        viewTag.setEventMask(events);
    }

    /**
     * Update value without event
     * <p/>
     * Instructs the UI to update a given control value for textfields, switches, sliders, segments, and steppers.
     *
     * @param pipe BitPipe available to read from
     */
    private void processUpdateValue(BitPipe pipe) {
        int id = pipe.readByte();
        int value = pipe.readWord();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        View view = layout.getChildAt(id);
        Log.i(TAG, "processUpdateValue: " + view);

        // An id with no view leaves view null, which matches no branch, so nothing changes.
        if (view instanceof Switch) {
            Switch theSwitch = (Switch) view;
            // Only 1 turns a switch on; 0 and any other value turn it off.
            theSwitch.setChecked((value == 1));
        } else if (view instanceof SeekBar) {
            LorveriaSliderViewTag viewTag = (LorveriaSliderViewTag) view.getTag(R.id.LORVERIA_VIEW_TAG);
            assert (viewTag != null);
            SeekBar theSeekBar = (SeekBar) view;
            // The device value is turned back into zero-based progress through the slider tag.
            theSeekBar.setProgress(viewTag.getSliderValueFromLorveria(value));
        } else if (view instanceof EditText) {
            EditText theEditText = (EditText) view;
            boolean numeric = (boolean) view.getTag(R.id.LORVERIA_NUMERIC_TAG);
            // Text fields take a value only when created as numeric; the change flag is cleared
            // after setText because the watcher sets it during setText.
            if (numeric) {
                theEditText.setText(String.valueOf(value));
                theEditText.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(false));
            }
        } else if (view instanceof LorveriaValueView) {
            LorveriaValueView theValueView = (LorveriaValueView) view;
            theValueView.setValue(value);
        } else if (view instanceof LorveriaTextView) {
            LorveriaTextView theTextView = (LorveriaTextView) view;
            theTextView.setText(Integer.toString(value));
            // Text views get explicit layout sizes from getPreferredSize, so the view is resized
            // to fit the new number.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            Rect bounds = theTextView.getPreferredSize();
            layoutParams.width = bounds.width();
            layoutParams.height = bounds.height();
            theTextView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Update text
     * <p/>
     * Instructs the UI to make a change to a UI control text attribute.
     *
     * @param pipe BitPipe available to read from
     */
    private void processUpdateText(BitPipe pipe) {
        int id = pipe.readByte();
        String newText = pipe.readString();

        Log.v(TAG, "processUpdateText for id: " + id + " to: " + newText);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        View view = layout.getChildAt(id);

        // Switch is checked before Button because Switch is a Button subclass, and both come
        // before the TextView branch because Button and EditText are TextView subclasses;
        // otherwise the general branches would catch them.
        if (view instanceof LorveriaTextView) {
            LorveriaTextView theTextView = (LorveriaTextView) view;
            theTextView.setText(newText);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            Rect bounds = theTextView.getPreferredSize();
            layoutParams.width = bounds.width();
            layoutParams.height = bounds.height();
            theTextView.setLayoutParams(layoutParams);
        } else if (view instanceof Switch) {
            Switch theSwitch = (Switch) view;
            theSwitch.setText(newText);
        } else if (view instanceof Button) {
            Button theButton = (Button) view;
            theButton.setText(newText);
        } else if (view instanceof EditText) {
            EditText theEditText = (EditText) view;
            boolean numeric = (boolean) view.getTag(R.id.LORVERIA_NUMERIC_TAG);
            // Numeric fields ignore text updates; their contents change only through UPDATE_VALUE.
            if (!numeric) {
                theEditText.setText(newText);
                theEditText.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(false));
            }
        } else if (view instanceof TextView) {
            TextView theTextView = (TextView) view;
            theTextView.setText(newText);
        }
    }

    /**
     * Update X
     * <p/>
     * Instruct the UI to update the x position of a given control
     *
     * @param pipe BitPipe available to read from
     */
    private void processUpdateX(BitPipe pipe) {
        int id = pipe.readByte();
        int x = readX(pipe);

        Log.v(TAG, "processUpdateX for id: " + id + " to X: " + x);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        View view = layout.getChildAt(id);
        if (view == null) {
            Log.w(TAG, "No view with id: " + id);
            return;
        }

        // The view moves by changing its left margin; setLayoutParams schedules a new layout pass.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.leftMargin = x;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Update Y
     * <p/>
     * Instruct the UI to update the y position of a given control.
     *
     * @param pipe BitPipe available to read from
     */
    private void processUpdateY(BitPipe pipe) {
        int id = pipe.readByte();
        int y = readY(pipe);

        Log.v(TAG, "processUpdateY for id: " + id + " to Y: " + y);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        View view = layout.getChildAt(id);
        if (view == null) {
            Log.w(TAG, "No view with id: " + id);
            return;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.topMargin = y;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Update Width
     * <p/>
     * Instruct the UI to update the width of a given control.
     *
     * @param pipe BitPipe available to read from
     */
    private void processUpdateWidth(BitPipe pipe) {
        int id = pipe.readByte();
        int width = readWidth(pipe);

        Log.v(TAG, "processUpdateWidth for id: " + id + " to width: " + width);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        View view = layout.getChildAt(id);
        if (view == null) {
            Log.w(TAG, "No view with id: " + id);
            return;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);

        // LorveriaRect draws from its own stored width, so that value is updated along with the
        // layout params.
        if (view instanceof LorveriaRect) {
            LorveriaRect lorveriaRect = (LorveriaRect) view;
            lorveriaRect.setRectWidth(width);
        }

    }

    /**
     * Update Height
     * <p/>
     * Instruct the UI to update the height of a given control.
     *
     * @param pipe BitPipe available to read from
     */
    private void processUpdateHeight(BitPipe pipe) {
        int id = pipe.readByte();
        int height = readHeight(pipe);

        Log.v(TAG, "processUpdateHeight for id: " + id + " to height: " + height);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        View view = layout.getChildAt(id);
        if (view == null) {
            Log.w(TAG, "No view with id: " + id);
            return;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);

        // The stored rect height is kept in step with the layout height, as in processUpdateWidth.
        if (view instanceof LorveriaRect) {
            LorveriaRect lorveriaRect = (LorveriaRect) view;
            lorveriaRect.setRectHeight(height);
        }
    }

    /**
     * Update Origin
     * <p/>
     * Instruct the UI to update the origin of a given control.
     *
     * @param pipe BitPipe available to read from
     */
    private void processUpdateOrigin(BitPipe pipe) {
        int id = pipe.readByte();
        // X and y are read in that order, each through its own cache.
        int x = readX(pipe);
        int y = readY(pipe);

        Log.v(TAG, "processUpdateOrigin for id: " + id + " to: " + x + "," + y);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        View view = layout.getChildAt(id);
        if (view == null) {
            Log.w(TAG, "No view with id: " + id);
            return;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Update Size
     * <p/>
     * Instruct the UI to update the size of a given control.
     *
     * @param pipe BitPipe available to read from
     */
    private void processUpdateSize(BitPipe pipe) {
        int id = pipe.readByte();
        int width = readWidth(pipe);
        int height = readHeight(pipe);

        Log.v(TAG, "processUpdateSize for id: " + id + " to: " + width + " x " + height);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        View view = layout.getChildAt(id);
        if (view == null) {
            Log.w(TAG, "No view with id: " + id);
            return;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);

        // Both stored rect dimensions follow the new layout size.
        if (view instanceof LorveriaRect) {
            LorveriaRect lorveriaRect = (LorveriaRect) view;
            lorveriaRect.setRectWidth(width);
            lorveriaRect.setRectHeight(height);
        }
    }

    /**
     * Update Rectangle
     * <p/>
     * Instruct the UI to update the origin and size of a given control.
     *
     * @param pipe BitPipe available to read from
     */
    private void processUpdateRect(BitPipe pipe) {
        // Reads x, y, width and height in that order, each through its own cache, and applies them
        // in one setLayoutParams call.
        int id = pipe.readByte();
        int x = readX(pipe);
        int y = readY(pipe);
        int width = readWidth(pipe);
        int height = readHeight(pipe);

        Log.v(TAG, "processUpdateRect for id: " + id + " to: " + x + "," + y + " " + width + " x " + height);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);

        View view = layout.getChildAt(id);
        if (view == null) {
            Log.w(TAG, "No view with id: " + id);
            return;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        layoutParams.width = width;
        layoutParams.height = height;

        view.setLayoutParams(layoutParams);

        if (view instanceof LorveriaRect) {
            LorveriaRect lorveriaRect = (LorveriaRect) view;
            lorveriaRect.setRectWidth(width);
            lorveriaRect.setRectHeight(height);
        }
    }

    /**
     * Update Color
     * <p/>
     * Instruct the UI to update the color of a given control.
     *
     * @param pipe BitPipe available to read from
     */
    private void processUpdateColor(BitPipe pipe) {
        int id = pipe.readByte();
        int color = readColor(pipe);

        Log.v(TAG, "processUpdateColor to: " + color + " (" + Integer.toHexString(color) + ")");

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        View view = layout.getChildAt(id);
        if (view == null) {
            Log.w(TAG, "No view with id: " + id);
            return;
        }

        // Buttons, switches included, get both the text color and a new outline. LorveriaTextView
        // and other TextViews get only a text color, rects and gradients their fill color, and any
        // view matching no branch gets the color as its background.
        if (view instanceof Button) {
            ((Button) view).setTextColor(color);
            view.setBackground(createButtonBorder(color));
        } else if (view instanceof LorveriaTextView) {
            LorveriaTextView lorveriaTextView = (LorveriaTextView) view;
            lorveriaTextView.setTextColor(color);
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextColor(color);
        } else if (view instanceof LorveriaRect || view instanceof LorveriaGradient) {
            LorveriaRect rectView = (LorveriaRect) view;
            rectView.setRectColor(color);
        } else {
            view.setBackgroundColor(color);
        }
    }

    /**
     * Update Color2
     * <p/>
     * Instruct the UI to update the end color of a given color gradient control.
     *
     * @param pipe BitPipe available to read from
     */
    private void processUpdateColor2(BitPipe pipe) {
        int id = pipe.readByte();
        int color = readColor(pipe);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        View view = layout.getChildAt(id);

        // Only gradient views have an end color; for any other id the color is still read, which
        // keeps the stream and the color cache in step.
        if (view instanceof LorveriaGradient) {
            LorveriaGradient gradientView = (LorveriaGradient) view;
            gradientView.setEndColor(color);

        }
    }


    // Cloud Socket Messages: control socket access from the UI on the mobile side.

    /**
     * Connect to IP v4 address
     * <p/>
     * Connect to a new socket with specified IP v4 address and port
     *
     * @param pipe BitPipe available to read from
     */
    private void processConnectIPv4(BitPipe pipe) {
        // The address is read as one value with readInt and handed to LorveriaSocket together with
        // the port and the slot number.
        final int socketNumber = pipe.readBits(2);
        long ip = pipe.readInt();
        int port = readPort(pipe);

        try {
            final LorveriaSocket lorveriaSocket = new LorveriaSocket(ip, port, socketNumber);

            // Listener callbacks report back over Bluetooth: connected and disconnected become
            // CloudConnectedMessage and CloudErrorMessage frames, and received data is queued and
            // forwarded within the device's credit.
            lorveriaSocket.setOnCloudEventListener(new LorveriaSocket.CloudEventListener() {
                @Override
                public void onConnected(LorveriaSocket lorveriaCloud) {
                    Log.v(TAG, "IPv4 Connected");
                    CloudConnectedMessage message = new CloudConnectedMessage(lorveriaCloud.getSocketNumber());
                    writeWithRetries(message.toBytes());
                }

                @Override
                public void onDisconnected(LorveriaSocket lorveriaCloud) {
                    Log.v(TAG, "IPv4 Disconnected");
                    CloudErrorMessage message = new CloudErrorMessage(lorveriaCloud.getSocketNumber());
                    writeWithRetries(message.toBytes());
                }

                @Override
                public void onDataReceived(LorveriaSocket lorveriaCloud, byte[] data) {
                    Log.v(TAG, "IPv4 Data Received: " + data.length);
                    LorveriaByteQueue byteQueue = cloudByteQueues[socketNumber];
                    try {
                        byteQueue.push(data);
                        sendWaitingSocketData(socketNumber);
                    } catch (LorveriaByteQueue.LorveriaQueueException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
            // The slot is filled only after start returns; if an IOException is thrown, the slot
            // is left as it was and the error is only logged.
            lorveriaSocket.start();
            sockets[socketNumber] = lorveriaSocket;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Connect to IP v6 address
     * <p/>
     * Reads the socket number, IP v6 address and port; no connection is made.
     *
     * @param pipe BitPipe available to read from
     */
    private void processConnectIPv6(BitPipe pipe) {
        // The fields are read only to keep the pipe aligned for the next command; nothing is
        // reported back to the device.
        int socketNumber = pipe.readBits(2);
        long addressPart1 = pipe.readWord();
        long addressPart2 = pipe.readWord();
        long addressPart3 = pipe.readWord();
        long addressPart4 = pipe.readWord();
        int port = readPort(pipe);
    }

    /**
     * Connect to host address
     * <p/>
     * Connect to a new socket with specified host address and port
     *
     * @param pipe BitPipe available to read from
     */
    private void processConnectHost(BitPipe pipe) {
        final int socketNumber = pipe.readBits(2);
        assert (socketNumber < MAX_SOCKET_NUM);

        String host = pipe.readString();
        final int port = readPort(pipe);

        Log.v(TAG, "ConnectHost: " + socketNumber + " host: " + host + ":" + port);

        final LorveriaSocket lorveriaSocket = new LorveriaSocket(host, port, socketNumber);
        lorveriaSocket.setOnCloudEventListener(new LorveriaSocket.CloudEventListener() {
            @Override
            public void onConnected(LorveriaSocket lorveriaCloud) {
                Log.v(TAG, "Host Connected");
                CloudConnectedMessage message = new CloudConnectedMessage(lorveriaCloud.getSocketNumber());
                writeWithRetries(message.toBytes());
            }

            @Override
            public void onDisconnected(LorveriaSocket lorveriaCloud) {
                Log.v(TAG, "Host Disconnected");
                CloudErrorMessage message = new CloudErrorMessage(lorveriaCloud.getSocketNumber());
                writeWithRetries(message.toBytes());
            }

            @Override
            public void onDataReceived(LorveriaSocket lorveriaCloud, byte[] data) {
                Log.v(TAG, "Host Data Received: " + data.length);
                // The queue is indexed by the slot captured when the socket was opened, not by the
                // callback's socket argument.
                LorveriaByteQueue byteQueue = cloudByteQueues[socketNumber];
                try {
                    byteQueue.push(data);
                    sendWaitingSocketData(socketNumber);
                } catch (LorveriaByteQueue.LorveriaQueueException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
        lorveriaSocket.start();
        sockets[socketNumber] = lorveriaSocket;
    }

    /**
     * Socket Send
     * <p/>
     * Send data via an already connected socket
     *
     * @param pipe BitPipe available to read from
     */
    private void processSocketSend(BitPipe pipe) {
        final int socketNumber = pipe.readBits(2);
        assert (socketNumber < MAX_SOCKET_NUM);
        // available is fresh credit from the device, added before the data is sent.
        final short available = pipe.readByte();
        final byte[] data = readData(pipe);

        // Update the amount of receive buffer space Lorveria has available
        synchronized (this) {
            cloudReceiveAvailable += available;
        }

        Log.v(TAG, "SocketSend: " + socketNumber + " available: " + available + " data: " + data.length);

        // The send runs on the serial background executor; Android forbids network calls on the
        // main thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                LorveriaSocket lorveriaSocket = sockets[socketNumber];
                try {
                    lorveriaSocket.sendData(data, available);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    // A send failure is reported with a single write, without retries, and the
                    // socket is then closed.
                    CloudErrorMessage message = new CloudErrorMessage(socketNumber);
                    write(message.toBytes());
                    lorveriaSocket.close();
                }
            }
        });
    }

    /**
     * Socket Receive
     * <p/>
     * Request that we send back some or all of the queued received data for the given socket
     *
     * @param pipe BitPipe available to read from
     */
    private void processSocketReceive(BitPipe pipe) {
        final int socketNumber = pipe.readBits(2);
        assert (socketNumber < MAX_SOCKET_NUM);

        short available = pipe.readByte();

        Log.v(TAG, "SocketReceive: " + socketNumber + " available: " + available);

        // Update the amount of receive buffer space Lorveria has available
        synchronized (this) {
            cloudReceiveAvailable += available;
        }

        // New credit may release data already waiting in the queue. Example: with 0 credit and 50
        // bytes queued, a grant of 30 sends 30 bytes and leaves 20 queued.
        sendWaitingSocketData(socketNumber);

    }

    /**
     * Socket Close
     * <p/>
     * Request that we close the indicated socket
     *
     * @param pipe BitPipe available to read from
     */
    private void processSocketClose(BitPipe pipe) {
        final int socketNumber = pipe.readBits(2);
        assert (socketNumber < MAX_SOCKET_NUM);

        Log.v(TAG, "SocketClose: " + socketNumber);
        LorveriaByteQueue byteQueue = cloudByteQueues[socketNumber];
        byteQueue.empty(); // Makes sure that the queue is empty prior to closing down the socket

        // The close runs on the same serial executor as sends, so a send queued earlier for this
        // slot runs before it.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                LorveriaSocket lorveriaSocket = sockets[socketNumber];
                lorveriaSocket.close();
            }
        });
    }

    /**
     * Synchronized on the activity, the monitor that also guards the credit updates, so queue pops
     * and credit changes from socket callbacks and the UI thread do not interleave. It sends one
     * frame of at most the current credit and leaves the rest queued. Example: credit 200 and 300
     * bytes queued sends 200, leaving credit 0 and 100 bytes queued.
     */
    private synchronized void sendWaitingSocketData(int socketNumber) {
        LorveriaByteQueue byteQueue = cloudByteQueues[socketNumber];

        Log.v(TAG, "sendWaitingSocketData socket: " + socketNumber + " available: " + cloudReceiveAvailable + " queued: " + byteQueue.getNumberOfEntries());

        // See if we have any to send back
        try {
            if (0 != cloudReceiveAvailable && 0 < byteQueue.getNumberOfEntries()) {
                int sendAmount = Math.min(cloudReceiveAvailable, byteQueue.getNumberOfEntries());
                byte data[] = byteQueue.pop(sendAmount);
                CloudReceiveMessage message = new CloudReceiveMessage(socketNumber, data);
                writeWithRetries(message.toBytes());
                Log.v(TAG, "Sent " + data.length + " data bytes");
                cloudReceiveAvailable -= sendAmount;
            }
        } catch (LorveriaByteQueue.LorveriaQueueException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Eight-byte little-endian frame: length, event code, cached flag, a zero byte, then the
     * 32-bit image mask.
     */
    private class ShowScreenMessage {
        private LorveriaMessage eventCode = LorveriaMessage.SHOW_SCREEN_EVENT;
        private byte frameLength = 8;
        public byte cached = 0;
        public int imageMask = 0;

        public ShowScreenMessage() {
        }

        public byte[] toBytes() {
            ByteBuffer bb = ByteBuffer.allocate(frameLength);

            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(frameLength);
            bb.put(eventCode.eventCode);
            bb.put(cached);
            bb.put((byte) 0);
            bb.putInt(imageMask);

            bb.flip();
            return bb.array();
        }
    }

    /**
     * Event frame laid out as length, event code, view id, type, 16-bit value, string length,
     * string bytes with a 0 terminator, x, y, then color as blue, green, red, alpha; multi-byte
     * fields are little-endian. The 15 fixed bytes are 1 + 1 + 1 + 1 + 2 + 1 + 2 + 2 + 4.
     */
    private class EventMessage {
        private LorveriaMessage eventCode = LorveriaMessage.CONTROL_EVENT;
        private boolean sendPosition = false;

        public byte id;
        public byte type;
        public short value;
        public short x = 0;
        public short y = 0;
        public int color;
        public CharSequence text = null;
        private byte frameLength = 15; // size without the string

        public EventMessage() {
        }

        @Override
        public String toString() {
            return "Event id: " + id + " type: " + type + " value: " + value + " at " + x + "," + y + " color: " + Integer.toHexString(color) + " text '" + text + "'";
        }

        public byte[] toBytes() {
            byte length = frameLength;
            // Example: the text hi adds 3 bytes, making an 18-byte frame whose string length byte
            // is 3. The total has to fit the single length byte, which limits text to 239
            // characters.
            if ((text != null) && (0 != text.length())) {
                length += text.length() + 1; // String characters plus the terminator
            }
            ByteBuffer bb = ByteBuffer.allocate(length & 0xFF);

            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(length);
            bb.put(eventCode.eventCode);
            bb.put(id);
            bb.put(type);
            bb.putShort(value);

            // String length
            if ((text != null) && (text.length() != 0)) {
                assert text.length() < 254;
                bb.put((byte) (text.length() + 1));

                // Convert to bytes in order to avoid any low ASCII characters being blanked out
                for (int i = 0; i < text.length(); i++) {
                    // Each char is narrowed to its low eight bits, so only characters below 256
                    // survive unchanged.
                    bb.put((byte) text.charAt(i));
                }
                bb.put((byte) 0);   // String null terminator
            } else {
                // An empty string is sent as a zero length byte with no terminator.
                bb.put((byte) 0);
            }

            bb.putShort(x);
            bb.putShort(y);

            byte red = (byte) Color.red(color);
            byte green = (byte) Color.green(color);
            byte blue = (byte) Color.blue(color);
            byte alpha = (byte) Color.alpha(color);

            bb.put(blue);
            bb.put(green);
            bb.put(red);
            bb.put(alpha);
            bb.flip();
            return bb.array();
        }
    }

    /**
     * Nine-byte start frame: length, event code, the virtual width and height as little-endian
     * shorts (320 and 568, not the real pixel size), then the internetAccess, appVersion and
     * deviceType bytes.
     */
    private class StartMessage {
        private LorveriaMessage eventCode = LorveriaMessage.START_V_0_EVENT;
        private byte frameLength = 9;
        private short screenWidth = VIRTUAL_SCREEN_WIDTH;
        private short screenHeight = VIRTUAL_SCREEN_HEIGHT;
        private byte internetAccess = 1;
        private byte appVersion = APP_VERSION;
        private byte deviceType = 2;

        public StartMessage() {
        }

        public byte[] toBytes() {
            ByteBuffer bb = ByteBuffer.allocate(frameLength);

            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(frameLength);
            bb.put(eventCode.eventCode);
            bb.putShort(screenWidth);
            bb.putShort(screenHeight);
            bb.put(internetAccess);
            bb.put(appVersion);
            bb.put(deviceType);

            bb.flip();
            return bb.array();
        }
    }

    /**
     * Base for socket status frames: three bytes of length, event code and socket number;
     * subclasses change frameLength and extend toBytes.
     */
    private abstract class CloudMessage {
        protected LorveriaMessage eventCode;
        protected int id;
        protected byte frameLength;

        public CloudMessage(LorveriaMessage eventCode, int id) {
            this.eventCode = eventCode;
            this.id = id;
            this.frameLength = 3;
        }

        public byte[] toBytes() {
            ByteBuffer bb = ByteBuffer.allocate(frameLength);

            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(frameLength);
            bb.put(eventCode.eventCode);
            bb.put((byte) id);

            bb.flip();
            return bb.array();
        }

    }

    private class CloudConnectedMessage extends CloudMessage {
        public CloudConnectedMessage(int id) {
            super(LorveriaMessage.SOCKET_CONNECTED_EVENT, id);
        }
    }

    /**
     * Five bytes: the base three plus the fixed code 58 as a little-endian short.
     */
    private class CloudErrorMessage extends CloudMessage {
        public CloudErrorMessage(int id) {
            super(LorveriaMessage.SOCKET_ERROR_EVENT, id);
            frameLength = 5;
        }

        @Override
        public byte[] toBytes() {
            short code = 58;
            ByteBuffer bb = ByteBuffer.allocate(frameLength);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(frameLength);
            bb.put(eventCode.eventCode);
            bb.put((byte) id);
            bb.putShort(code);
            bb.flip();
            return bb.array();
        }
    }

    /**
     * The length is data.length + 3 stored in one byte and unmasked with & 0xFF when allocating,
     * so up to 252 data bytes fit. Example: 50 data bytes give a 53-byte frame.
     */
    private class CloudReceiveMessage extends CloudMessage {
        private byte data[];

        public CloudReceiveMessage(int id, byte[] data) {
            super(LorveriaMessage.SOCKET_RECEIVE_EVENT, id);
            frameLength = (data != null) ? (byte) (data.length + 3) : 0;
            this.data = data;
        }

        @Override
        public byte[] toBytes() {
            ByteBuffer bb = ByteBuffer.allocate(frameLength & 0xFF);

            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(frameLength);
            bb.put(eventCode.eventCode);
            bb.put((byte) id);
            bb.put(data);

            bb.flip();
            return bb.array();
        }
    }


    // Validation and support functions

    /**
     * Reset the color cache to the default colors (e.g., black, white, gray, blue, etc.).
     */
    private void resetColorCache() {
        // Slots 0 to 8 hold opaque black, white, gray, blue, red, yellow, green, cyan and magenta
        // in that order; slots 9 to 15 hold -1, which reads as 0xFFFFFFFF, opaque white. The
        // sender's cache has to start from the same seeds.
        Arrays.fill(colorCache, -1);
        colorCache[0] = 0xFF000000;
        colorCache[1] = 0xFFFFFFFF;
        colorCache[2] = 0xFF888888;
        colorCache[3] = 0xFF0000FF;
        colorCache[4] = 0xFFFF0000;
        colorCache[5] = 0xFFFFFF00;
        colorCache[6] = 0xFF00FF00;
        colorCache[7] = 0xFF00FFFF;
        colorCache[8] = 0xFFFF00FF;
    }

    /**
     * Slots 0 to 7 get multiples of 40 (320 / 8), that is 0, 40 up to 280; slot 8 gets
     * screenWidth; slots 9 to 15 stay -1.
     */
    private void resetXCache() {
        Arrays.fill(xCache, -1);

        int x = 0;
        int offset = VIRTUAL_SCREEN_WIDTH / 8;

        for (int i = 0; i < 8; i++) {
            xCache[i] = x;
            x += offset;
        }
        xCache[8] = screenWidth;
    }

    /**
     * 568 / 8 is 71, so slots 0 to 7 hold 0, 71 up to 497; slot 8 gets screenHeight; the rest stay
     * -1.
     */
    private void resetYCache() {
        Arrays.fill(yCache, -1);

        int y = 0;
        int offset = VIRTUAL_SCREEN_HEIGHT / 8;

        for (int i = 0; i < 8; i++) {
            yCache[i] = y;
            y += offset;
        }
        yCache[8] = screenHeight;
    }

    /**
     * Seeds 1, 320 and 40 in slots 0 to 2; slots 3 to 7 stay -1.
     */
    private void resetWidthCache() {
        Arrays.fill(widthCache, -1);
        widthCache[0] = 1;
        widthCache[1] = VIRTUAL_SCREEN_WIDTH;
        widthCache[2] = VIRTUAL_SCREEN_WIDTH / 8;
    }

    /**
     * Seeds 1, 568 and 71 in slots 0 to 2; slots 3 to 7 stay -1.
     */
    private void resetHeightCache() {
        Arrays.fill(heightCache, -1);

        heightCache[0] = 1;
        heightCache[1] = VIRTUAL_SCREEN_HEIGHT;
        heightCache[2] = VIRTUAL_SCREEN_HEIGHT / 8;
    }

    /**
     * Called at each SHOW_SCREEN so cache indices start again from known seeds.
     */
    private void resetCaches() {
        resetColorCache();
        resetHeightCache();
        resetWidthCache();
        resetXCache();
        resetYCache();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every view given this listener carries a LorveriaViewTag; its event mask decides what is
        // sent.
        LorveriaViewTag viewTag = (LorveriaViewTag) v.getTag(R.id.LORVERIA_VIEW_TAG);
        assert (viewTag != null);

        // Touching any control other than a text field dismisses the keyboard and clears focus.
        if (!(v instanceof EditText)) {
            hideSoftKeyboard();
            clearFocus();
        }

        boolean returnValue = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Image touches always send a press, whatever the mask: the touch is mapped
                // through the inverse image matrix into bitmap pixel coordinates and sent with the
                // color of that pixel. sendEvent scales those coordinates only if the position bit
                // is set.
                if (v instanceof ImageView) {
                    ImageView imageView = (ImageView) v;
                    Matrix inverse = new Matrix();
                    imageView.getImageMatrix().invert(inverse);
                    float[] touchPoint = new float[2];
                    touchPoint[0] = event.getX();
                    touchPoint[1] = event.getY();
                    inverse.mapPoints(touchPoint);

                    int x = (int) touchPoint[0];
                    int y = (int) touchPoint[1];

                    BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    int pixel = bitmap.getPixel(x, y);
                    Log.v(TAG, "Pixel " + Integer.toHexString(pixel)
                                    + " color: r=" + Integer.toHexString(Color.red(pixel))
                                    + " g=" + Integer.toHexString(Color.green(pixel))
                                    + " b=" + Integer.toHexString(Color.blue(pixel))
                                    + " alpha: " + Integer.toHexString(Color.alpha(pixel))
                    );

                    sendEvent(viewTag, EVENT_PRESS, (short) 0, x, y, pixel, null);
                } else if ((viewTag.getEventMask() & EVENT_PRESS) != 0 || (v instanceof Button)) {
                    sendEvent(viewTag, EVENT_PRESS, (short) 1, event.getX(), event.getY(), 0, null);
                    // Any mask bit above EVENT_PRESS makes the listener return true for the down
                    // event, claiming the gesture so later move and up events keep reaching this
                    // view even when it would not consume touches itself. Example: mask 1 returns
                    // false, mask 3 or 5 returns true.
                    if (EVENT_PRESS < viewTag.getEventMask()) {
                        returnValue = true; // Indicates that this will hang onto events to permit dragging
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if ((viewTag.getEventMask() & EVENT_RELEASE) != 0) {
                    sendEvent(viewTag, EVENT_RELEASE, (short) 0, event.getX(), event.getY(), 0, null);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if ((viewTag.getEventMask() & EVENT_DRAG) != 0) {
                    // Make sure too many events aren't being fired unnecessarily; send every 250 ms
                    long millis = System.currentTimeMillis();
                    if (250 < millis - viewTag.getLastDragEventSent()) {
                        // Send drag event at the rate above
                        Log.v(TAG, "Send at: " + millis);
                        sendEvent(viewTag, EVENT_DRAG, (short) 1, event.getX(), event.getY(), 0, null);
                        viewTag.setLastDragEventSent(millis);
                    }
                }
                break;
        }
        return returnValue;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        LorveriaViewTag viewTag = (LorveriaViewTag) buttonView.getTag(R.id.LORVERIA_VIEW_TAG);
        assert (viewTag != null);

        Log.v(TAG, "onCheckChanged: " + isChecked);
        // Fires for user toggles and for any setChecked call that changes the state, sending 1 or
        // 0.
        sendEvent(viewTag, EVENT_VALUE, (isChecked ? (short) 1 : (short) 0), 0, 0, 0, null);
    }

    /**
     * Progress changes during a drag are not reported; only the final value is sent on release.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        LorveriaSliderViewTag viewTag = (LorveriaSliderViewTag) seekBar.getTag(R.id.LORVERIA_VIEW_TAG);
        assert (viewTag != null);

        int progress = seekBar.getProgress();
        Log.v(TAG, "SeekBar stopped: " + progress);
        // The tag maps zero-based progress back into the device's min-to-max range before sending.
        sendEvent(viewTag, EVENT_VALUE, viewTag.getLorveriaValueFromSlider(progress), 0, 0, 0, null);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        LorveriaViewTag viewTag = (LorveriaViewTag) v.getTag(R.id.LORVERIA_VIEW_TAG);
        assert (viewTag != null);

        Log.v(TAG, "onEditorAction actionId: " + actionId);

        // Only Done or Next after an actual change sends anything; other actions and unchanged
        // fields are ignored, and returning false leaves the IME's default handling in place.
        boolean changed = (boolean) v.getTag(R.id.LORVERIA_TEXTCHANGED_TAG);
        if (changed && ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT))) {
            boolean numeric = (boolean) v.getTag(R.id.LORVERIA_NUMERIC_TAG);
            Log.v(TAG, "onEditorAction id: " + viewTag.getId() + " numeric: " + numeric);
            if (numeric) { // Numeric
                // Numeric parsing with fallbacks: 123 sends 123, 40000 sends -1, -40000 sends 0,
                // and unparsable text such as an empty field sends -1.
                int value = -1;
                try {
                    value = Integer.parseInt(v.getText().toString());
                    if (Short.MAX_VALUE < value)
                        value = -1;
                    if (value < Short.MIN_VALUE)
                        value = 0;
                } catch (NumberFormatException e) {
                    Log.w(TAG, e.getMessage());
                } finally {
                    sendEvent(viewTag, EVENT_VALUE, (short) value, 0, 0, 0, ""); // Sent even when the value couldn't be parsed
                }
            } else {    // String editor
                sendEvent(viewTag, EVENT_VALUE, (short) 0, 0, 0, 0, v.getText());
            }
            // Clearing the flag means pressing Done again without editing sends nothing.
            v.setTag(R.id.LORVERIA_TEXTCHANGED_TAG, Boolean.valueOf(false));
        }
        return false;
    }

    /**
     * sendEvent transmits an event to Lorveria.
     * <p/>
     * If the event mask doesn't allow position information, this value will be sent as 0.
     * Null or empty text means no string data is sent.
     * If the event mask includes position events, the position is included.
     *
     * @param viewTag   This is the view tag that specifies the basics of the view
     * @param type      This is the type of event being sent
     * @param value     This is the value associated with the event (if any)
     * @param x         This is the x location of the event (screen coordinate, scaled to virtual)
     * @param y         This is the y location of the event (screen coordinate, scaled to virtual)
     * @param color     Color associated with the event (if any)
     * @param text      Text data associated with the event (if any)
     */
    private void sendEvent(LorveriaViewTag viewTag,
                           final byte type, short value, float x, float y, int color,
                           CharSequence text) {
        final EventMessage message = new EventMessage();
        // The id is the view's child index narrowed to a byte.
        message.id = (byte) viewTag.getId();
        message.type = type;
        message.value = value;

        message.text = text;
        message.color = color;

        // Positions are scaled back to virtual units only when the mask has EVENT_POSITION;
        // otherwise x and y stay 0. Example: a touch at 540 pixels on a 1080-wide portrait screen
        // is sent as 160.
        if ((viewTag.getEventMask() & EVENT_POSITION) != 0) {
            message.sendPosition = true;
            message.x = (short) scaleVirtualX(x);
            message.y = (short) scaleVirtualY(y);
        }

        message.toBytes();
        // Up to 10 attempts, 10 ms apart, on the serial background executor, so events leave in
        // the order they were raised.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                int retry = 0;
                boolean success;
                do {
                    if (0 != retry) {
                        Log.w(TAG, "Retry SendEvent: " + retry);
                        SystemClock.sleep(10);
                    }
                    success = write(message.toBytes());
                    retry++;
                } while ((!success) && (retry < 10));
            }
        });
    }

    private static final byte EVENT_VALUE = 0;    // A button press or value change event
    private static final byte EVENT_PRESS = 1;    // A press-down / touch event
    private static final byte EVENT_RELEASE = 2;  // A touch-up event
    private static final byte EVENT_DRAG = 4;     // A drag event
    private static final byte EVENT_POSITION = 8; // Position event
    private static final byte EVENT_COLOR = 16;   // Color event

    /**
     * Helper functions
     */
    private void hideSoftKeyboard() {
        // Uses the focused view's window token and does nothing when no view has focus.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void clearFocus() {
        // Requesting focus on the layout takes it away from a focused text field, provided the
        // layout can take focus.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        assert (layout != null);
        layout.requestFocus();
    }

    /**
     * Multiplier applied to every scaled text height, as in 16 × factor × 1.08.
     */
    private static final float LORVERIA_UI_FONT_MULTIPLIER = 1.08f;

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the resource
     * is not found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Vertical pixels per virtual unit. Portrait maps the 568-unit height to screenHeight,
     * landscape maps the 320-unit side to it. Example: screenHeight 1920 gives about 3.38 in
     * portrait and 6.0 in landscape; orientation 0 or 3 gives 1.
     */
    private float scaleYfactor() {
        float factor = 1;
        if (orientation == 1) { // portrait
            factor = (float) (screenHeight) / (float) (VIRTUAL_SCREEN_HEIGHT);
        } else if (orientation == 2) { // landscape
            factor = (float) (screenHeight) / (float) (VIRTUAL_SCREEN_WIDTH);
        }
        return factor;
    }

    /**
     * Horizontal counterpart: screenWidth / 320 in portrait and screenWidth / 568 in landscape.
     */
    private float scaleXfactor() {
        float factor = 1;
        if (orientation == 1) { // portrait
            factor = (float) (screenWidth) / (float) (VIRTUAL_SCREEN_WIDTH);
        } else if (orientation == 2) { // landscape
            factor = (float) (screenWidth) / (float) (VIRTUAL_SCREEN_HEIGHT);
        }
        return factor;
    }

    /**
     * Virtual to pixel, rounded to the nearest pixel. Example: x 160 with screenWidth 1080 in
     * portrait gives 540.
     */
    private int scaleScreenX(int x) {
        int scaledX = Math.round(x);

        if (orientation == 1) { // portrait
            float factor = (float) (screenWidth) / (float) (VIRTUAL_SCREEN_WIDTH);
            scaledX = Math.round((float) x * factor);
        } else if (orientation == 2) { // landscape
            float factor = (float) (screenWidth) / (float) (VIRTUAL_SCREEN_HEIGHT);
            scaledX = Math.round((float) x * factor);
        }

        return scaledX;
    }

    /**
     * Uses scaleYfactor, so its result matches scaleScreenHeight for the same number.
     */
    private int scaleScreenY(int y) {
        int scaledY = Math.round(y);
        float factor = scaleYfactor();
        scaledY = Math.round((float) y * factor);
        return scaledY;
    }

    /**
     * Same factors as scaleScreenX; used for widths from the stream and for bitmap widths.
     */
    private int scaleScreenWidth(int width) {
        int scaledWidth = Math.round(width);

        if (orientation == 1) { // portrait
            float factor = (float) (screenWidth) / (float) (VIRTUAL_SCREEN_WIDTH);
            scaledWidth = Math.round((float) width * factor);
        } else if (orientation == 2) { // landscape
            float factor = (float) (screenWidth) / (float) (VIRTUAL_SCREEN_HEIGHT);
            scaledWidth = Math.round((float) width * factor);
        }

        return scaledWidth;
    }

    private int scaleScreenHeight(int height) {
        int scaledHeight = Math.round(height);

        if (orientation == 1) { // portrait
            float factor = (float) (screenHeight) / (float) (VIRTUAL_SCREEN_HEIGHT);
            scaledHeight = Math.round((float) height * factor);
        } else if (orientation == 2) { // landscape
            float factor = (float) (screenHeight) / (float) (VIRTUAL_SCREEN_WIDTH);
            scaledHeight = Math.round((float) height * factor);
        }
        return scaledHeight;
    }

    /**
     * Pixel to virtual for touch positions, the inverse of scaleScreenX. Example: 541 pixels on a
     * 1080-wide portrait screen gives 160.3, sent as 160.
     */
    private int scaleVirtualX(float x) {
        int scaledX = Math.round(x);

        if (orientation == 1) { // portrait
            float factor = (float) VIRTUAL_SCREEN_WIDTH / (float) screenWidth;
            scaledX = Math.round(x * factor);
        } else if (orientation == 2) { // landscape
            float factor = (float) VIRTUAL_SCREEN_HEIGHT / (float) screenWidth;
            scaledX = Math.round(x * factor);
        }
        return scaledX;
    }

    /**
     * Example: y 960 on a 1920-high portrait screen gives 284.
     */
    private int scaleVirtualY(float y) {
        int scaledY = Math.round(y);

        if (orientation == 1) { // portrait
            float factor = (float) VIRTUAL_SCREEN_HEIGHT / (float) screenHeight;
            scaledY = Math.round(y * factor);
        } else if (orientation == 2) { // landscape
            float factor = (float) VIRTUAL_SCREEN_WIDTH / (float) screenHeight;
            scaledY = Math.round(y * factor);
        }
        return scaledY;
    }

    /**
     * Pixel width to virtual units with the same factors as scaleVirtualX.
     */
    private int scaleVirtualWidth(int width) {
        int scaledWidth = width;

        if (orientation == 1) { // portrait
            float factor = (float) VIRTUAL_SCREEN_WIDTH / (float) screenWidth;
            scaledWidth = Math.round((float) width * factor);
        } else if (orientation == 2) { // landscape
            float factor = (float) VIRTUAL_SCREEN_HEIGHT / (float) screenWidth;
            scaledWidth = Math.round((float) width * factor);
        }

        return scaledWidth;
    }

    private int scaleVirtualHeight(int height) {
        int scaledHeight = height;

        if (orientation == 1) { // portrait
            float factor = (float) VIRTUAL_SCREEN_HEIGHT / (float) screenHeight;
            scaledHeight = Math.round((float) height * factor);
        } else if (orientation == 2) { // landscape
            float factor = (float) VIRTUAL_SCREEN_WIDTH / (float) screenHeight;
            scaledHeight = Math.round((float) height * factor);
        }
        return scaledHeight;
    }

    /**
     * The builder may be prepared on the GATT callback thread; creating and showing the dialog is
     * posted to the UI thread. OK finishes the activity.
     */
    private void showServiceErrorDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("LorveriaForMobile");
        alertDialogBuilder
                .setMessage("The remote device doesn't have the required LorveriaForMobile configuration. Please contact the device manufacturer.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        LorveriaUIActivity.this.finish();
                    }
                });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Reached from processStartMessage when the device reports a library version above
     * APP_VERSION; parsing of that frame stops there.
     */
    private void showVersionErrorDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("LorveriaForMobile");
        alertDialogBuilder
                .setMessage("There is a newer version of LorveriaForMobile, please update to the latest version in the Google Play store to interact with this Lorveria.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        LorveriaUIActivity.this.finish();
                    }
                });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Shown by timerRunnable after the eighth unanswered start frame.
     */
    private void showTimeoutDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("LorveriaForMobile");
        alertDialogBuilder
                .setMessage("The connection request to the Lorveria timed out. Please try again.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        LorveriaUIActivity.this.finish();
                    }
                });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Transparent fill with a 3-pixel stroke in the given color and 25-pixel rounded corners,
     * giving the outlined button look.
     */
    private GradientDrawable createButtonBorder(int color) {
        GradientDrawable border = new GradientDrawable();
        border.setColor(0);
        border.setStroke(3, color);
        border.setCornerRadius(25);
        return border;
    }
}

package com.lorveria.simbleeformobile;

/**
 * Each event has a one-byte code from 0 to 7. The codes must stay distinct so that each event can
 * be told apart.
 */
enum LorveriaMessage {
    NO_EVENT                    ((byte) 0),
    START_V_0_EVENT             ((byte) 1),
    SHOW_SCREEN_EVENT           ((byte) 2),
    CONTROL_EVENT               ((byte) 3),
    SOCKET_CONNECTED_EVENT      ((byte) 4),
    SOCKET_AVAILABLE_EVENT      ((byte) 5),
    SOCKET_RECEIVE_EVENT        ((byte) 6),
    SOCKET_ERROR_EVENT          ((byte) 7);

    public final byte eventCode;

    LorveriaMessage(byte eventCode) {
        this.eventCode = eventCode;
    }
}

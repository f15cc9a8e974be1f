package com.lorveria.utils;

// state of the TCP socket
enum SocketState {
    /**
     * LorveriaSocket assigns only SOCKET_CLOSED, in its host and IP constructors and in close().
     */
    SOCKET_OPENING,
    SOCKET_OPEN,
    SOCKET_CLOSED
}

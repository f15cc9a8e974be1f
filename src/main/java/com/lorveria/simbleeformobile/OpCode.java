package com.lorveria.simbleeformobile;

/**
 * Each constant carries a fixed numeric code from 0 to 54, one per constant with no gaps. The
 * codes must stay unique, because getCode() is the only link between a constant and its number.
 */
enum OpCode {
    NO_OP_CODE(0),
    START(1),
    SHOW_SCREEN(2),
    BEGIN_SCREEN(3),
    CREATE_RECT(4),
    CREATE_RECT_COLOR2(5),
    CREATE_TEXT(6),
    CREATE_TEXT_COLOR(7),
    CREATE_TEXT_COLOR_SIZE(8),
    CREATE_TEXT_VALUE(9),
    CREATE_TEXT_VALUE_COLOR(10),
    CREATE_TEXT_VALUE_COLOR_SIZE(11),
    CREATE_IMAGE_SOURCE(12),
    CREATE_IMAGE(13),
    CREATE_IMAGE_REPEAT(14),
    CREATE_BUTTON(15),
    CREATE_BUTTON_COLOR(16),
    CREATE_BUTTON_COLOR_TYPE(17),
    CREATE_SWITCH(18),
    CREATE_SWITCH_COLOR(19),
    CREATE_SEGMENT(20),
    CREATE_SEGMENT_COLOR(21),
    CREATE_SLIDER(22),
    CREATE_SLIDER_COLOR(23),
    CREATE_STEPPER(24),
    CREATE_STEPPER_COLOR(25),
    CREATE_TEXTFIELD(26),
    CREATE_TEXTFIELD_PLACEHOLDER(27),
    CREATE_TEXTFIELD_PLACEHOLDER_COLOR(28),
    CREATE_TEXTFIELD_PLACEHOLDER_COLOR_BACKGROUND(29),
    CREATE_TEXTFIELD_VALUE(30),
    CREATE_TEXTFIELD_VALUE_PLACEHOLDER(31),
    CREATE_TEXTFIELD_VALUE_PLACEHOLDER_COLOR(32),
    CREATE_TEXTFIELD_VALUE_PLACEHOLDER_COLOR_BACKGROUND(33),
    END_SCREEN(34),
    SET_VISIBLE(35),
    SET_EVENTS(36),
    UPDATE_VALUE(37),
    UPDATE_TEXT(38),
    UPDATE_X(39),
    UPDATE_Y(40),
    UPDATE_WIDTH(41),
    UPDATE_HEIGHT(42),
    UPDATE_ORIGIN(43),
    UPDATE_SIZE(44),
    UPDATE_RECT(45),
    UPDATE_COLOR(46),
    UPDATE_COLOR2(47),
    SOCKET_CONNECT_IPV4(48),
    SOCKET_CONNECT_IPV6(49),
    SOCKET_CONNECT_HOST(50),
    SOCKET_SEND(51),
    SOCKET_RECEIVE(52),
    SOCKET_CLOSE(53),
    /**
     * SET_ENABLED comes last with code 54, after the socket codes, although toString() lists it
     * next to SET_VISIBLE. Its number must not be renumbered to sit beside 35.
     */
    SET_ENABLED(54);

    /**
     * Stored as a short. Every current code fits easily within the short range.
     */
    private final short code;

    OpCode(int opCode) {
        this.code = (short) opCode;
    }

    public short getCode() {
        return this.code;
    }

    /**
     * Returns the readable name followed by the numeric code, for example START gives "Start(1)"
     * and SOCKET_CLOSE gives "Socket Close(53)".
     */
    @Override
    public String toString() {

        String message;
        switch (this) {
            case NO_OP_CODE:
                message = "No opcode";
                break;
            case START:
                message = "Start";
                break;
            case SHOW_SCREEN:
                message = "Show Screen";
                break;
            case BEGIN_SCREEN:
                message = "Begin Screen";
                break;
            case CREATE_RECT:
                message = "Create Rect";
                break;
            case CREATE_RECT_COLOR2:
                message = "Create Rect Color2";
                break;
            case CREATE_TEXT:
                message = "Create Text";
                break;
            case CREATE_TEXT_COLOR:
                message = "Create Text Color";
                break;
            case CREATE_TEXT_COLOR_SIZE:
                message = "Create Text Color Size";
                break;
            case CREATE_TEXT_VALUE:
                message = "Create Text Value";
                break;
            case CREATE_TEXT_VALUE_COLOR:
                message = "Create Text Value Color";
                break;
            case CREATE_TEXT_VALUE_COLOR_SIZE:
                message = "Create Text Value Size";
                break;
            case CREATE_IMAGE_SOURCE:
                message = "Create Image Source";
                break;
            case CREATE_IMAGE:
                message = "Create Image";
                break;
            case CREATE_IMAGE_REPEAT:
                message = "Create Image Repeat";
                break;
            case CREATE_BUTTON:
                message = "Create Button";
                break;
            case CREATE_BUTTON_COLOR:
                message = "Create Button Color";
                break;
            case CREATE_BUTTON_COLOR_TYPE:
                message = "Create Button Color Type";
                break;
            case CREATE_SWITCH:
                message = "Create Switch";
                break;
            case CREATE_SWITCH_COLOR:
                message = "Create Switch Color";
                break;
            case CREATE_SEGMENT:
                message = "Create Segment";
                break;
            case CREATE_SEGMENT_COLOR:
                message = "Create Segment Color";
                break;
            case CREATE_SLIDER:
                message = "Create Slider";
                break;
            case CREATE_SLIDER_COLOR:
                message = "Create Slider Color";
                break;
            case CREATE_STEPPER:
                message = "Create Stepper";
                break;
            case CREATE_STEPPER_COLOR:
                message = "Create Stepper Color";
                break;
            case CREATE_TEXTFIELD:
                message = "Create Textfield";
                break;
            case CREATE_TEXTFIELD_PLACEHOLDER:
                message = "Create Textfield Placeholder";
                break;
            case CREATE_TEXTFIELD_PLACEHOLDER_COLOR:
                message = "Create Textfield Placeholder Color";
                break;
            case CREATE_TEXTFIELD_PLACEHOLDER_COLOR_BACKGROUND:
                message = "Create Textfield Placeholder Color Background";
                break;
            case CREATE_TEXTFIELD_VALUE:
                message = "Create Textfield Value";
                break;
            case CREATE_TEXTFIELD_VALUE_PLACEHOLDER:
                message = "Create Textfield Value Placeholder";
                break;
            case CREATE_TEXTFIELD_VALUE_PLACEHOLDER_COLOR:
                message = "Create Textfield Value Placeholder Color";
                break;
            case CREATE_TEXTFIELD_VALUE_PLACEHOLDER_COLOR_BACKGROUND:
                message = "Create Textfield Value Placeholder Color Background";
                break;
            case END_SCREEN:
                message = "End Screen";
                break;
            case SET_VISIBLE:
                message = "Set Visible";
                break;
            case SET_ENABLED:
                message = "Set Enabled";
                break;
            case SET_EVENTS:
                message = "Set Events";
                break;
            case UPDATE_VALUE:
                message = "Update Value";
                break;
            case UPDATE_TEXT:
                message = "Update Text";
                break;
            case UPDATE_X:
                message = "Update X";
                break;
            case UPDATE_Y:
                message = "Update Y";
                break;
            case UPDATE_WIDTH:
                message = "Update Width";
                break;
            case UPDATE_HEIGHT:
                message = "Update Height";
                break;
            case UPDATE_ORIGIN:
                message = "Update Origin";
                break;
            case UPDATE_SIZE:
                message = "Update Size";
                break;
            case UPDATE_RECT:
                message = "Update Rect";
                break;
            case UPDATE_COLOR:
                message = "Update Color";
                break;
            case UPDATE_COLOR2:
                message = "Update Color2";
                break;
            case SOCKET_CONNECT_IPV4:
                message = "Socket Connect IPv4";
                break;
            case SOCKET_CONNECT_IPV6:
                message = "Socket Connect IPv6";
                break;
            case SOCKET_CONNECT_HOST:
                message = "Socket Connect Host";
                break;
            case SOCKET_SEND:
                message = "Socket Send";
                break;
            case SOCKET_RECEIVE:
                message = "Socket Receive";
                break;
            case SOCKET_CLOSE:
                message = "Socket Close";
                break;
            // Every constant has a case above, so this branch is reached only if a constant is
            // added without a matching case. It would then print "Unknown(n)".
            default:
                message = "Unknown";
                break;

        }
        return message + "(" + code + ")";
    }
}

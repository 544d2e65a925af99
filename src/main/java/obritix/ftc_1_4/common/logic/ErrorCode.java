/*
 * Reply codes shared by client and server, each sent as a single byte. fromCode scans all values
 * in turn and maps any unrecognised byte to FAILURE, so a byte of 9 reads as FAILURE instead of
 * causing an error.
 */
package obritix.ftc_1_4.common.logic;

/**
 * Códigos de resposta, enviados em um byte.
 */
public enum ErrorCode {
    OK(0), FAILURE(1), FILE_NOT_FOUND(2), NO_PERMISSION(3), MAX_CLIENTS_REACHED(4),
    INVALID_PROTOCOL_VERSION(5);

    private final byte code;

    private ErrorCode(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return this.code;
    }

    /**
     * Obtém o código a partir do byte recebido; um byte desconhecido é FAILURE.
     */
    public static ErrorCode fromCode(byte code) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return FAILURE;
    }
}

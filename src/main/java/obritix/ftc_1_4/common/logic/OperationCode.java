/*
 * Operation codes the client writes as one byte, numbered 1 to 6. Unlike ErrorCode, fromCode
 * returns null for an unknown byte such as 0 or 7, and GetOperationState then closes the
 * connection.
 */
package obritix.ftc_1_4.common.logic;

/**
 * Códigos das operações, enviados em um byte pelo cliente.
 */
public enum OperationCode {
    OPEN_READ_ONLY(1), OPEN_READ_WRITE(2), KEEP_ALIVE(3), GET_SIZE(4), GET_POSITION(5), CLOSE(6);

    private final byte code;

    private OperationCode(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return this.code;
    }

    /**
     * Obtém a operação a partir do byte recebido; null para um byte desconhecido.
     */
    public static OperationCode fromCode(byte code) {
        for (OperationCode operation : values()) {
            if (operation.code == code) {
                return operation;
            }
        }
        return null;
    }
}

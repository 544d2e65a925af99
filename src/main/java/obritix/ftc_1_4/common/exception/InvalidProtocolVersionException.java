/*
 * Checked exception the client raises when the server answers the handshake with
 * INVALID_PROTOCOL_VERSION.
 */
package obritix.ftc_1_4.common.exception;

/**
 * Versão de protocolo inválida.
 */
public class InvalidProtocolVersionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Construtor.
     *
     * @param message a mensagem de erro.
     */
    public InvalidProtocolVersionException(String message) {
        super(message);
    }
}

/*
 * Checked exception the client raises when the server answers the handshake with
 * MAX_CLIENTS_REACHED.
 */
package obritix.ftc_1_4.common.exception;

/**
 * Número máximo de clientes atingido.
 */
public class MaxClientsReachedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Construtor.
     *
     * @param message a mensagem de erro.
     */
    public MaxClientsReachedException(String message) {
        super(message);
    }
}

/*
 * Checked exception carrying only a message, used for I/O errors and for any reply other than OK.
 */
package obritix.ftc_1_4.common.exception;

/**
 * Falha na operação.
 */
public class FailureException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Construtor.
     *
     * @param message a mensagem de erro.
     */
    public FailureException(String message) {
        super(message);
    }
}

/*
 * Checked exception the client raises when the server rejects the access key with NO_PERMISSION.
 */
package obritix.ftc_1_4.common.exception;

/**
 * Permissão negada.
 */
public class PermissionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Construtor.
     *
     * @param message a mensagem de erro.
     */
    public PermissionException(String message) {
        super(message);
    }
}

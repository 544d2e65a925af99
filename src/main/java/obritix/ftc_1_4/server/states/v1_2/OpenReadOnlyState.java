package obritix.ftc_1_4.server.states.v1_2;

/**
 * Estado de abertura de arquivo somente de leitura.
 */
public final class OpenReadOnlyState extends OpenState {

    /**
     * Construtor Default.
     * */
    public OpenReadOnlyState() {
        // Passing true makes OpenState request the file channel in read-only mode.
        super(true);
    }
}

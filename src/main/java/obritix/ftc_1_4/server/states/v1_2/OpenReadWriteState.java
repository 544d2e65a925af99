package obritix.ftc_1_4.server.states.v1_2;

/**
 * Estado de abertura de arquivo de leitura e escrita.
 */
public final class OpenReadWriteState extends OpenState {

    /**
     * Construtor Default.
     * */
    public OpenReadWriteState() {
        // Passing false makes OpenState request the file channel with read-write access.
        super(false);
    }
}

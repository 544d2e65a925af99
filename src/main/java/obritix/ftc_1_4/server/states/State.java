package obritix.ftc_1_4.server.states;

import obritix.ftc_1_4.server.Session;

/**
 * Estado de uma sessão, chamado a cada vez que o canal está pronto.
 */
public interface State {
    /**
     * Lê do canal da sessão; false encerra a sessão.
     */
    public abstract boolean read(Session session);

    /**
     * Escreve no canal da sessão; false encerra a sessão.
     */
    public abstract boolean write(Session session);

    /**
     * Indica se o estado espera escrever (true) ou ler (false).
     */
    public abstract boolean isWriting();
}

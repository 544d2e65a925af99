/*
 * Contract for an opened file: a bit mask of supported queries, size, position and close, each
 * reporting problems as FailureException.
 */
package obritix.ftc_1_4.common;

import obritix.ftc_1_4.common.exception.FailureException;

/**
 * Canal de dados de um arquivo aberto.
 */
public interface IDataChannel {
    /**
     * Operações suportadas: bit 1 = tamanho, bit 4 = posição.
     */
    public abstract int supportedOperations();

    public abstract long getSize() throws FailureException;

    public abstract long getPosition() throws FailureException;

    public abstract void close() throws FailureException;
}

package obritix.ftc_1_4.server;

import obritix.ftc_1_4.common.IDataChannel;
import obritix.ftc_1_4.common.exception.FailureException;
import obritix.ftc_1_4.common.exception.PermissionException;

/**
 * Fornecedor dos canais de dados, entregue pelo dono do servidor.
 */
public interface IDataProvider {
    /**
     * Abre o canal do arquivo; null se o arquivo não existe.
     */
    public abstract IDataChannel createFileChannel(Object requester, byte[] fileId,
        boolean readOnly) throws FailureException, PermissionException;
}

/*
 * Pending access grant created by FileServer.registerRequest: it pairs the requester and file id
 * with a random UUID string that serves as the access key. The server stores it under that key
 * until a handshake takes it, then attaches it to the session.
 */
package obritix.ftc_1_4.server;

import java.util.UUID;

/**
 * Requisição de acesso a um arquivo, registrada pelo dono do servidor.
 */
public class FileChannelRequestInfo {

    private final Object requester;
    private final byte[] fileId;
    private final String accessKey;

    /**
     * Construtor; gera a chave de acesso que o cliente apresenta.
     *
     * @param requester quem requisitou o acesso.
     * @param fileId o identificador do arquivo da conexão de controle.
     */
    public FileChannelRequestInfo(Object requester, byte[] fileId) {
        this.requester = requester;
        this.fileId = fileId;
        this.accessKey = UUID.randomUUID().toString();
    }

    public Object getRequester() {
        return this.requester;
    }

    public byte[] getFileId() {
        return this.fileId;
    }

    public String getAccessKey() {
        return this.accessKey;
    }
}

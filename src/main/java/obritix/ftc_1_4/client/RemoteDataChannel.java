/*
 * Client side of the protocol over a blocking socket. open must be called first: it connects,
 * sends the version and access key, and on an OK reply sends the open operation and file id. Every
 * later call writes one operation byte and reads a one-byte reply code; size and position are
 * followed by an eight-byte value. Any refusal or I/O error during open closes the socket and
 * surfaces as an exception, and close releases the socket even when the CLOSE request fails.
 */
package obritix.ftc_1_4.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import obritix.ftc_1_4.common.exception.FailureException;
import obritix.ftc_1_4.common.exception.InvalidProtocolVersionException;
import obritix.ftc_1_4.common.exception.MaxClientsReachedException;
import obritix.ftc_1_4.common.exception.PermissionException;
import obritix.ftc_1_4.common.logic.ErrorCode;
import obritix.ftc_1_4.common.logic.OperationCode;

/**
 * Canal de dados remoto: acessa um arquivo através do servidor de arquivos.
 */
public class RemoteDataChannel implements IRemoteDataChannel {

    private final String host;
    private final int port;
    private final String accessKey;
    private final byte[] fileId;
    private final boolean readOnly;
    /**
     * Socket and streams are created by open and used by every later request.
     */
    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;

    /**
     * Construtor.
     *
     * @param host o endereço do servidor.
     * @param port a porta do servidor.
     * @param accessKey a chave de acesso registrada no servidor.
     * @param fileId o identificador do arquivo.
     * @param readOnly indica se o arquivo deve ser aberto somente para leitura.
     */
    public RemoteDataChannel(String host, int port, String accessKey, byte[] fileId,
        boolean readOnly) {
        this.host = host;
        this.port = port;
        this.accessKey = accessKey;
        this.fileId = fileId;
        this.readOnly = readOnly;
    }

    @Override
    public void open() throws PermissionException, FileNotFoundException, FailureException,
        MaxClientsReachedException, InvalidProtocolVersionException {
        ErrorCode code;
        try {
            this.socket = new Socket(this.host, this.port);
            this.input = new DataInputStream(this.socket.getInputStream());
            this.output = new DataOutputStream(this.socket.getOutputStream());
            // versao do protocolo 1.2 e chave de acesso
            byte[] key = this.accessKey.getBytes(StandardCharsets.UTF_8);
            // Version bytes 1 and 2 are what HandshakeState accepts; the key length travels in one
            // byte, so the key must be at most 255 bytes, and keys from registerRequest are
            // 36-character UUID strings.
            this.output.write(new byte[] {1, 2, (byte) key.length});
            this.output.write(key);
            // fromCode maps any unknown reply byte to FAILURE, which ends in the default branch
            // below.
            code = ErrorCode.fromCode(this.input.readByte());
            if (code.equals(ErrorCode.OK)) {
                OperationCode operation = this.readOnly ? OperationCode.OPEN_READ_ONLY
                    : OperationCode.OPEN_READ_WRITE;
                // The id length is also a single byte, so ids are limited to 255 bytes.
                this.output.write(new byte[] {operation.getCode(), (byte) this.fileId.length});
                this.output.write(this.fileId);
                code = ErrorCode.fromCode(this.input.readByte());
            }
        } catch (IOException e) {
            this.closeSocket();
            throw new FailureException(e.toString());
        }
        // If the handshake was refused the open step never ran, so code holds the handshake's
        // reply.
        if (code.equals(ErrorCode.OK)) {
            return;
        }
        // recusa: o servidor encerra a conexao
        this.closeSocket();
        // Example: a reply byte of 3 becomes NO_PERMISSION and raises PermissionException;
        // FAILURE, or any byte fromCode did not recognise, raises FailureException.
        switch (code) {
            case INVALID_PROTOCOL_VERSION:
                throw new InvalidProtocolVersionException("Versão de protocolo recusada.");
            case MAX_CLIENTS_REACHED:
                throw new MaxClientsReachedException("Número máximo de clientes atingido.");
            case NO_PERMISSION:
                throw new PermissionException("Permissão negada.");
            case FILE_NOT_FOUND:
                throw new FileNotFoundException("Arquivo não encontrado.");
            default:
                throw new FailureException("Falha ao abrir o arquivo.");
        }
    }

    @Override
    public int supportedOperations() {
        // tamanho (1) e posicao (4)
        return 1 | 4;
    }

    @Override
    public void keepAlive() throws FailureException {
        this.request(OperationCode.KEEP_ALIVE);
    }

    @Override
    public long getSize() throws FailureException {
        return this.requestLong(OperationCode.GET_SIZE);
    }

    @Override
    public long getPosition() throws FailureException {
        return this.requestLong(OperationCode.GET_POSITION);
    }

    @Override
    public void close() throws FailureException {
        try {
            // The socket is closed in finally, so a failed CLOSE reply or a broken stream still
            // releases it while the FailureException propagates.
            this.request(OperationCode.CLOSE);
        } finally {
            this.closeSocket();
        }
    }

    /**
     * Envia a operação e lê o código de resposta; qualquer código exceto OK é uma falha.
     */
    private void request(OperationCode operation) throws FailureException {
        ErrorCode code;
        try {
            this.output.writeByte(operation.getCode());
            code = ErrorCode.fromCode(this.input.readByte());
        } catch (IOException e) {
            throw new FailureException(e.toString());
        }
        // Only OK passes; the message names the operation and the received code, for example
        // "Operação GET_SIZE: FAILURE".
        if (!code.equals(ErrorCode.OK)) {
            throw new FailureException("Operação " + operation + ": " + code);
        }
    }

    /**
     * Envia a operação e lê o valor long que segue o código OK.
     */
    private long requestLong(OperationCode operation) throws FailureException {
        this.request(operation);
        try {
            // readLong takes eight bytes in big-endian order and is reached only after request has
            // seen OK.
            return this.input.readLong();
        } catch (IOException e) {
            throw new FailureException(e.toString());
        }
    }

    /**
     * Does nothing when no socket was created, and close errors are swallowed so callers can go on
     * to throw their own exception.
     */
    private void closeSocket() {
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
            // nada a fazer: a conexao ja esta encerrada
        }
    }
}

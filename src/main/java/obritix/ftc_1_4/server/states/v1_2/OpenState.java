/*
 * Handles an open-file request: reads a length-prefixed file identifier from the socket, asks the
 * file server's data provider for a channel on that file and replies with one status code. read
 * works in two steps, the unsigned length byte and then that many identifier bytes, returning true
 * while bytes are still missing. Once the identifier is complete, it resolves the open, stores any
 * new channel in the session, puts the code in the buffer and sets writing. write then sends the
 * code, installs GetOperationState and returns false when the code was not OK. Subclasses only fix
 * whether the file is opened read-only.
 */
package obritix.ftc_1_4.server.states.v1_2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc_1_4.common.IDataChannel;
import obritix.ftc_1_4.common.exception.FailureException;
import obritix.ftc_1_4.common.exception.PermissionException;
import obritix.ftc_1_4.common.logic.ErrorCode;
import obritix.ftc_1_4.common.logic.PrimitiveTypeSize;
import obritix.ftc_1_4.server.FileChannelRequestInfo;
import obritix.ftc_1_4.server.FileServer;
import obritix.ftc_1_4.server.Session;
import obritix.ftc_1_4.server.states.State;

/**
 * Estado de abertura de arquivo.
 */
public abstract class OpenState implements State {

    /** Estados */
    protected enum InternalState {
        INITIAL, IDENTIFIER_SIZE_RECEIVED, IDENTIFIER_RECEIVED
    }

    private InternalState currentState;
    /**
     * Unsigned length taken from the first request byte, 0 to 255; it is also the length of
     * fileId.
     */
    private int fileIdSize;
    private byte fileId[];
    private ErrorCode errorCode = ErrorCode.FAILURE;
    /**
     * Passed to createFileChannel; fixed by the subclass constructor.
     */
    private boolean readOnly;

    private static final Logger logger = Logger.getLogger("obritix.ftc");

    /**
     * False while the request is being read, true once the reply code is in the buffer, and false
     * again after it is sent.
     */
    private boolean writing = false;

    /**
     * Construtor.
     * 
     * @param readOnly indica se o arquivo deve ser aberto somente para leitura.
     * */
    protected OpenState(boolean readOnly) {
        this.readOnly = readOnly;
        this.currentState = InternalState.INITIAL;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Estado de abertura de arquivo. Somente leitura? " + readOnly);
        }
    }

    @Override
    public boolean read(Session session) {
        ByteBuffer buffer = session.getBuffer();
        SocketChannel channel = session.getChannel();
        switch(this.currentState) {
            case INITIAL: {
                // ler o tamanho do identificador do arquivo
                buffer.limit(PrimitiveTypeSize.BYTE.getSize());
                try {
                    if (channel.read(buffer) > 0) {
                        session.markLastActivity();
                    }
                } catch (IOException e) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Erro ao ler do canal.");
                    }
                    session.getFileServer().exceptionRaised(e);
                    return false;
                }

                if (!buffer.hasRemaining()) {
                    buffer.flip();
                    // o tamanho e enviado como byte sem sinal
                    this.fileIdSize = buffer.get() & 0xff;
                    buffer.clear();
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Tamanho do identificador lido " + this.fileIdSize);
                    }
                } else {
                    // ainda existem bytes para serem lidos
                    return true;
                }
                this.currentState = InternalState.IDENTIFIER_SIZE_RECEIVED;
            }
            case IDENTIFIER_SIZE_RECEIVED: {
                // ler o fileId do arquivo
                buffer.limit(this.fileIdSize);
                try {
                    if (channel.read(buffer) > 0) {
                        session.markLastActivity();
                    }
                } catch (IOException e) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Erro ao ler do canal.");
                    }
                    session.getFileServer().exceptionRaised(e,
                        session.getFileChannelInfo().getFileId());
                    return false;
                }

                // Colocar o identificador como atributo
                if (!buffer.hasRemaining()) {
                    // Only a complete identifier leaves the switch and reaches the open logic
                    // below.
                    break;
                }

                // ainda existem bytes para serem lidos
                return true;
            }
            default: {
                // Once the reply is staged, further reads consume nothing and return true.
                return true;
            }
        }

        // Flip exposes exactly fileIdSize bytes, which are copied into a new array before the
        // buffer is cleared.
        buffer.flip();
        this.fileId = new byte[this.fileIdSize];
        buffer.get(this.fileId);
        buffer.clear();

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Identificador lido " + this.fileId);
        }

        // verificar se tenta abrir o mesmo arquivo que esta conectado atraves
        // da conexao de controle
        FileChannelRequestInfo fileChannelInfo = session.getFileChannelInfo();
        // Arrays.equals compares contents, so a matching identifier is refused with NO_PERMISSION
        // and the data provider is never asked.
        if (Arrays.equals(this.fileId, fileChannelInfo.getFileId())) {
            this.errorCode = ErrorCode.NO_PERMISSION;
        } else {
            // tentar abrir arquivo
            FileServer fileServer = session.getFileServer();
            try {
                // Results map as follows: null gives FILE_NOT_FOUND, FailureException gives
                // FAILURE, PermissionException gives NO_PERMISSION, and any other exception
                // propagates out of read.
                IDataChannel fileChannel = fileServer.getDataProvider().createFileChannel(
                    fileChannelInfo.getRequester(), this.fileId,
                    this.readOnly);
                if (fileChannel == null) {
                    this.errorCode = ErrorCode.FILE_NOT_FOUND;
                } else {
                    this.errorCode = ErrorCode.OK;
                    // The channel is stored in the session only on success, and the size and
                    // position states read it back through getFileChannel.
                    session.setFileChannel(fileChannel);
                }
            } catch (FailureException e) {
                this.errorCode = ErrorCode.FAILURE;
            } catch (PermissionException e) {
                this.errorCode = ErrorCode.NO_PERMISSION;
            }
        }
        buffer.limit(PrimitiveTypeSize.BYTE.getSize());
        buffer.put(this.errorCode.getCode());

        buffer.flip();
        // Setting writing and the new state together hands the session over to write, which acts
        // only in IDENTIFIER_RECEIVED.
        this.writing = true;

        this.currentState = InternalState.IDENTIFIER_RECEIVED;

        return true;
    }

    @Override
    public boolean write(Session session) {
        ByteBuffer buffer = session.getBuffer();
        SocketChannel channel = session.getChannel();

        switch(this.currentState) {
            case IDENTIFIER_RECEIVED: {
                try {
                    if (channel.write(buffer) > 0) {
                        session.markLastActivity();
                    }
                } catch (IOException e) {
                    logger.finer("Erro ao escrever no canal.");
                    session.getFileServer().exceptionRaised(e,
                        session.getFileChannelInfo().getFileId());
                    return false;
                }

                if (!buffer.hasRemaining()) {
                    this.writing = false;
                    buffer.clear();

                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Código " + this.errorCode + " enviado.");
                    }

                    // retornar ao estado GetOperationState
                    session.setCurrentState(new GetOperationState());

                    // The next state is installed before this check, so GetOperationState is set
                    // even after a failure, and only the returned false reports it.
                    if (this.errorCode.equals(ErrorCode.OK)) {
                        return true;
                    }
                    // falha. encerrar a conexão
                    return false;
                }

                // ainda existem bytes para serem enviados
                return true;
            }
        }
        // Calls made before the reply is staged do nothing and return true.
        return true;
    }

    @Override
    public boolean isWriting() {
        return this.writing;
    }
}

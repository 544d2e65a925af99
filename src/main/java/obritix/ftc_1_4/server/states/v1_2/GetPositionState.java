/*
 * Answers a position query on the session's open file channel with a status code and, on success,
 * the current position. Only write does work, and read consumes nothing and returns true. The
 * first write asks the channel for its position if its supportedOperations mask has the bit with
 * value 4 set, builds the reply in the session buffer and falls through to sending. Later calls
 * resume sending until the buffer is empty, and then the session is given a new GetOperationState.
 */
package obritix.ftc_1_4.server.states.v1_2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc_1_4.common.IDataChannel;
import obritix.ftc_1_4.common.logic.ErrorCode;
import obritix.ftc_1_4.common.logic.PrimitiveTypeSize;
import obritix.ftc_1_4.server.Session;
import obritix.ftc_1_4.server.states.State;

/**
 * Estado de leitura da posição do arquivo aberto.
 */
public final class GetPositionState implements State {

    private enum InternalState {
        INITIAL, POSITION_READ
    }

    private InternalState currentState;
    /**
     * Stays -1 unless getPosition succeeds, so the log line before sending shows -1 when the query
     * failed or was not supported.
     */
    private long position = -1;
    /**
     * Stays FAILURE when the operation is unsupported or getPosition throws, and that selects the
     * code-only reply.
     */
    private ErrorCode errorCode = ErrorCode.FAILURE;

    private static final Logger logger = Logger.getLogger("obritix.ftc");

    private boolean writing = false;

    /**
     * Construtor Default.
     * */
    public GetPositionState() {
        this.currentState = InternalState.INITIAL;
        this.writing = true;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Estado de obtenção de posição.");
        }
    }

    @Override
    public boolean read(Session session) {
        return true;
    }

    @Override
    public boolean write(Session session) {
        ByteBuffer buffer = session.getBuffer();
        SocketChannel channel = session.getChannel();

        switch(this.currentState) {
            case INITIAL: {
                // primeiro identificar se o canal suporta esta operacao
                IDataChannel fileChannel = session.getFileChannel();
                // Bit test on the mask: a mask of 5 has the bit with value 4 set and is accepted,
                // while a mask of 3 is not.
                if ((fileChannel.supportedOperations() & 4) != 0) {
                    try {
                        this.position = fileChannel.getPosition();
                        if (logger.isLoggable(Level.FINER)) {
                            logger.finer("Posicao atual: " + this.position);
                        }
                        this.errorCode = ErrorCode.OK;
                    } catch (Exception e) {
                        logger.severe("Falha ao ler posição do arquivo!");
                        session.getFileServer().exceptionRaised(e,
                            session.getFileChannelInfo().getFileId());
                    }
                } else {
                    logger.finer("Operação GET_POSITION não suportada pelo canal");
                }

                // enviar a posicao apenas se o canal a tiver negociado e o
                // Dataprovider retornar o valor OK
                if (this.errorCode.equals(ErrorCode.OK)) {
                    // The success reply is the code byte followed by the position as a long in the
                    // buffer's byte order, and the limit is sized for both.
                    buffer.limit(PrimitiveTypeSize.BYTE.getSize()
                            + PrimitiveTypeSize.LONG.getSize());
                    buffer.put(this.errorCode.getCode());
                    buffer.putLong(this.position);
                } else {
                    // Failure replies carry only the code, so no position value reaches the
                    // client.
                    buffer.limit(PrimitiveTypeSize.BYTE.getSize());
                    buffer.put(this.errorCode.getCode());
                }
                buffer.flip();
                // No break follows, so the reply starts sending on this same call.
                this.currentState = InternalState.POSITION_READ;
            }
            case POSITION_READ: {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Enviando a posição do arquivo " + this.position);
                }

                try {
                    // If, for example, only part of the reply is written, hasRemaining stays true
                    // below. The method returns true and the next call re-enters POSITION_READ and
                    // sends from the buffer's current position.
                    if (channel.write(buffer) > 0) {
                        session.markLastActivity();
                    }
                } catch (IOException e) {
                    session.getFileServer().exceptionRaised(e,
                        session.getFileChannelInfo().getFileId());
                    return false;
                }

                // The state is replaced only after the whole reply is out; writing turns false and
                // the buffer is cleared so the next state starts empty.
                if (!buffer.hasRemaining()) {
                    this.writing = false;
                    buffer.clear();

                    // retornar ao estado GetOperationState
                    session.setCurrentState(new GetOperationState());
                } else {
                    // ainda existem bytes para serem enviados
                    return true;
                }
            }
        }
        return true;
    }

    @Override
    public boolean isWriting() {
        return this.writing;
    }
}

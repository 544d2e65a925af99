/*
 * Answers a keep-alive request with the single OK code and returns the session to
 * GetOperationState. read consumes nothing; the first write puts the code in the session buffer
 * and, by falling through, sends it. Any call after a partial send resumes from where the buffer
 * stopped.
 */
package obritix.ftc_1_4.server.states.v1_2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc_1_4.common.logic.ErrorCode;
import obritix.ftc_1_4.common.logic.PrimitiveTypeSize;
import obritix.ftc_1_4.server.Session;
import obritix.ftc_1_4.server.states.State;

/**
 * Estado de keep-alive: responde ao cliente com o código OK.
 */
public class KeepAliveState implements State {

    /** Estados */
    private enum InternalState {
        INITIAL, RETURN_MSG_WRITTEN
    }

    private InternalState currentState;

    private static final Logger logger = Logger.getLogger("obritix.ftc");

    /**
     * True from construction until the OK code has been sent in full.
     */
    private boolean writing = false;

    /** Construtor Default */
    public KeepAliveState() {
        this.currentState = InternalState.INITIAL;
        this.writing = true;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Estado de keep-alive.");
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
                // The reply is always OK; neither the session nor its file channel is checked.
                buffer.limit(PrimitiveTypeSize.BYTE.getSize());
                buffer.put(ErrorCode.OK.getCode());
                buffer.flip();
                this.currentState = InternalState.RETURN_MSG_WRITTEN;
                // nao tem nenhum break, para ja enviar a resposta
            }
            case RETURN_MSG_WRITTEN: {
                try {
                    // Activity is stamped only when at least one byte is written, so a zero-byte
                    // write does not count.
                    if (channel.write(buffer) > 0) {
                        session.markLastActivity();
                    }
                } catch (IOException e) {
                    logger.finer("Erro ao escrever no canal.");
                    session.getFileServer().exceptionRaised(e,
                        session.getFileChannelInfo().getFileId());
                    // After an I/O error, the exception is reported with the session's file id and
                    // false is returned without changing state.
                    return false;
                }

                // Only a drained buffer moves on; the buffer is cleared so the next state starts
                // with it empty.
                if (!buffer.hasRemaining()) {
                    this.writing = false;
                    buffer.clear();

                    session.setCurrentState(new GetOperationState());

                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Código OK enviado.");
                    }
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

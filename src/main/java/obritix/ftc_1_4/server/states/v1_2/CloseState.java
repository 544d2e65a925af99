/*
 * Sends the result code of closing the session's file channel, then closes the socket channel
 * itself. Only write does work: its first call closes the file channel, picks the code and puts it
 * in the session buffer, then falls through into the sending step. Later calls resume sending
 * until the buffer is empty. Once all of it is sent, it closes the socket and sets the session's
 * current state to null, so no next state is installed, unlike the other states here, which hand
 * over to GetOperationState.
 */
package obritix.ftc_1_4.server.states.v1_2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc_1_4.common.logic.ErrorCode;
import obritix.ftc_1_4.common.logic.PrimitiveTypeSize;
import obritix.ftc_1_4.server.ChannelClosedReason;
import obritix.ftc_1_4.server.Session;
import obritix.ftc_1_4.server.states.State;

/**
 * Estado de fechamento do arquivo.
 */
public final class CloseState implements State {

    private enum InternalState {
        INITIAL, CHANNEL_CLOSED
    }

    private InternalState currentState;
    /**
     * Code sent when closing the file channel fails. The constructor replaces this initial value,
     * and only a successful close turns it into OK.
     */
    private ErrorCode errorCode = ErrorCode.FAILURE;

    private static final Logger logger = Logger.getLogger("obritix.ftc");

    /**
     * True from construction until the whole reply has left the buffer; isWriting reports it.
     */
    private boolean writing = false;

    /**
     * Construtor Default.
     */
    public CloseState() {
        // With this constructor, a failed close is answered with FAILURE.
        this(ErrorCode.FAILURE);
    }

    /**
     * Construtor.
     * 
     * @param error O código de erro enviado caso o fechamento do canal falhe.
     */
    public CloseState(ErrorCode error) {
        this.currentState = InternalState.INITIAL;
        this.errorCode = error;
        this.writing = true;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Estado de fechamento.");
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
                // retorna OK apenas se o canal do arquivo foi fechado
                if (session.closeFileChannel(ChannelClosedReason.REQUESTED_BY_CLIENT)) {
                    this.errorCode = ErrorCode.OK;
                }
                // The limit holds the buffer to a single code, so after flip exactly that code
                // lies between position 0 and the limit.
                buffer.limit(PrimitiveTypeSize.BYTE.getSize());
                buffer.put(this.errorCode.getCode());
                buffer.flip();

                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Resultado: " + this.errorCode);
                }
                // No break follows, so the first call goes straight on to send the code.
                this.currentState = InternalState.CHANNEL_CLOSED;
            }
            case CHANNEL_CLOSED: {
                try {
                    // A partial write leaves bytes in the buffer, and the next call enters this
                    // case directly to send the rest.
                    if (channel.write(buffer) > 0) {
                        session.markLastActivity();
                    }
                    if (!buffer.hasRemaining()) {
                        this.writing = false;
                        buffer.clear();

                        if (logger.isLoggable(Level.FINER)) {
                            logger.finer("Resultado enviado.");
                        }
                        // The socket is closed only after the whole code is sent. If close throws,
                        // the catch below returns false and the current state is not cleared.
                        channel.close();
                    } else {
                        // ainda existem bytes para serem enviados
                        return true;
                    }
                } catch (IOException e) {
                    session.getFileServer().exceptionRaised(e,
                        session.getFileChannelInfo().getFileId());
                    return false;
                }
                session.setCurrentState(null);
                break;
            }
            default: {
                // Neither value of InternalState reaches this branch; any other value would make
                // write return false.
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isWriting() {
        return this.writing;
    }

}

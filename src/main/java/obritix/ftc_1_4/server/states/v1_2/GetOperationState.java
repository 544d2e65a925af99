/*
 * Waits for the one-byte operation code after the handshake and hands the session to a new state
 * for that operation, which takes over on the next ready event. It never writes. An end of stream,
 * a read error or an unknown code returns false, and the server then ends the session.
 */
package obritix.ftc_1_4.server.states.v1_2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc_1_4.common.logic.OperationCode;
import obritix.ftc_1_4.common.logic.PrimitiveTypeSize;
import obritix.ftc_1_4.server.Session;
import obritix.ftc_1_4.server.states.State;

/**
 * Estado de leitura da próxima operação pedida pelo cliente.
 */
public final class GetOperationState implements State {

    private static final Logger logger = Logger.getLogger("obritix.ftc");

    @Override
    public boolean read(Session session) {
        ByteBuffer buffer = session.getBuffer();
        // ler o codigo da operacao
        buffer.limit(PrimitiveTypeSize.BYTE.getSize());
        try {
            int count = session.getChannel().read(buffer);
            if (count < 0) {
                // conexao encerrada pelo cliente
                return false;
            }
            if (count > 0) {
                session.markLastActivity();
            }
        } catch (IOException e) {
            // Request info is always set whenever this state reads, because a refused handshake
            // ends the session before this state is ever called.
            session.getFileServer().exceptionRaised(e,
                session.getFileChannelInfo().getFileId());
            return false;
        }
        // When zero bytes were read the buffer stays empty, so the call just waits for the next
        // event.
        if (buffer.hasRemaining()) {
            return true;
        }
        buffer.flip();
        OperationCode operation = OperationCode.fromCode(buffer.get());
        buffer.clear();

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Operação " + operation);
        }
        if (operation == null) {
            // operacao desconhecida: encerrar a conexao
            return false;
        }
        // Every enum value has a case, so after the null check a new state is always set;
        // returning true makes the server arm the key for whatever that state waits on.
        switch (operation) {
            case OPEN_READ_ONLY:
                session.setCurrentState(new OpenReadOnlyState());
                break;
            case OPEN_READ_WRITE:
                session.setCurrentState(new OpenReadWriteState());
                break;
            case KEEP_ALIVE:
                session.setCurrentState(new KeepAliveState());
                break;
            case GET_SIZE:
                session.setCurrentState(new GetSizeState());
                break;
            case GET_POSITION:
                session.setCurrentState(new GetPositionState());
                break;
            case CLOSE:
                session.setCurrentState(new CloseState());
                break;
        }
        return true;
    }

    @Override
    public boolean write(Session session) {
        return true;
    }

    @Override
    public boolean isWriting() {
        return false;
    }
}

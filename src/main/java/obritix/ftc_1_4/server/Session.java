/*
 * Per-connection state touched only by the server thread. It holds the socket, one 255-byte buffer
 * reused by every protocol state, the request info set after a successful handshake, the data
 * channel opened for the file, the current State and the time of the last transfer. States read
 * and replace each other through the setters and clear the buffer when they finish, so each new
 * state starts with an empty buffer.
 */
package obritix.ftc_1_4.server;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc_1_4.common.IDataChannel;
import obritix.ftc_1_4.common.exception.FailureException;
import obritix.ftc_1_4.server.states.HandshakeState;
import obritix.ftc_1_4.server.states.State;

/**
 * Sessão de uma conexão aceita pelo servidor.
 */
public class Session {

    private final SocketChannel channel;
    // espaco para um identificador de 255 bytes
    private final ByteBuffer buffer = ByteBuffer.allocate(255);
    private final FileServer fileServer;
    private FileChannelRequestInfo fileChannelInfo;
    private IDataChannel fileChannel;
    /**
     * Every session starts in the handshake; the server always calls whatever state is stored
     * here.
     */
    private State currentState = new HandshakeState();
    private long lastActivity;

    private static final Logger logger = Logger.getLogger("obritix.ftc");

    /**
     * Construtor.
     *
     * @param channel o canal da conexão.
     * @param fileServer o servidor que aceitou a conexão.
     */
    public Session(SocketChannel channel, FileServer fileServer) {
        this.channel = channel;
        this.fileServer = fileServer;
        // Counting from creation lets the idle sweep end connections that never send anything.
        this.markLastActivity();
    }

    public SocketChannel getChannel() {
        return this.channel;
    }

    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    public FileServer getFileServer() {
        return this.fileServer;
    }

    public FileChannelRequestInfo getFileChannelInfo() {
        return this.fileChannelInfo;
    }

    public void setFileChannelInfo(FileChannelRequestInfo fileChannelInfo) {
        this.fileChannelInfo = fileChannelInfo;
    }

    public IDataChannel getFileChannel() {
        return this.fileChannel;
    }

    public void setFileChannel(IDataChannel fileChannel) {
        this.fileChannel = fileChannel;
    }

    public State getCurrentState() {
        return this.currentState;
    }

    public void setCurrentState(State currentState) {
        this.currentState = currentState;
    }

    public long getLastActivity() {
        return this.lastActivity;
    }

    public void markLastActivity() {
        this.lastActivity = System.currentTimeMillis();
    }

    /**
     * Fecha o canal do arquivo aberto.
     *
     * @return true apenas se havia um canal aberto e ele foi fechado.
     */
    public boolean closeFileChannel(ChannelClosedReason reason) {
        // The field is cleared before close, so a repeated call, such as the idle sweep followed
        // by the final shutdown, returns false and never closes twice. A failed close is logged
        // and not retried.
        if (this.fileChannel == null) {
            return false;
        }
        IDataChannel closing = this.fileChannel;
        this.fileChannel = null;
        try {
            closing.close();
        } catch (FailureException e) {
            this.fileServer.exceptionRaised(e, this.fileChannelInfo.getFileId());
            return false;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Canal do arquivo fechado: " + reason);
        }
        return true;
    }
}

/*
 * First state of every session. It reads a three-byte header (major version, minor version, key
 * length) and then the key, possibly over several read calls, decides on one reply code and
 * switches to writing that single byte. Only version 1.2 is accepted; then the client limit is
 * checked and the key is taken from the server's pending requests, attaching the request info on
 * success. After the byte is sent the session moves to GetOperationState, and any code other than
 * OK ends the connection.
 */
package obritix.ftc_1_4.server.states;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc_1_4.common.logic.ErrorCode;
import obritix.ftc_1_4.common.logic.PrimitiveTypeSize;
import obritix.ftc_1_4.server.FileChannelRequestInfo;
import obritix.ftc_1_4.server.FileServer;
import obritix.ftc_1_4.server.Session;
import obritix.ftc_1_4.server.states.v1_2.GetOperationState;

/**
 * Estado inicial da sessão: lê a versão do protocolo e a chave de acesso.
 */
public final class HandshakeState implements State {

    /**
     * INITIAL lê a versão (dois bytes) e o tamanho da chave; KEY_SIZE_RECEIVED lê a chave;
     * KEY_RECEIVED envia a resposta.
     */
    private enum InternalState {
        INITIAL, KEY_SIZE_RECEIVED, KEY_RECEIVED
    }

    /**
     * Tracks progress across calls, since a non-blocking read may deliver only part of a field.
     */
    private InternalState currentState = InternalState.INITIAL;
    private int majorVersion;
    private int minorVersion;
    private int keySize;
    /**
     * Starts as FAILURE and is set once the whole key has arrived.
     */
    private ErrorCode errorCode = ErrorCode.FAILURE;

    private static final Logger logger = Logger.getLogger("obritix.ftc");

    private boolean writing = false;

    @Override
    public boolean read(Session session) {
        ByteBuffer buffer = session.getBuffer();
        switch (this.currentState) {
            case INITIAL: {
                // ler a versao do protocolo e o tamanho da chave
                buffer.limit(3 * PrimitiveTypeSize.BYTE.getSize());
                // The buffer position is kept between calls, so a partial header read resumes
                // where it stopped.
                if (!this.readBuffer(session)) {
                    return false;
                }
                // Partial data: return and wait for the next readable event, leaving the bytes
                // received so far in the buffer.
                if (buffer.hasRemaining()) {
                    return true;
                }
                buffer.flip();
                this.majorVersion = buffer.get();
                this.minorVersion = buffer.get();
                // Masked to 0..255, so a length byte of 0xC8 means 200, not -56, and the key
                // always fits the 255-byte buffer.
                this.keySize = buffer.get() & 0xff;
                buffer.clear();
                this.currentState = InternalState.KEY_SIZE_RECEIVED;
            }
            // INITIAL has no break and falls through to here, so the key is read in the same call
            // as soon as the header is complete.
            case KEY_SIZE_RECEIVED: {
                // ler a chave de acesso
                buffer.limit(this.keySize);
                if (!this.readBuffer(session)) {
                    return false;
                }
                if (buffer.hasRemaining()) {
                    return true;
                }
                break;
            }
            // KEY_RECEIVED: the reply is pending and only write is called, so nothing is read.
            default: {
                return true;
            }
        }

        buffer.flip();
        byte[] key = new byte[this.keySize];
        buffer.get(key);
        buffer.clear();

        FileServer fileServer = session.getFileServer();
        // The checks run in this order, so a wrong version is reported even when the key is valid,
        // and the key is consumed only when the version is right and a slot is free.
        if (this.majorVersion != 1 || this.minorVersion != 2) {
            this.errorCode = ErrorCode.INVALID_PROTOCOL_VERSION;
        } else if (fileServer.isMaxClientsReached()) {
            this.errorCode = ErrorCode.MAX_CLIENTS_REACHED;
        } else {
            FileChannelRequestInfo info = fileServer.takeRequest(
                new String(key, StandardCharsets.UTF_8));
            if (info == null) {
                this.errorCode = ErrorCode.NO_PERMISSION;
            } else {
                this.errorCode = ErrorCode.OK;
                session.setFileChannelInfo(info);
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Versão " + this.majorVersion + "." + this.minorVersion + ": "
                + this.errorCode);
        }
        // The reply goes into the same buffer, flipped for writing, and the next write call drains
        // it.
        buffer.limit(PrimitiveTypeSize.BYTE.getSize());
        buffer.put(this.errorCode.getCode());
        buffer.flip();
        this.writing = true;
        this.currentState = InternalState.KEY_RECEIVED;
        return true;
    }

    @Override
    public boolean write(Session session) {
        ByteBuffer buffer = session.getBuffer();
        try {
            if (session.getChannel().write(buffer) > 0) {
                session.markLastActivity();
            }
        } catch (IOException e) {
            session.getFileServer().exceptionRaised(e);
            return false;
        }
        if (buffer.hasRemaining()) {
            // ainda existem bytes para serem enviados
            return true;
        }
        // Clearing the buffer hands it to GetOperationState empty.
        this.writing = false;
        buffer.clear();
        session.setCurrentState(new GetOperationState());
        // uma recusa encerra a conexão
        return this.errorCode.equals(ErrorCode.OK);
    }

    @Override
    public boolean isWriting() {
        return this.writing;
    }

    /**
     * Lê do canal para o buffer; false se a conexão terminou ou falhou.
     */
    private boolean readBuffer(Session session) {
        try {
            int count = session.getChannel().read(session.getBuffer());
            if (count > 0) {
                session.markLastActivity();
            }
            // A count of 0 just means nothing arrived; only -1, the end of the stream, counts as
            // the connection ending.
            return count >= 0;
        } catch (IOException e) {
            session.getFileServer().exceptionRaised(e);
            return false;
        }
    }
}

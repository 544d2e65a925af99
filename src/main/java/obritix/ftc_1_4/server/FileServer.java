/*
 * Single-threaded, non-blocking server driven by one selector. run accepts connections and
 * attaches a Session to each. On every ready key it calls the session's current State to read or
 * write, then re-arms the key for reading or writing as the new state asks. After each pass it
 * ends sessions that have been idle longer than idleTimeout. Access keys are registered from other
 * threads and consumed once by the handshake; stop ends the loop, after which run closes all
 * sessions, the port and the selector.
 */
package obritix.ftc_1_4.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc_1_4.server.states.State;

/**
 * Servidor de arquivos: aceita conexões e conduz os estados de cada sessão.
 */
public class FileServer implements Runnable {

    private final IDataProvider dataProvider;
    private final int maxClients;
    private final long idleTimeout;
    private final Selector selector;
    private final ServerSocketChannel serverChannel;
    // requisicoes registradas, pela chave de acesso
    private final Map<String, FileChannelRequestInfo> requests = new ConcurrentHashMap<>();
    /**
     * Cleared by stop on another thread; it is volatile so run sees the change at its next loop
     * check. The request map is concurrent because it is also shared across threads.
     */
    private volatile boolean running = true;

    private static final Logger logger = Logger.getLogger("obritix.ftc");

    /**
     * Construtor; abre a porta do servidor.
     *
     * @param dataProvider o fornecedor dos canais de dados.
     * @param host o endereço do servidor.
     * @param port a porta do servidor; 0 escolhe uma porta livre.
     * @param maxClients o número máximo de clientes atendidos.
     * @param idleTimeout o tempo máximo sem atividade de uma sessão, em milissegundos.
     */
    public FileServer(IDataProvider dataProvider, String host, int port, int maxClients,
        long idleTimeout) throws IOException {
        this.dataProvider = dataProvider;
        this.maxClients = maxClients;
        this.idleTimeout = idleTimeout;
        this.selector = Selector.open();
        this.serverChannel = ServerSocketChannel.open();
        this.serverChannel.bind(new InetSocketAddress(host, port));
        // A channel must be non-blocking before it can be registered with a selector, or register
        // throws IllegalBlockingModeException.
        this.serverChannel.configureBlocking(false);
        this.serverChannel.register(this.selector, SelectionKey.OP_ACCEPT);
    }

    public int getPort() {
        return this.serverChannel.socket().getLocalPort();
    }

    public IDataProvider getDataProvider() {
        return this.dataProvider;
    }

    /**
     * Registra uma requisição de acesso a um arquivo.
     *
     * @return a chave de acesso que o cliente apresenta.
     */
    public String registerRequest(Object requester, byte[] fileId) {
        FileChannelRequestInfo info = new FileChannelRequestInfo(requester, fileId);
        this.requests.put(info.getAccessKey(), info);
        return info.getAccessKey();
    }

    /**
     * Retira a requisição da chave de acesso; null se a chave é desconhecida.
     */
    public FileChannelRequestInfo takeRequest(String accessKey) {
        // remove makes each key single-use: a second handshake with the same key gets null and is
        // refused.
        return this.requests.remove(accessKey);
    }

    /**
     * Indica se o servidor já atende o número máximo de clientes.
     */
    public boolean isMaxClientsReached() {
        // Counts only sessions past a successful handshake, the ones with request info. The server
        // key has no attachment, and the connection still in its handshake is not yet counted.
        // With maxClients 10 and 10 such sessions, the next handshake is refused.
        int clients = 0;
        for (SelectionKey key : this.selector.keys()) {
            Session session = (Session) key.attachment();
            if (key.isValid() && session != null && session.getFileChannelInfo() != null) {
                clients++;
            }
        }
        return clients >= this.maxClients;
    }

    @Override
    public void run() {
        try {
            while (this.running) {
                // The timeout bounds each wait so the idle sweep below runs at least every
                // idleTimeout ms even with no traffic; the wakeup in stop cuts the wait short.
                this.selector.select(this.idleTimeout);
                Iterator<SelectionKey> keys = this.selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    // The selector never clears the selected set itself, so each key must be
                    // removed here or it would be handled again on the next pass.
                    keys.remove();
                    if (key.isAcceptable()) {
                        this.accept();
                    } else if (key.isValid()) {
                        this.serve(key);
                    }
                }
                // encerrar as sessoes inativas
                long limit = System.currentTimeMillis() - this.idleTimeout;
                for (SelectionKey key : this.selector.keys()) {
                    Session session = (Session) key.attachment();
                    // Cancelling inside this loop does not change the key set until the next
                    // select, so the iteration continues; cancelled keys fail isValid and are
                    // skipped.
                    if (key.isValid() && session != null && session.getLastActivity() < limit) {
                        this.endSession(key, ChannelClosedReason.IDLE_TIMEOUT);
                    }
                }
            }
        } catch (IOException e) {
            this.exceptionRaised(e);
        } finally {
            // Runs after a normal stop and after a selector error alike, so every open file
            // channel is closed with CONNECTION_ENDED.
            for (SelectionKey key : this.selector.keys()) {
                if (key.isValid() && key.attachment() != null) {
                    this.endSession(key, ChannelClosedReason.CONNECTION_ENDED);
                }
            }
            try {
                this.serverChannel.close();
                this.selector.close();
            } catch (IOException e) {
                this.exceptionRaised(e);
            }
        }
    }

    /**
     * Para o servidor.
     */
    public void stop() {
        this.running = false;
        this.selector.wakeup();
    }

    private void accept() throws IOException {
        SocketChannel channel = this.serverChannel.accept();
        // A non-blocking accept returns null when no connection is pending.
        if (channel != null) {
            channel.configureBlocking(false);
            channel.register(this.selector, SelectionKey.OP_READ, new Session(channel, this));
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Conexão aceita de " + channel.getRemoteAddress());
            }
        }
    }

    private void serve(SelectionKey key) {
        Session session = (Session) key.attachment();
        State state = session.getCurrentState();
        // The state decides how much to read or write and may replace itself on the session, so
        // the next state is fetched afterwards.
        boolean proceed = state.isWriting() ? state.write(session) : state.read(session);
        State next = session.getCurrentState();
        // A false return or a missing state ends the session; otherwise interest switches to write
        // or read, whichever the next state waits for.
        if (!proceed || next == null) {
            this.endSession(key, ChannelClosedReason.CONNECTION_ENDED);
        } else {
            key.interestOps(next.isWriting() ? SelectionKey.OP_WRITE : SelectionKey.OP_READ);
        }
    }

    private void endSession(SelectionKey key, ChannelClosedReason reason) {
        Session session = (Session) key.attachment();
        // The file channel is closed before the socket, so the owner's data channel is released on
        // every path that ends a session; closeFileChannel returns at once if no channel is open.
        session.closeFileChannel(reason);
        key.cancel();
        try {
            session.getChannel().close();
        } catch (IOException e) {
            this.exceptionRaised(e);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Sessão encerrada: " + reason);
        }
    }

    /**
     * Registra uma exceção no log.
     */
    public void exceptionRaised(Exception e) {
        logger.log(Level.WARNING, "Erro no servidor de arquivos.", e);
    }

    /**
     * Registra uma exceção no log, com o identificador do arquivo.
     */
    public void exceptionRaised(Exception e, byte[] fileId) {
        // The id is logged as its byte values, for example [97, 98], not decoded as text.
        logger.log(Level.WARNING, "Erro no arquivo " + Arrays.toString(fileId), e);
    }
}

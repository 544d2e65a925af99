package obritix.ftc_1_4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import obritix.ftc_1_4.client.RemoteDataChannel;
import obritix.ftc_1_4.common.IDataChannel;
import obritix.ftc_1_4.common.exception.FailureException;
import obritix.ftc_1_4.common.exception.MaxClientsReachedException;
import obritix.ftc_1_4.common.exception.PermissionException;
import obritix.ftc_1_4.common.logic.ErrorCode;
import obritix.ftc_1_4.common.logic.OperationCode;
import obritix.ftc_1_4.server.FileServer;
import obritix.ftc_1_4.server.IDataProvider;

/**
 * Testes do cliente contra o servidor de arquivos, em loopback.
 */
public class FileServerTest {

    private FileServer server;
    private Thread thread;
    // ultimo pedido ao fornecedor e estado do canal entregue
    private Object requester;
    private Boolean readOnly;
    private volatile boolean closed;

    @Before
    public void setUp() throws Exception {
        IDataProvider provider = (requester, fileId, readOnly) -> {
            this.requester = requester;
            this.readOnly = readOnly;
            switch (new String(fileId, StandardCharsets.UTF_8)) {
                case "missing": return null;
                case "denied": throw new PermissionException("negado");
                case "broken": throw new FailureException("falha");
                case "plain": return this.channel(0);
                default: return this.channel(1 | 4);
            }
        };
        this.server = new FileServer(provider, "127.0.0.1", 0, 1, 2000);
        this.thread = new Thread(this.server);
        this.thread.start();
    }

    @After
    public void tearDown() throws Exception {
        this.server.stop();
        this.thread.join(5000);
    }

    private IDataChannel channel(int operations) {
        return new IDataChannel() {
            public int supportedOperations() { return operations; }
            public long getSize() { return 42; }
            public long getPosition() { return 7; }
            public void close() { FileServerTest.this.closed = true; }
        };
    }

    /** Registra o arquivo "controle" da conexao de controle e abre o arquivo pedido. */
    private RemoteDataChannel open(String name, boolean readOnly) throws Exception {
        String key = this.server.registerRequest("dono",
            "controle".getBytes(StandardCharsets.UTF_8));
        RemoteDataChannel channel = new RemoteDataChannel("127.0.0.1", this.server.getPort(),
            key, name.getBytes(StandardCharsets.UTF_8), readOnly);
        channel.open();
        return channel;
    }

    @Test
    public void openReadOnly() throws Exception {
        this.open("a.txt", true);
        assertEquals("dono", this.requester);
        assertEquals(true, this.readOnly);
    }

    @Test
    public void openReadWrite() throws Exception {
        this.open("a.txt", false);
        assertEquals(false, this.readOnly);
    }

    @Test
    public void getSizeAndPosition() throws Exception {
        RemoteDataChannel channel = this.open("a.txt", true);
        assertEquals(42, channel.getSize());
        assertEquals(7, channel.getPosition());
    }

    @Test
    public void unsupportedOperationsAnswerFailure() throws Exception {
        RemoteDataChannel channel = this.open("plain", true);
        try {
            fail("tamanho " + channel.getSize());
        } catch (FailureException e) {
            // esperado; a conexao continua
        }
        try {
            fail("posicao " + channel.getPosition());
        } catch (FailureException e) {
            // esperado
        }
        channel.keepAlive();
    }

    @Test
    public void closeEndsSessionAndFreesSlot() throws Exception {
        this.open("a.txt", true).close();
        assertTrue(this.closed);
        // o servidor atende um cliente: so abre outro se a sessao terminou
        this.open("b.txt", true).close();
    }

    @Test
    public void keepAliveHoldsAndIdleSessionIsDropped() throws Exception {
        RemoteDataChannel channel = this.open("a.txt", true);
        for (int i = 0; i < 8; i++) {
            Thread.sleep(500);
            channel.keepAlive();
        }
        assertFalse(this.closed);
        long end = System.currentTimeMillis() + 10000;
        while (!this.closed && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(this.closed);
        try {
            channel.keepAlive();
            fail("sessao inativa nao foi encerrada");
        } catch (FailureException e) {
            // esperado
        }
    }

    @Test
    public void openRefusals() throws Exception {
        Class<?>[] expected = {FileNotFoundException.class, PermissionException.class,
            FailureException.class, PermissionException.class};
        // o arquivo da propria conexao de controle e recusado
        String[] names = {"missing", "denied", "broken", "controle"};
        for (int i = 0; i < names.length; i++) {
            try {
                this.open(names[i], true);
                fail(names[i]);
            } catch (Exception e) {
                assertEquals(expected[i], e.getClass());
            }
        }
    }

    @Test
    public void serverRefusals() throws Exception {
        RemoteDataChannel unknownKey = new RemoteDataChannel("127.0.0.1", this.server.getPort(),
            "desconhecida", new byte[] {1}, true);
        try {
            unknownKey.open();
            fail("chave desconhecida");
        } catch (PermissionException e) {
            // esperado
        }
        this.open("a.txt", true);
        try {
            this.open("b.txt", true);
            fail("maximo de clientes");
        } catch (MaxClientsReachedException e) {
            // esperado
        }
        try (Socket socket = new Socket("127.0.0.1", this.server.getPort())) {
            socket.getOutputStream().write(new byte[] {1, 1, 0});
            DataInputStream input = new DataInputStream(socket.getInputStream());
            assertEquals(ErrorCode.INVALID_PROTOCOL_VERSION.getCode(), input.readByte());
            assertEquals(-1, input.read());
        }
    }

    /** Abre "a.txt" por um socket cru, um byte de cada vez. */
    private Socket rawOpen() throws Exception {
        byte[] key = this.server.registerRequest("dono",
            "controle".getBytes(StandardCharsets.UTF_8))
            .getBytes(StandardCharsets.UTF_8);
        Socket socket = new Socket("127.0.0.1", this.server.getPort());
        // abaixo do tempo limite de inatividade (2 s), que tambem encerraria a sessao
        socket.setSoTimeout(1000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] {1, 2, (byte) key.length});
        bytes.write(key);
        bytes.write(new byte[] {OperationCode.OPEN_READ_ONLY.getCode(), 5});
        bytes.write("a.txt".getBytes(StandardCharsets.UTF_8));
        for (byte b : bytes.toByteArray()) {
            socket.getOutputStream().write(b);
            Thread.sleep(5);
        }
        assertEquals(ErrorCode.OK.getCode(), socket.getInputStream().read());
        assertEquals(ErrorCode.OK.getCode(), socket.getInputStream().read());
        return socket;
    }

    @Test
    public void sessionEndsOnUnknownOperationOrDisconnect() throws Exception {
        try (Socket socket = this.rawOpen()) {
            socket.getOutputStream().write(99);
            assertEquals(-1, socket.getInputStream().read());
            assertTrue(this.closed);
        }
        this.closed = false;
        this.rawOpen().close();
        long end = System.currentTimeMillis() + 1000;
        while (!this.closed && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(this.closed);
    }
}

/*
 * Starts a file server over a folder, then acts as a client against it on the same machine. The
 * provider lambda maps each requested id to a file in the folder given as the first argument. The
 * server runs on its own thread while the main thread registers a request, opens a remote channel
 * with the returned key and queries size and position. It then shows a refused open for a name
 * with a suffix added. The server is stopped and its thread joined whether these steps succeed or
 * throw.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import obritix.ftc_1_4.client.RemoteDataChannel;
import obritix.ftc_1_4.common.IDataChannel;
import obritix.ftc_1_4.common.exception.FailureException;
import obritix.ftc_1_4.server.FileServer;
import obritix.ftc_1_4.server.IDataProvider;

/**
 * Exemplo: faz o papel do dono do servidor, com um fornecedor de arquivos de uma pasta.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        // o fornecedor de dados e do dono: aqui, arquivos da pasta
        IDataProvider provider = (requester, fileId, readOnly) -> {
            // The id bytes are decoded as UTF-8 and taken as a name relative to the folder;
            // anything that is not a regular file, such as a directory or a missing path, yields
            // null.
            File file = new File(folder, new String(fileId, StandardCharsets.UTF_8));
            if (!file.isFile()) {
                return null;
            }
            try {
                RandomAccessFile raf = new RandomAccessFile(file, readOnly ? "r" : "rw");
                return new IDataChannel() {
                    public int supportedOperations() {
                        // 1 | 4 = 5, the size and position bits; besides close, this channel
                        // offers only those two queries.
                        return 1 | 4;
                    }

                    public long getSize() throws FailureException {
                        try {
                            return raf.length();
                        } catch (IOException e) {
                            throw new FailureException(e.toString());
                        }
                    }

                    public long getPosition() throws FailureException {
                        try {
                            return raf.getFilePointer();
                        } catch (IOException e) {
                            throw new FailureException(e.toString());
                        }
                    }

                    public void close() throws FailureException {
                        try {
                            raf.close();
                        } catch (IOException e) {
                            throw new FailureException(e.toString());
                        }
                    }
                };
            } catch (IOException e) {
                throw new FailureException(e.toString());
            }
        };
        // Port 0 lets the system pick a free port, which is why the client asks server.getPort();
        // at most 10 authenticated clients are served, and sessions idle for 30000 ms are ended.
        FileServer server = new FileServer(provider, "localhost", 0, 10, 30000);
        Thread thread = new Thread(server);
        thread.start();
        try {
            // o arquivo da conexao de controle do dono, que o cliente nao pode abrir
            byte[] control = "controle".getBytes(StandardCharsets.UTF_8);
            byte[] fileId = args[1].getBytes(StandardCharsets.UTF_8);
            // The server removes each key on its first handshake, so the second attempt below has
            // to register a fresh one.
            String key = server.registerRequest("exemplo", control);
            RemoteDataChannel channel = new RemoteDataChannel("localhost", server.getPort(), key,
                fileId, true);
            channel.open();
            System.out.println("Tamanho: " + channel.getSize());
            System.out.println("Posição: " + channel.getPosition());
            channel.keepAlive();
            System.out.println("Keep-alive: OK");
            channel.close();

            byte[] missing = (args[1] + ".inexistente").getBytes(StandardCharsets.UTF_8);
            key = server.registerRequest("exemplo", control);
            try {
                // Any refusal from open surfaces as one of its checked exceptions and is only
                // printed, so the run still reaches the finally block.
                new RemoteDataChannel("localhost", server.getPort(), key, missing, true).open();
            } catch (Exception e) {
                System.out.println("Recusa: " + e);
            }
        } finally {
            // stop wakes the selector, and join waits until run has closed the remaining sessions,
            // the port and the selector.
            server.stop();
            thread.join();
        }
    }
}

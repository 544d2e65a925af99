/*
 * Reasons passed to Session.closeFileChannel and written to the log.
 */
package obritix.ftc_1_4.server;

/**
 * Motivo do fechamento do canal de um arquivo.
 */
public enum ChannelClosedReason {
    REQUESTED_BY_CLIENT, IDLE_TIMEOUT, CONNECTION_ENDED
}

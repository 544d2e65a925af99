/*
 * Extends the common data channel contract with an open step and a keep-alive call, for channels
 * whose other end is remote.
 */
package obritix.ftc_1_4.client;

import java.io.FileNotFoundException;

import obritix.ftc_1_4.common.IDataChannel;
import obritix.ftc_1_4.common.exception.FailureException;
import obritix.ftc_1_4.common.exception.InvalidProtocolVersionException;
import obritix.ftc_1_4.common.exception.MaxClientsReachedException;
import obritix.ftc_1_4.common.exception.PermissionException;

public interface IRemoteDataChannel extends  IDataChannel {
    /**
     * Each refusal cause (permission, missing file, client limit, protocol version mismatch) is
     * its own checked exception, so callers can tell them apart.
     */
    public abstract void open() throws PermissionException, FileNotFoundException, FailureException, MaxClientsReachedException, InvalidProtocolVersionException;
    /**
     * Declares only FailureException.
     */
    public abstract void keepAlive() throws FailureException;
}

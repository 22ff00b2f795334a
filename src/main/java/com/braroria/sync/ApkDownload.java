/*
 * Downloads a named APK from an enterprise server over a message socket into a local file that
 * subclasses supply, and reports the outcome as a Result code rather than throwing. call()
 * connects, splits an optional trailing hash off the name, checks that the name is a plain file
 * name, and opens the output stream. It then sends a GET_APK streaming request and checks the
 * response state both before and after the body is received. If a hash was given, it verifies the
 * file's MD5 against it. Some failure paths delete the partial file, and after a successful
 * connect the socket is closed in the outer finally.
 */
package com.braroria.sync;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.address.EnterpriseServerAddress;
import com.braroria.rpc.dm.StreamingDataRequest;
import com.braroria.rpc.dm.StreamingDataRequestType;
import com.braroria.rpc.dm.StreamingDataResponse;
import com.braroria.rpc.dm.StreamingDataState;
import com.braroria.transport.MessageSocket;
import com.braroria.transport.MessageTransportException;
import com.braroria.transport.thrift.MessageSocketStreamingRequest;
import com.braroria.transport.thrift.ServiceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implemented as a Callable so it can be submitted to an executor; the two abstract hooks decide
 * where a downloaded name is stored.
 */
public abstract class ApkDownload implements Callable<ApkDownload.Result> {

    /**
     * Used both as a regex in split and as a literal in lastIndexOf; a single "-" means the same
     * thing in both.
     */
    private static final String SEPARATOR = "-";

    private static final Logger logger = LoggerFactory.getLogger(ApkDownload.class.getSimpleName());
    private String mApkName;
    private EnterpriseServerAddress mServerAddress;
    private ServiceManager<PacketAddress> mServiceManager;

    public ApkDownload(ServiceManager<PacketAddress> serviceManager, EnterpriseServerAddress server,
            String apk) {
        mServiceManager = serviceManager;
        mApkName = apk;
        mServerAddress = server;
    }

    /**
     * call() returns one of these on every path after construction instead of propagating checked
     * exceptions.
     */
    public static enum Result {
        APK_DOWNLOAD_CONNECT_FAILED, APK_DOWNLOAD_OUTPUT_FILE_CREATION_FAILED,
        // APK not found on app server
        APK_DOWNLOAD_APK_NOT_FOUND_ON_SERVER,
        // General transport or protocol error
        APK_DOWNLOAD_FAILED,
        // Server reported the APK as invalid after streaming it
        APK_DOWNLOAD_INVALID_APK,
        // Downloaded file failed hash verification
        APK_DOWNLOAD_CORRUPT_APK,
        APK_DOWNLOAD_SUCCESS,
    }

    @Override
    public Result call() {
        MessageSocket<PacketAddress> socket = null;
        try {
            // A connect failure returns here, before the try/finally, so there is never an
            // unopened socket to close.
            socket = mServiceManager.socketManager().connect(mServerAddress.toAddress(),
                    (short) 2, 120000L, null);
        } catch (MessageTransportException e) {
            logger.error("Failed to connect to the enterprise server", e);
            return Result.APK_DOWNLOAD_CONNECT_FAILED;
        }

        try {
            MessageSocketStreamingRequest<PacketAddress, StreamingDataRequest, StreamingDataResponse> msgSocketRequest = new MessageSocketStreamingRequest<PacketAddress, StreamingDataRequest, StreamingDataResponse>(
                    socket);

            /* The APK name may carry a hash as its last component:
             * <name>-<hash>
             * With at least three components, everything before the last
             * separator is the name requested from the server.
             */

            String canonicalOutputFilePath = null;

            String hash = null;
            int indexSperator = -1;
            String serverRequestName = null;
            // Example: "app-1.2-abc" splits into three parts, so the request name is "app-1.2" and
            // the hash is "abc". "app-abc" has only two parts, so the whole name is requested and
            // no hash check is done. split drops trailing empty parts, so "a-b-" yields two parts
            // and is requested unchanged.
            String[] components = mApkName.split(SEPARATOR);
            if (components.length >= 3) {
                indexSperator = mApkName.lastIndexOf(SEPARATOR);
                serverRequestName = mApkName.substring(0, indexSperator);
                hash = components[components.length - 1];
            } else
                serverRequestName = mApkName;

            StreamingDataRequest request = new StreamingDataRequest();
            request.setName(serverRequestName);
            request.setRequestType(StreamingDataRequestType.GET_APK);
            StreamingDataResponse response = new StreamingDataResponse();

            // Checked before any file is opened, so empty, ".", "..", or names containing a path
            // separator or NUL never reach the output hooks.
            if (!isPlainFileName(serverRequestName)) {
                logger.error("Not downloading apk: invalid file name: {}", serverRequestName);
                return Result.APK_DOWNLOAD_OUTPUT_FILE_CREATION_FAILED;
            }

            FileOutputStream outputFile;
            try {
                // The canonical path is resolved before the stream is opened so the catch blocks
                // can log it; it is still null there if getCanonicalPath itself throws.
                canonicalOutputFilePath = getFileStreamPath(serverRequestName)
                        .getCanonicalPath();
                outputFile = openFileOutput(serverRequestName);
                logger.info("Downloading apk to file:" + canonicalOutputFilePath);
            } catch (FileNotFoundException e) {
                logger.error("Will retry apk download: Error opening file: {}",
                        canonicalOutputFilePath, e);
                return Result.APK_DOWNLOAD_OUTPUT_FILE_CREATION_FAILED;
            } catch (IOException e) {
                logger.error("Will retry apk download: Error opening file: {}",
                        canonicalOutputFilePath, e);
                return Result.APK_DOWNLOAD_OUTPUT_FILE_CREATION_FAILED;
            }

            logger.info("Sending request {} will download file to: {}", request,
                    canonicalOutputFilePath);

            try {
                // Sends the request and fills response with the server's initial state; the APK
                // body is not read until finishRequest.
                msgSocketRequest.startRequest(request, response, null, 0);
            } catch (TException e) {
                logger.warn("Error while downloading apk {}", mApkName, e);
                IOUtils.closeQuietly(outputFile);
                return Result.APK_DOWNLOAD_FAILED;
            } catch (IOException e) {
                logger.warn("Error while downloading apk {}", mApkName, e);
                IOUtils.closeQuietly(outputFile);
                return Result.APK_DOWNLOAD_FAILED;
            }

            // Before streaming, ERR_INVALID_APK means the server does not have the APK; this and
            // any other non-OK state close the stream and return without reading a body.
            if (response.getEx() == StreamingDataState.ERR_INVALID_APK) {
                logger.error("Permanently aborting apk downlad: APK not found: {}", serverRequestName);
                IOUtils.closeQuietly(outputFile);
                return Result.APK_DOWNLOAD_APK_NOT_FOUND_ON_SERVER;
            } else if (response.getEx() != StreamingDataState.OK) {
                IOUtils.closeQuietly(outputFile);
                return Result.APK_DOWNLOAD_FAILED;
            }

            try {
                // Receive the streamed APK into the output file.
                msgSocketRequest.finishRequest(outputFile);
                // Closed explicitly so all bytes are written before hashing; the closeQuietly in
                // finally then runs on an already-closed stream.
                outputFile.close();

                // The same response object is checked again after the body is received, and here
                // ERR_INVALID_APK maps to INVALID_APK rather than NOT_FOUND.
                if (response.getEx() == StreamingDataState.ERR_INVALID_APK) {
                    removeFile(canonicalOutputFilePath);
                    return Result.APK_DOWNLOAD_INVALID_APK;

                } else if (response.getEx() != StreamingDataState.OK) {
                    removeFile(canonicalOutputFilePath);
                    // Any other non-OK state is thrown so it reaches the catch below and returns
                    // APK_DOWNLOAD_FAILED after the file has been removed.
                    throw new TException("Apk download error:" + response);
                }
            } catch (TException e) {
                logger.warn("Error downloading apk {}", mApkName, e);
                return Result.APK_DOWNLOAD_FAILED;
            } catch (IOException e) {
                logger.warn("Error downloading apk {}", mApkName, e);
                return Result.APK_DOWNLOAD_FAILED;
            } finally {
                IOUtils.closeQuietly(outputFile);
            }

            // With no hash parsed from the name, verification always passes.
            boolean isFileVerified = verifyDownload(canonicalOutputFilePath, hash);
            if (!isFileVerified) {
                removeFile(canonicalOutputFilePath);
                return Result.APK_DOWNLOAD_CORRUPT_APK;
            } else {
                return Result.APK_DOWNLOAD_SUCCESS;
            }
        }finally {
            if(socket != null) {
                try {
                    socket.close();
                } catch (MessageTransportException e) {
                    logger.info("Failed to close transport socket", e);
                }
            }
        }
    }

    /**
     * Streams the whole file through a DigestInputStream and compares the hex MD5 to the expected
     * hash using case-sensitive equals; any exception during this yields false.
     */
    private boolean verifyDownload(String canonicalOutputFilePath, String hash) {
        if (hash == null)
            return true;

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            DigestInputStream in = new DigestInputStream(new FileInputStream(canonicalOutputFilePath),
                    md5);
            try {
                byte[] buffer = new byte[8192];
                // The loop body is empty because reading exists only to feed bytes into the
                // digest.
                while (in.read(buffer) != -1) {
                }
            } finally {
                in.close();
            }

            String computedHash = new String(EncryptionUtils.toHex(md5.digest()));
            if (computedHash.equals(hash))
                return true;
            else
                logger.error(
                        "Downloaded file hash mismatch. Expected:" + hash + " found:" + computedHash);
        } catch (Exception e) {
            logger.error("Error computing MD5 of file", e);
        }

        return false;
    }

    /**
     * Checks '/', '\\' and the platform separator so a name cannot point outside the target
     * directory on either separator style.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    /**
     * A path that no longer exists is a no-op.
     */
    private void removeFile(String fileName) {
        File file = new File(fileName);
        if (file.exists())
            file.delete();
    }

    /**
     * Called with the hash-stripped request name and used only to derive the canonical path for
     * logging, deletion and hashing.
     */
    abstract protected File getFileStreamPath(String apkName);

    /**
     * Opened with the same name as getFileStreamPath; both hooks must refer to the same file, or
     * verification and deletion act on a different path.
     */
    abstract protected FileOutputStream openFileOutput(String apkName) throws IOException;
}

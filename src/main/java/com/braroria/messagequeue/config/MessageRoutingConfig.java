/*
 * Maps parsed command-line arguments onto the inherited RoutingContext.Options fields. The public
 * snake_case fields are filled from the arguments first. init then copies them into the options,
 * reads each password from the first line of its file, and switches DebugState packet logging on
 * or off. Call init after argument parsing and before the options are used, because until then the
 * inherited fields hold none of these values.
 */
package com.braroria.messagequeue.config;

import com.braroria.base.cmdline.annotations.CommandLineArgument;
import com.braroria.base.cmdline.annotations.CommandLineArgumentSet;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.netty.RoutingContext;
import com.braroria.transport.DebugState;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Configuration needed for a server or client to connect to a message router and to the 3LM
 * provisioning server.
 * 
 * @see com.braroria.messagequeue.netty.RoutingContext.Options
 */
@CommandLineArgumentSet
public class MessageRoutingConfig extends RoutingContext.Options {
    /**
     * Copied by init into provisioningServer.
     */
    @CommandLineArgument(
            help = "DNS name or IP address of the 3LM provisioning server. ",
            required = true)
    public String provisioning_server;

    /**
     * Copied by init into provisioningPort, with 80 as the declared default.
     */
    @CommandLineArgument(
            help = "Port on which the 3LM provisioning server listens. ",
            default_value = "80",
            required = false)
    public Integer provisioning_port;

    @CommandLineArgument(
            help = "If true router services are initialized and used. This should be true in all " +
            "running " + "servers and should only be" + " set to false for testing. If set to " +
            "false no connection will be " + "established with any 3LM router.",
            default_value = "true",
            required = false)
    public Boolean enable_routable_services;

    /**
     * Unboxed in init to choose between DebugState.enable and DebugState.disable.
     */
    @CommandLineArgument(
            help = "If true each packet sent over the message queue is logged at log " +
            "level debug",
            default_value = "false",
            required = false)
    public Boolean enable_packet_logging;

    /**
     * Copied unchanged into connectionString by init; this class does no splitting or validation.
     */
    @CommandLineArgument(
            help = "Comma separated list of message routers in host:port format",
            required = true)
    public String routers;

    @CommandLineArgument(
            help = "Path to the keystore containing credentials used to connect to the" +
            "3LM message router",
            required = true)
    public String keystore_path;

    /**
     * Only the first line of this file is used as the password; see readPassword.
     */
    @CommandLineArgument(
            help = "File containing the password for the keystore specified in keystore " +
            "path.",
            required = true)
    public String keystore_password_file;

    @CommandLineArgument(
            help = "Path to the keystore containing credentials used to validate 3LM " +
            "servers",
            required = true)
    public String truststore_path;

    @CommandLineArgument(
            help = "File containing the password for the truststore specified in " +
            "truststore " + "path.",
            required = true)
    public String truststore_password_file;

    /**
     * Copies the command line arguments into the options used by the <code>RoutingContext</code>,
     * reading the keystore and truststore passwords from their files.
     * 
     * @throws RoutingException
     *             A password file could not be found or read
     */
    public void init() throws RoutingException {
        // Each password file is read before its path is stored. A failure on the keystore file
        // therefore throws before any truststore, provisioning or router option is assigned.
        keystorePassword = readPassword(keystore_password_file);
        keystorePath = keystore_path;

        trustStorePath = truststore_path;
        trustStorePassword = readPassword(truststore_password_file);

        provisioningPort = provisioning_port;
        provisioningServer = provisioning_server;

        connectionString = routers;

        // DebugState is switched through static calls, so the last config to call init decides
        // whether packets are logged.
        if (enable_packet_logging)
            DebugState.enable();
        else
            DebugState.disable();
    }

    /**
     * Returns the first line without its line terminator, or null if the file is empty; a file
     * holding "abc\nxyz" yields "abc". A missing file and a read error both become
     * RoutingException. Once the reader is opened it is closed in every case.
     */
    private static String readPassword(String file) throws RoutingException {
        BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            throw new RoutingException(3,
                                       String.format("Password file %s not found", file));
        }
        try {
            return reader.readLine();
        } catch (IOException e) {
            throw new RoutingException(3,
                                       String.format("Failed to read password from %s. %s",
                                                     file,
                                                     e.getMessage()));
        } finally {
            // Close errors are ignored so they cannot replace the password already returned or the
            // exception already thrown.
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }
}

/*
 * Parses a MessageRoutingConfig from flags and checks how init() turns the password file flags
 * into passwords. It also checks that a missing file raises a RoutingException naming that path.
 * The help printed by CommandLineParser is checked to list nested option sets under dotted
 * prefixes, such as listing. and blocking_channel.key_requests.
 */
package com.braroria.messagequeue.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.braroria.base.cmdline.CommandLineParser;
import com.braroria.messagequeue.RoutingException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MessageRoutingConfig.init() and its password files; the help lists the nested option sets. */
public class MessageRoutingConfigTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void initReadsFirstLineOfPasswordFiles() throws Exception {
        File keys = folder.newFile();
        // The keystore password file has two lines. Only the first, "key secret" with its inner
        // space kept, becomes keystorePassword.
        Files.write(keys.toPath(), "key secret\nignored\n".getBytes());
        File trust = folder.newFile();
        // This file has no trailing newline, and its whole content is still read as the password.
        Files.write(trust.toPath(), "trust".getBytes());
        MessageRoutingConfig config = CommandLineParser.parseConfig(MessageRoutingConfig.class, "--routers=r1:443,r2:443",
                "--provisioning_server=prov", "--keystore_path=k", "--keystore_password_file=" + keys,
                "--truststore_path=t", "--truststore_password_file=" + trust);
        config.init();
        assertEquals("key secret", config.keystorePassword);
        assertEquals("trust", config.trustStorePassword);
        assertEquals("r1:443,r2:443", config.connectionString);
        assertEquals("prov", config.provisioningServer);
        // No --provisioning_port flag was given, so 80 is the default.
        assertEquals(80, config.provisioningPort);

        // The field is changed and init() is run again, so init() reads the files again on every
        // call instead of keeping the earlier passwords.
        config.truststore_password_file = keys + ".missing";
        try {
            config.init();
            fail();
        } catch (RoutingException e) {
            assertEquals("Password file " + keys + ".missing not found", e.getMessage());
        }
    }

    @Test
    public void helpListsNestedOptionSets() throws Exception {
        CommandLineParser parser = new CommandLineParser(MessageRoutingConfig.class);
        // build() runs before printHelp, which prints the options it collected.
        parser.build();
        PrintStream out = System.out;
        ByteArrayOutputStream help = new ByteArrayOutputStream();
        // printHelp writes to System.out, so the stream is swapped for a buffer. The finally block
        // restores it even if printing throws.
        System.setOut(new PrintStream(help));
        try {
            parser.printHelp("server");
        } finally {
            System.setOut(out);
        }
        String text = help.toString();
        // The program name passed to printHelp follows "usage:".
        assertTrue(text, text.startsWith("usage: server"));
        assertTrue(text, text.contains("--provisioning_server <"));
        assertTrue(text, text.contains("--listing.router_listing_mode <"));
        assertTrue(text, text.contains("--blocking_channel.key_requests.queue_size <"));
    }
}

/*
 * Checks that CommandLineParser.parseConfig fills a MessageRoutingConfig, with dotted names
 * reaching the nested option sets. The values come either from --name=value arguments or from a
 * file named by the parser's config-file option. A missing required option must be reported by its
 * name. Every case starts from the six REQUIRED settings, and both fill paths must give the result
 * assertFilled expects.
 */
package com.braroria.base.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.braroria.messagequeue.config.MessageRoutingConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.cli.MissingOptionException;
import org.junit.Test;

/** The option parser filling MessageRoutingConfig and the option sets nested in it. */
public class CommandLineParserTest {
    /**
     * The settings every parse needs; their order matters to refusesMissingRequiredOption, which
     * drops the last one.
     */
    private static final String[] REQUIRED = {"provisioning_server=prov", "routers=r1:443,r2:443",
        "keystore_path=k.jks", "keystore_password_file=k.pw", "truststore_path=t.jks", "truststore_password_file=t.pw"};

    /**
     * Appends extra to REQUIRED and prefixes each entry with "--"; for example, args("a=1") gives
     * seven strings ending in "--a=1".
     */
    private static String[] args(String... extra) {
        String[] all = Arrays.copyOf(REQUIRED, REQUIRED.length + extra.length);
        System.arraycopy(extra, 0, all, REQUIRED.length, extra.length);
        for (int i = 0; i < all.length; i++) {
            all[i] = "--" + all[i];
        }
        return all;
    }

    private static void assertFilled(MessageRoutingConfig c) {
        assertEquals("prov", c.provisioning_server);
        assertEquals("r1:443,r2:443", c.routers);
        assertEquals(Integer.valueOf(8080), c.provisioning_port);
        assertTrue(c.blocking_channel.synchronize_io);
        assertEquals(Integer.valueOf(7), c.blocking_channel.key_requests.queue_size);
        // Defaults of the annotations fill what was not given.
        assertEquals(Long.valueOf(1000), c.blocking_channel.synchronized_io_timeslice_ms);
        assertEquals(Integer.valueOf(300), c.listing.retry_interval_sec);
        assertFalse(c.enable_packet_logging);
    }

    @Test
    public void fillsNestedSetsFromCommandLine() throws Exception {
        assertFilled(CommandLineParser.parseConfig(MessageRoutingConfig.class, args("provisioning_port=8080",
                "blocking_channel.synchronize_io=true", "blocking_channel.key_requests.queue_size=7")));
    }

    @Test
    public void fillsFromConfigFile() throws Exception {
        File file = File.createTempFile("options", ".conf");
        file.deleteOnExit();
        // The file holds the same settings without the "--" prefix, plus a comment line and a
        // blank line that the parse must pass over.
        String lines = String.join("\n", REQUIRED) + "\n# comment\n\nprovisioning_port=8080\n"
                + "blocking_channel.synchronize_io=true\nblocking_channel.key_requests.queue_size=7\n";
        Files.write(file.toPath(), lines.getBytes(StandardCharsets.UTF_8));
        // Here the option name and the file path are two separate arguments, unlike the name=value
        // form that args builds.
        assertFilled(CommandLineParser.parseConfig(MessageRoutingConfig.class,
                "--" + CommandLineParser.CONFIG_FILE_COMMAND_LINE_OPTION, file.getPath()));
    }

    @Test
    public void refusesMissingRequiredOption() throws Exception {
        String[] args = args();
        try {
            // Dropping the last argument removes "--truststore_password_file=t.pw", so exactly
            // that option must be named in the error.
            CommandLineParser.parseConfig(MessageRoutingConfig.class, Arrays.copyOf(args, args.length - 1));
            fail();
        } catch (MissingOptionException e) {
            assertEquals(Arrays.asList("truststore_password_file"), e.getMissingOptions());
        }
    }
}

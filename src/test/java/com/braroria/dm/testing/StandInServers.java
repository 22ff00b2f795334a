package com.braroria.dm.testing;

import com.braroria.standin.ProvisioningStandIn;
import com.braroria.standin.RouterStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.conscrypt.Conscrypt;

/** The message router and provisioning server stand-ins on loopback, over a data folder (README "Stand-ins"). */
public class StandInServers {
    public final File data;
    public final RouterStandIn router;
    public final ProvisioningStandIn provisioning;

    public StandInServers(File data) throws Exception {
        this.data = data;
        router = new RouterStandIn(0);
        provisioning = new ProvisioningStandIn(data, 0, router.port());
    }

    /** Writes one of the data folder's files. */
    public void write(String name, String... lines) throws IOException {
        Files.write(new File(data, name).toPath(), (String.join("\n", lines) + "\n").getBytes());
    }

    /**
     * Lets the device's router link speak TLSv1, as Android of the app's time did (the link forces
     * it): Robolectric's Conscrypt, which in a sandbox also serves the stand-ins' TLS, has it
     * deprecated and off. The switch is Conscrypt's and process-wide, and a sandbox's provider is
     * made with it off, so a test calls this before it starts the stand-ins.
     */
    public static void tlsV1() {
        Conscrypt.newProviderBuilder().isTlsV1Deprecated(false).isTlsV1Enabled(true).build();
    }
}

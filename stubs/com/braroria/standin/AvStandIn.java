// Stand-in for the anti-virus scan server that dm/AvScanner asks (the "nq" url of the policy
// av_settings): HTTPS on loopback with the key of stubs/credentials/avserver.p12 (the app's raw
// nqcert), requiring the client certificate the app carries (raw nqclientcert). It answers from the
// data folder's "bad_packages" (a package name a line): a POSTed "security" request gets
// result="10" for a listed package and result="0" for another; "getblacklist" gets the URL of
// /blacklist, which lists them a line each, "name-_-reason".
package com.braroria.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class AvStandIn {
    private static final Pattern PACKAGE = Pattern.compile("pkgName=\"([^\"]*)\"");
    private final HttpsServer mServer;

    public AvStandIn(final File data, int port) throws Exception {
        KeyStore client = KeyStore.getInstance("PKCS12");
        client.load(null, null);
        try (InputStream in = new FileInputStream("src/main/res/raw/nqclientcert.der")) {
            client.setCertificateEntry("client", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(StandIns.keyStore("avserver.p12"), StandIns.PASSWORD.toCharArray());
        TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trusted.init(client);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trusted.getTrustManagers(), null);

        mServer = HttpsServer.create(new InetSocketAddress(StandIns.LOOPBACK, port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = tls.getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        mServer.createContext("/", exchange -> {
            Set<String> bad = new HashSet<String>();
            for (String[] row : StandIns.rows(data, "bad_packages", 1)) {
                bad.add(row[0]);
            }
            StringBuilder answer = new StringBuilder();
            String request = new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Matcher name = PACKAGE.matcher(request);
            if (exchange.getRequestMethod().equals("GET")) {
                for (String pkg : bad) {
                    answer.append(pkg).append("-_-malware\n");
                }
            } else if (request.contains("\"getblacklist\"")) {
                answer.append("<Response><blacklist version=\"1\" URL=\"").append(url()).append("blacklist\"/></Response>");
            } else {
                answer.append("<Response><Apk id=\"0\" result=\"")
                        .append(name.find() && bad.contains(name.group(1)) ? 10 : 0).append("\"/></Response>");
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        mServer.start();
    }

    /** The URL that the policy's "nq" url names. */
    public String url() {
        return "https://" + StandIns.LOOPBACK + ":" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }
}

/*
 * Tests CertificateToBase64 by launching it as a separate JVM inside a temporary folder and
 * checking the files it writes and the text it prints. Before each test, an empty PKCS12 store and
 * a PEM file holding a fresh RSA public key are written to that folder. run stores the process's
 * combined stdout and stderr in the shared output field, so every assertion reads output only
 * after run returns and uses it as the failure message.
 */
package com.dorranex.activeauthchecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Base64;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateToBase64Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path dir;
    private byte[] p12;
    private byte[] publicKey;
    private String output;

    @Before
    public void makeInputs() throws Exception {
        dir = folder.getRoot().toPath();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading from a null stream creates an empty store; a KeyStore must be loaded before
        // store can write it.
        store.load(null, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        store.store(bytes, "secret".toCharArray());
        p12 = bytes.toByteArray();
        Files.write(dir.resolve("cert.p12"), p12);

        publicKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
        writePem(System.lineSeparator());
    }

    private void writePem(String n) throws Exception {
        // The MIME encoder breaks the Base64 body every 64 characters with the given separator, so
        // the PEM uses n for every line ending.
        String body = Base64.getMimeEncoder(64, n.getBytes(StandardCharsets.UTF_8)).encodeToString(publicKey);
        Files.writeString(dir.resolve("key.pem"),
                "-----BEGIN PUBLIC KEY-----" + n + body + n + "-----END PUBLIC KEY-----" + n);
    }

    // Starts the program as its own process in the temporary folder and returns its exit code.
    private int run(String... args) throws Exception {
        // The first four slots hold the java binary, -cp, the test classpath and the main class;
        // the caller's arguments follow from index 4.
        String[] command = new String[args.length + 4];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = CertificateToBase64.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // Merging stderr into stdout lets error messages show up in output, and the working
        // directory makes the program's relative output files land in the temporary folder.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot block the child process.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    private int runOnInputs() throws Exception {
        return run("p12-path=" + dir.resolve("cert.p12"), "public-key-path=" + dir.resolve("key.pem"));
    }

    @Test
    public void writesP12FileAsBase64() throws Exception {
        runOnInputs();
        String written = Files.readString(dir.resolve("signature-certificate-base64.txt"));
        assertArrayEquals(p12, Base64.getDecoder().decode(written));
        assertTrue(output, output.contains("P12 TO BASE64 -> SUCCESS"));
    }

    @Test
    public void writesPublicKeyWithoutHeaderFooterOrLineSeparators() throws Exception {
        assertEquals(output, 0, runOnInputs());
        assertEquals(Base64.getEncoder().encodeToString(publicKey),
                Files.readString(dir.resolve("public-key-base64.txt")));
        assertTrue(output, output.contains("PUBLIC KEY TO BASE64 -> SUCCESS"));

        // A PEM with the other platform's line endings is stripped the same way.
        writePem(System.lineSeparator().equals("\n") ? "\r\n" : "\n");
        runOnInputs();
        assertEquals(Base64.getEncoder().encodeToString(publicKey),
                Files.readString(dir.resolve("public-key-base64.txt")));
    }

    @Test
    public void missingOrUnreadableInputWritesNoKeyFile() throws Exception {
        run("public-key-path=" + dir.resolve("key.pem"));
        assertTrue(output, output.contains("error: p12-path cannot be null!"));
        run("p12-path=" + dir.resolve("cert.p12"));
        assertTrue(output, output.contains("error: public-key-path cannot be null!"));
        // Neither run had both paths, so no certificate file may exist.
        assertFalse(Files.exists(dir.resolve("signature-certificate-base64.txt")));

        // A p12 path that does not exist must give a nonzero exit code and leave no public-key
        // file.
        assertNotEquals(0, run("p12-path=" + dir.resolve("none.p12"), "public-key-path=" + dir.resolve("key.pem")));
        assertFalse(Files.exists(dir.resolve("public-key-base64.txt")));
    }
}

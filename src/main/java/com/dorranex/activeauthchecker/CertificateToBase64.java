/*
 * Converts the raw bytes of the file named by the p12-path argument, and the PEM public key named
 * by public-key-path, into single-line Base64 strings written to signature-certificate-base64.txt
 * and public-key-base64.txt in the working directory. main first fills the shared static map
 * through makeMap, then prints an error and returns if either path is missing, then runs the two
 * conversions in order. An I/O failure in the first conversion ends the program before the second
 * runs.
 */
package com.dorranex.activeauthchecker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class CertificateToBase64 {

    private static final String PROVIDER = "BC";
    private static final String PADDING = "RSA/NONE/NoPadding";
    /**
     * Filled only by makeMap, so main must call makeMap before reading any key.
     */
    private static Map<String,String> map;

    // Collects "key=value" arguments; arguments without '=' are ignored
    private static void makeMap(String[] args) {
        map = new HashMap<>();
        for (String arg : args) {
            if(arg.contains("=")) {
                // Splits at the first '=', so "a=b=c" maps key "a" to "b=c"; a repeated key keeps
                // its last value.
                map.put(
                        arg.substring(0, arg.indexOf('=')),
                        arg.substring(arg.indexOf('=') + 1)
                );
            }
        }
    }

    public static void main(String[] args) {

        makeMap(args);

        String p12_path = map.get("p12-path");
        if (p12_path == null) {
            System.out.println("error: p12-path cannot be null!");
            return;
        }

        String public_key_path = map.get("public-key-path");
        if (public_key_path == null) {
            System.out.println("error: public-key-path cannot be null!");
            return;
        }

        // Step 1 -> Load Signature Certificate as byte stream and Convert to Base64 String from P12 file
        // then writing base64 generated cert in a new file
        try {
            File file = Paths.get(p12_path).toFile();
            FileInputStream fis = new FileInputStream(p12_path);
            // The buffer is sized from the file length cast to int.
            byte[] encoded = new byte[(int) file.length()];
            fis.read(encoded, 0, encoded.length);
            fis.close();
            // The basic encoder adds no line breaks, so the output is one line.
            String base64_certificate = Base64.getEncoder().encodeToString(encoded);

            // Files.newOutputStream with no options creates or truncates the file, so a previous
            // output is replaced.
            try (Writer writer = new BufferedWriter(
                    new OutputStreamWriter(Files.newOutputStream(Paths.get("signature-certificate-base64.txt")), StandardCharsets.UTF_8)
            )) {
                writer.write(base64_certificate);
            }

            System.out.println("P12 TO BASE64 -> SUCCESS");

        } catch (IOException e) {
            System.out.println(e.getMessage());
            // Rethrowing unchecked ends main with a stack trace, so step 2 is skipped.
            throw new RuntimeException(e);
        }

        // Step 2 -> Reading Public Key from PEM file which is already Base64 encoded,
        //           stripping the header, footer and line separators, then writing
        //           the remaining Base64 key to a new file
        try {
            String content = Files.readString(Paths.get(public_key_path), StandardCharsets.UTF_8);
            // Only the markers and CR/LF are removed, so "-----BEGIN PUBLIC
            // KEY-----\nMIIB\nAB==\n-----END PUBLIC KEY-----\n" becomes "MIIBAB==".
            String base64_key = content.replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replace("\r", "").replace("\n", "");

            try (Writer writer = new BufferedWriter(
                    new OutputStreamWriter(Files.newOutputStream(Paths.get("public-key-base64.txt")), StandardCharsets.UTF_8)
            )) {
                writer.write(base64_key);
            }

            System.out.println("PUBLIC KEY TO BASE64 -> SUCCESS");
            System.exit(0);

        } catch (IOException e) {
            System.out.println(e.getMessage());
            throw new RuntimeException(e);
        }
    }

}

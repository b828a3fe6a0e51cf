/*
 * End-to-end tests of the batch and single signing endpoints, with the remote e-sign service
 * replaced by an in-process JDK HttpServer on a free localhost port. The server and a temporary
 * certificate folder are created before the Spring context starts, and their address and path are
 * injected as esign.url and certificate.path. Each test writes PDF files and rows, posts a
 * request, then polls the database until background signing reaches the expected status, and
 * finally checks the files on disk.
 */
package com.example.demomoocpppk_courses;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.startsWith;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * These credentials must match AUTHORIZATION, or the fake server answers every request with 401.
 */
@SpringBootTest(properties = {"esign.username=esign", "esign.password=secret"})
@AutoConfigureMockMvc
@AutoConfigureTestDatabase
class SigningTest {

    // The header value that basic authentication produces for user esign and password secret.
    private static final String AUTHORIZATION = "Basic " + Base64.getEncoder().encodeToString("esign:secret".getBytes());

    // Static because the static @DynamicPropertySource method sets them before the context or any
    // test instance exists, and all tests share them.
    private static HttpServer esign;
    private static Path folder;

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private CertificateRepository certificateRepository;

    /**
     * E-sign peer: checks the credentials and the passphrase, answers the request's PDF bytes signed
     */
    @DynamicPropertySource
    static void esignServer(DynamicPropertyRegistry registry) throws IOException {
        folder = Files.createTempDirectory("certificates");
        // Port 0 lets the operating system pick a free port, which is read back when esign.url is
        // registered.
        esign = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        esign.createContext("/api/sign/pdf", exchange -> {
            // ISO-8859-1 maps each byte to one char, so the PDF bytes survive the string round
            // trip.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // Wrong credentials give 401; otherwise the reply is 200 only when some multipart
            // field holds exactly rahasia, and 400 for anything else.
            int status = !AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 401
                    : body.contains("\r\n\r\nrahasia\r\n") ? 200 : 400;
            // On success the reply is the text from %PDF- up to the next carriage return, followed
            // by " signed". The upload %PDF-1.4 batch_a therefore comes back as %PDF-1.4 batch_a
            // signed.
            byte[] answer = (status == 200 ? body.replaceAll("(?s).*(%PDF-[^\r]*).*", "$1 signed")
                    : "{\"error\": \"Wrong passphrase\"}").getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        esign.start();
        // The supplier runs after the server has started, so it yields the port that was actually
        // bound.
        registry.add("esign.url", () -> "http://localhost:" + esign.getAddress().getPort());
        registry.add("certificate.path", folder::toString);
    }

    @AfterAll
    static void stopEsignServer() {
        esign.stop(0);
    }

    private String saveCertificate(String filename, int isActive) throws IOException {
        // The content starts with %PDF- and has no line break, so the fake server's regex returns
        // it whole.
        Files.writeString(folder.resolve(filename + ".pdf"), "%PDF-1.4 " + filename);
        Certificate certificate = new Certificate();
        certificate.setFilename(filename);
        certificate.setIsActive(isActive);
        certificateRepository.save(certificate);
        // Returns the certificate as JSON text, ready to embed in a request body.
        return String.format("{\"filename\": \"%s\", \"isActive\": %d}", filename, isActive);
    }

    private Certificate awaitSigned(String filename, int isActive) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, which allows about ten seconds before the test
        // fails.
        for (int i = 0; i < 100; i++) {
            Certificate certificate = certificateRepository.findByFilename(filename).get();
            if (certificate.getIsActive() == isActive) {
                return certificate;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(filename + " never reached status " + isActive);
    }

    @Test
    void batchSignsFirstAndSecondSignature() throws Exception {
        // batch_a starts at 4 and is expected to end at 3 after a first signature; batch_b starts
        // at 3 and is expected to end at 5 after a second one.
        String certificates = saveCertificate("batch_a", 4) + "," + saveCertificate("batch_b", 3);

        mockMvc.perform(post("/OAugBgiqr/batch-sign").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"nik\": \"1234567890123456\", \"passphrase\": \"rahasia\", \"certificates\": ["
                                + certificates + "]}"))
                .andExpect(status().isOk())
                .andExpect(content().string(startsWith("Batch signing process started for 2")));

        // Answered before the background work reaches the second certificate
        assertThat(certificateRepository.findByFilename("batch_b").get().getIsActive()).isEqualTo(3);
        assertThat(awaitSigned("batch_a", 3).getKeterangan()).isEqualTo("Tanda tangan pertama berhasil");
        // updatedAt is filled by @UpdateTimestamp when the row is saved.
        assertThat(awaitSigned("batch_b", 5).getUpdatedAt()).isNotNull();
        assertThat(Files.readString(folder.resolve("batch_a.pdf"))).isEqualTo("%PDF-1.4 batch_a signed");
        assertThat(Files.readString(folder.resolve("batch_b.pdf"))).isEqualTo("%PDF-1.4 batch_b signed");
    }

    @Test
    void singleSignWithWrongPassphraseFails() throws Exception {
        String certificate = saveCertificate("single", 4);

        // The nik goes as a query parameter, the passphrase as a header and the certificate as the
        // JSON body. Because salah is not rahasia, the fake server answers 400.
        mockMvc.perform(post("/OAugBgiqr/single-sign").param("nik", "1234567890123456").header("passphrase", "salah")
                        .contentType(MediaType.APPLICATION_JSON).content(certificate))
                .andExpect(status().isOk())
                .andExpect(content().string(startsWith("Signing process started for certificate: single")));

        // Status 6 and the server's error text in the note show the failure path. The file stays
        // unsigned because SignerUtils writes it only after a 200.
        assertThat(awaitSigned("single", 6).getKeterangan()).contains("Wrong passphrase");
        assertThat(Files.readString(folder.resolve("single.pdf"))).isEqualTo("%PDF-1.4 single");
    }

    @Test
    void missingInputIsRefused() throws Exception {
        String certificate = "{\"filename\": \"x\", \"isActive\": 4}";
        // Each pair holds a batch request and the exact 400 body expected: an empty list, a NIK
        // that is only a space, and an empty passphrase.
        String[][] requests = {
                {"{\"nik\": \"1\", \"passphrase\": \"p\", \"certificates\": []}", "Certificate list cannot be empty"},
                {"{\"nik\": \" \", \"passphrase\": \"p\", \"certificates\": [" + certificate + "]}", "NIK is required"},
                {"{\"nik\": \"1\", \"passphrase\": \"\", \"certificates\": [" + certificate + "]}", "Passphrase is required"}};
        for (String[] request : requests) {
            mockMvc.perform(post("/OAugBgiqr/batch-sign").contentType(MediaType.APPLICATION_JSON).content(request[0]))
                    .andExpect(status().isBadRequest())
                    .andExpect(content().string(request[1]));
        }
        // An empty certificate object, with no filename, is expected to be refused with 400.
        mockMvc.perform(post("/OAugBgiqr/single-sign").param("nik", "1").header("passphrase", "p")
                        .contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isBadRequest())
                .andExpect(content().string("Certificate with valid filename is required"));
    }
}

/*
 * Signs a certificate PDF through a remote e-sign HTTP service and records the outcome on the
 * certificate's database row. The two public entry points differ only in the status and note
 * written on success, and both go through esign. esign looks the row up by filename, posts the
 * file from the configured folder with basic authentication, overwrites the file with the returned
 * bytes and then saves the new status. A Unirest or I/O failure inside that sequence marks the row
 * with status 6 and the error text before rethrowing.
 */
package com.example.demomoocpppk_courses.utils;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.services.certificate.CertificateService;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SignerUtils {

    private static final Logger logger = LoggerFactory.getLogger(SignerUtils.class);

    @Autowired
    private CertificateService certificateService;

    @Value("${certificate.path}")
    private String certificatePath;

    @Value("${esign.url}")
    private String esignUrl;

    @Value("${esign.username}")
    private String esignUsername;

    @Value("${esign.password}")
    private String esignPassword;

    /**
     * Tanda tangan pertama: status 4 menjadi 3
     */
    public void esign_pertama(String filename, String nik, String passphrase) throws UnirestException, IOException {
        esign(filename, nik, passphrase, 3, "Tanda tangan pertama berhasil");
    }

    /**
     * Tanda tangan kedua: status 3 menjadi 5
     */
    public void esign_kedua(String filename, String nik, String passphrase) throws UnirestException, IOException {
        esign(filename, nik, passphrase, 5, "Tanda tangan kedua berhasil");
    }

    /**
     * Kirim PDF ke server e-sign, tulis hasilnya, dan simpan status sertifikat
     */
    private void esign(String filename, String nik, String passphrase, int status, String keterangan)
            throws UnirestException, IOException {
        // This lookup sits outside the try block, so an unknown filename reaches the caller
        // without any row being updated.
        Certificate certificate = certificateService.findByFilename(filename)
                .orElseThrow(() -> new IOException("Certificate not found: " + filename));
        // The row stores the name without an extension; filename cert_1 maps to cert_1.pdf in the
        // certificate.path folder.
        File file = new File(certificatePath, filename + ".pdf");

        try {
            if (!file.isFile()) {
                throw new IOException("File not found: " + file.getPath());
            }

            // Multipart form post that sends the caller's nik and passphrase with every request.
            HttpResponse<InputStream> response = Unirest.post(esignUrl + "/api/sign/pdf")
                    .basicAuth(esignUsername, esignPassword)
                    .field("file", file)
                    .field("nik", nik)
                    .field("passphrase", passphrase)
                    .field("tampilan", "invisible")
                    .asBinary();
            // The body is read in full before the status check so it can serve as the error text
            // or as the signed file.
            byte[] body = response.getBody().readAllBytes();

            if (response.getStatus() != 200) {
                throw new IOException("E-sign failed (" + response.getStatus() + "): "
                        + new String(body, StandardCharsets.UTF_8));
            }
            // Replaces the PDF in place, so the second signature is applied to the file that the
            // first one returned.
            Files.write(file.toPath(), body);
        } catch (UnirestException | IOException e) {
            // Status 6 marks the failed attempt, and the note takes the exception message, which
            // for a non-200 reply includes the response body; the exception is rethrown only after
            // the save.
            certificate.setIsActive(6);
            certificate.setKeterangan(e.getMessage());
            certificateService.save(certificate);
            throw e;
        }

        certificate.setIsActive(status);
        certificate.setKeterangan(keterangan);
        certificateService.save(certificate);
        logger.info("Certificate {} signed, status {}", filename, status);
    }
}

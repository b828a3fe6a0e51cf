/*
 * Exposes HTTP endpoints under one base path that start certificate signing in the background and
 * report on its progress. The batch and single signing handlers validate the request, pass the
 * certificates, NIK and passphrase to AsyncSigningService, and reply at once with a message rather
 * than the signing outcome. Callers then poll the progress and status endpoints, which read
 * certificate state through SigningProgressService. Each handler turns an exception thrown from
 * its service call into a 500 response whose body carries the exception message.
 */
package com.example.demomoocpppk_courses.controllers;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.payloads.requests.AsyncSigningRequest;
import com.example.demomoocpppk_courses.services.signer.AsyncSigningService;
import com.example.demomoocpppk_courses.services.signer.SigningProgressService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/OAugBgiqr")
public class AsyncSigningController {


    @Autowired
    private AsyncSigningService asyncSigningService;

    @Autowired
    private SigningProgressService signingProgressService;

    /**
     * Checks run in the order list, NIK, passphrase, so a request missing several fields gets only
     * the first message. A NIK or passphrase made only of spaces is rejected, but the untrimmed
     * value is what goes to the service.
     */
    @PostMapping("/batch-sign")
    public ResponseEntity<String> batchSignCertificates(@RequestBody AsyncSigningRequest request) {
        // Validasi input
        if (request.getCertificates() == null || request.getCertificates().isEmpty()) {
            return ResponseEntity.badRequest().body("Certificate list cannot be empty");
        }

        if (request.getNik() == null || request.getNik().trim().isEmpty()) {
            return ResponseEntity.badRequest().body("NIK is required");
        }

        if (request.getPassphrase() == null || request.getPassphrase().trim().isEmpty()) {
            return ResponseEntity.badRequest().body("Passphrase is required");
        }


        // The future returned by the service is not waited on, so a 200 here means the batch was
        // handed off, not that any certificate was signed; per-certificate outcomes are written
        // only to the service's log.
        try {
            // Start async processing
            asyncSigningService.processMultipleCertificatesAsync(
                    request.getCertificates(),
                    request.getNik(),
                    request.getPassphrase()
            );

            return ResponseEntity.ok(
                    String.format("Batch signing process started for %d certificates. " +
                            "The process will run asynchronously. Check individual certificate status for progress.",
                            request.getCertificates().size())
            );
        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                    .body("Failed to start batch signing process: " + e.getMessage());
        }
    }

    /**
     * Endpoint untuk single certificate signing
     */
    @PostMapping("/single-sign")
    public ResponseEntity<String> signSingleCertificate(@RequestBody Certificate certificate,
                                                        @RequestParam String nik,
                                                        @RequestHeader String passphrase) {

        // Only the filename is checked on the body; the certificate's status field, which decides
        // what the service does with it, is passed on unchecked.
        if (certificate == null || certificate.getFilename() == null) {
            return ResponseEntity.badRequest().body("Certificate with valid filename is required");
        }

        // Spring rejects a request lacking the nik query parameter or the passphrase header before
        // this method runs, so these checks only catch blank values.
        if (nik == null || nik.trim().isEmpty()) {
            return ResponseEntity.badRequest().body("NIK is required");
        }

        if (passphrase == null || passphrase.trim().isEmpty()) {
            return ResponseEntity.badRequest().body("Passphrase is required");
        }

        try {
            // The NIK arrives as a query parameter and the passphrase in a header named
            // passphrase; as with the batch call, the response does not wait for the signing
            // result.
            asyncSigningService.signSingleCertificateAsync(certificate, nik, passphrase);

            return ResponseEntity.ok(
                    String.format("Signing process started for certificate: %s. " +
                            "The process will run asynchronously. Check certificate status for progress.",
                            certificate.getFilename())
            );
        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                    .body("Failed to start signing process: " + e.getMessage());
        }
    }

    /**
     * Endpoint untuk mendapatkan contoh payload
     */
    @PostMapping("/example-payload")
    public ResponseEntity<AsyncSigningRequest> getExamplePayload() {
        // Builds a fixed sample body with two certificates to show the JSON shape that /batch-sign
        // expects; nothing is read or stored.
        AsyncSigningRequest example = new AsyncSigningRequest();
        example.setNik("1234567890123456");
        example.setPassphrase("password123");

        Certificate cert1 = new Certificate();
        cert1.setFilename("certificate_001");
        cert1.setNama("John Doe");
        cert1.setNip("198001012005011001");

        Certificate cert2 = new Certificate();
        cert2.setFilename("certificate_002");
        cert2.setNama("Jane Smith");
        cert2.setNip("198502022006022002");

        example.setCertificates(Arrays.asList(cert1, cert2));

        return ResponseEntity.ok(example);
    }


    /**
     * filenames may be given as repeated parameters or as one comma-separated value, e.g.
     * ?filenames=a,b. The service catches its own failures and returns them under an error key, so
     * those still come back with status 200; the catch here covers only what is thrown past it.
     */
    @GetMapping("/progress")
    public ResponseEntity<Map<String, Object>> getSigningProgress(@RequestParam List<String> filenames) {
        try {
            Map<String, Object> progress = signingProgressService.getSigningProgress(filenames);
            return ResponseEntity.ok(progress);
        } catch (Exception e) {
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", "Failed to get progress: " + e.getMessage());
            return ResponseEntity.internalServerError().body(errorMap);
        }
    }

    /**
     * Same pattern as the progress endpoint, but over every stored certificate.
     */
    @GetMapping("/status/all")
    public ResponseEntity<Map<String, Object>> getAllSigningStatus() {
        try {
            Map<String, Object> status = signingProgressService.getAllSigningStatus();
            return ResponseEntity.ok(status);
        } catch (Exception e) {
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", "Failed to get status: " + e.getMessage());
            return ResponseEntity.internalServerError().body(errorMap);
        }
    }
    /**
     * POST method yang mengembalikan body request apa adanya
     */
    @PostMapping("/path-post-method-name")
    public String echoRequestBody(@RequestBody String entity) {
        return entity;
    }


    /**
     * GET method dengan parameter, mengembalikan string kosong
     * Format: GET /path-get-method-name?param=value
     */
    @GetMapping("/path-get-method-name")
    public String getEmptyString(@RequestParam String param) {
        return  new String();
    }

}

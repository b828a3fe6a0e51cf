/*
 * Runs certificate signing off the request thread, either for a list in sequence or for a single
 * certificate. For each certificate the status value carried on the caller's object picks the
 * action: 3 calls esign_kedua, 4 calls esign_pertama, 5 only logs, and any other value does
 * nothing. Network and I/O failures from SignerUtils and other exceptions are caught per
 * certificate and turned into text, so both methods hand back an already completed future holding
 * a report string instead of failing.
 */
package com.example.demomoocpppk_courses.services.signer;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.utils.SignerUtils;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class AsyncSigningServiceImpl implements AsyncSigningService {

    private static final Logger logger = LoggerFactory.getLogger(AsyncSigningServiceImpl.class);

    @Autowired
    private SignerUtils signerUtils;

    @Override
    @Async
    public CompletableFuture<String> processMultipleCertificatesAsync(
            List<Certificate> certificates,
            String nik,
            String passphrase) {

        // Assumes a non-null list; the controller rejects null and empty lists before calling.
        logger.info("Starting batch signing process for {} certificates", certificates.size());

        int successCount = 0;
        int failureCount = 0;
        StringBuilder resultLog = new StringBuilder();

        for (int i = 0; i < certificates.size(); i++) {
            Certificate certificate = certificates.get(i);

            try {
                logger.info("Processing certificate {}/{}: {}",
                        i + 1, certificates.size(), certificate.getFilename());

                // Signing logic
                if (certificate.getIsActive() == 3) {
                    signerUtils.esign_kedua(certificate.getFilename(), nik, passphrase);
                }

                if (certificate.getIsActive() == 4) {
                    signerUtils.esign_pertama(certificate.getFilename(), nik, passphrase);
                }

                if (certificate.getIsActive() == 5) {
                    logger.info("Certificate {} already signed", certificate.getFilename());
                }

                // Success here means no exception was thrown, so a certificate whose status
                // matched none of the three checks is also counted and logged as signed.
                successCount++;
                resultLog.append(String.format("✓ Certificate %d/%d: %s - SUCCESS\n",
                        i + 1, certificates.size(), certificate.getFilename()));

                logger.info("Successfully signed certificate {}/{}: {}",
                        i + 1, certificates.size(), certificate.getFilename());

            } catch (UnirestException | IOException e) {
                failureCount++;
                resultLog.append(String.format("✗ Certificate %d/%d: %s - FAILED: %s\n",
                        i + 1, certificates.size(), certificate.getFilename(), e.getMessage()));

                logger.error("Failed to sign certificate {}/{}: {} - Error: {}",
                        i + 1, certificates.size(), certificate.getFilename(), e.getMessage());

            } catch (Exception e) {
                failureCount++;
                resultLog.append(String.format("✗ Certificate %d/%d: %s - ERROR: %s\n",
                        i + 1, certificates.size(), certificate.getFilename(), e.getMessage()));

                logger.error("Unexpected error while signing certificate {}/{}: {} - Error: {}",
                        i + 1, certificates.size(), certificate.getFilename(), e.getMessage());
            }

            // Small delay between certificates
            try {
                // The pause follows every certificate, the last one too, so a batch of 5 spends at
                // least 5 seconds sleeping. On interruption the flag is restored and the loop
                // stops, leaving later certificates untouched, while the summary still reports the
                // full list size as the total, e.g. 10 total with 3 successes and 0 failures after
                // stopping early.
                Thread.sleep(1000); // 1 second delay
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.warn("Process interrupted during delay");
                break;
            }
        }

        String finalResult = String.format(
                "Batch signing completed!\n" +
                        "Total certificates: %d\n" +
                        "Successfully signed: %d\n" +
                        "Failed: %d\n\n" +
                        "Detailed results:\n%s",
                certificates.size(), successCount, failureCount, resultLog.toString()
        );

        logger.info("Batch signing process completed. Success: {}, Failures: {}", successCount, failureCount);

        // The report is returned as an already completed future; the controller does not read it,
        // so it surfaces only through the log lines above.
        return CompletableFuture.completedFuture(finalResult);
    }

    @Override
    @Async
    public CompletableFuture<String> signSingleCertificateAsync(
            Certificate certificate,
            String nik,
            String passphrase) {

        logger.info("Starting async signing for certificate: {}", certificate.getFilename());

        try {
            // Same status dispatch as the batch loop, for one certificate and with no delay; the
            // returned string starts with SUCCESS, FAILED or ERROR depending on which path was
            // taken.
            if (certificate.getIsActive() == 3) {
                signerUtils.esign_kedua(certificate.getFilename(), nik, passphrase);
            }

            if (certificate.getIsActive() == 4) {
                signerUtils.esign_pertama(certificate.getFilename(), nik, passphrase);
            }

            if (certificate.getIsActive() == 5) {
                logger.info("Certificate {} already signed", certificate.getFilename());
            }

            logger.info("Successfully signed certificate: {}", certificate.getFilename());
            return CompletableFuture.completedFuture("SUCCESS: " + certificate.getFilename() + " signed successfully");

        } catch (UnirestException | IOException e) {
            logger.error("Failed to sign certificate: {} - Error: {}", certificate.getFilename(), e.getMessage());
            return CompletableFuture.completedFuture("FAILED: " + certificate.getFilename() + " - " + e.getMessage());

        } catch (Exception e) {
            logger.error("Unexpected error while signing certificate: {} - Error: {}",
                    certificate.getFilename(), e.getMessage());
            return CompletableFuture.completedFuture("ERROR: " + certificate.getFilename() + " - " + e.getMessage());
        }
    }
}

package com.example.demomoocpppk_courses.services.signer;

import com.example.demomoocpppk_courses.models.Certificate;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The implementation reports signing failures inside the result string (FAILED or ERROR prefix)
 * rather than completing the future exceptionally.
 */
public interface AsyncSigningService {

    /**
     * Process multiple certificates for signing asynchronously
     * @param certificates List of certificates to be signed
     * @param nik User's NIK
     * @param passphrase User's passphrase
     * @return CompletableFuture with the result of the signing process
     */
    CompletableFuture<String> processMultipleCertificatesAsync(
            List<Certificate> certificates,
            String nik,
            String passphrase);

    /**
     * Process single certificate for signing asynchronously
     * @param certificate Certificate to be signed
     * @param nik User's NIK
     * @param passphrase User's passphrase
     * @return CompletableFuture with the result of the signing process
     */
    CompletableFuture<String> signSingleCertificateAsync(
            Certificate certificate,
            String nik,
            String passphrase);
}

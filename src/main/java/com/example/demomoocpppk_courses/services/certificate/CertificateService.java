/*
 * Certificate lookup by filename and saving, kept behind an interface so callers don't depend on
 * the repository.
 */
package com.example.demomoocpppk_courses.services.certificate;

import com.example.demomoocpppk_courses.models.Certificate;

import java.util.Optional;

public interface CertificateService {
    public Optional<Certificate> findByFilename(String filename);
    public Certificate save(Certificate certificate);
}

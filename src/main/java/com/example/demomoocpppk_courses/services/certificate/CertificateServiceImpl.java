/*
 * Implements the certificate service by passing each call straight to the injected
 * CertificateRepository, with no extra checks or transformation.
 */
package com.example.demomoocpppk_courses.services.certificate;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CertificateServiceImpl implements CertificateService {
    @Autowired
    private CertificateRepository certificateRepository;

    @Override
    public Optional<Certificate> findByFilename(String filename) {
        return certificateRepository.findByFilename(filename);
    }

    @Override
    public Certificate save(Certificate certificate) {
        // Callers should keep the returned entity, since a JPA save may return a managed instance
        // other than the one passed in.
        return certificateRepository.save(certificate);
    }
}

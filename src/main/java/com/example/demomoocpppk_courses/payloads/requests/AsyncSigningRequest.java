/*
 * Request body for the batch signing endpoint, carrying the certificates to sign together with the
 * one NIK and passphrase applied to every one of them. The no-argument constructor and setters let
 * Spring's JSON binding fill it; the getters hand back the stored references as they are.
 */
package com.example.demomoocpppk_courses.payloads.requests;

import com.example.demomoocpppk_courses.models.Certificate;

import java.util.List;

public class AsyncSigningRequest {
    private List<Certificate> certificates;
    private String nik;
    private String passphrase;

    // Constructors
    public AsyncSigningRequest() {}

    public AsyncSigningRequest(List<Certificate> certificates, String nik, String passphrase) {
        this.certificates = certificates;
        this.nik = nik;
        this.passphrase = passphrase;
    }

    // Getters and Setters
    public List<Certificate> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<Certificate> certificates) {
        this.certificates = certificates;
    }

    public String getNik() {
        return nik;
    }

    public void setNik(String nik) {
        this.nik = nik;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }
}

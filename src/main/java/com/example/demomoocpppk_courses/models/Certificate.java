/*
 * JPA entity for one certificate row, found by its filename, that carries a numeric signing status
 * and a text note, both rewritten by SignerUtils after each signing attempt.
 */
package com.example.demomoocpppk_courses.models;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.hibernate.annotations.UpdateTimestamp;

@Entity
public class Certificate {
    /**
     * IDENTITY generation leaves the id to the database, which assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private String filename;
    private String nama;
    private String nip;
    /**
     * Signing status: SignerUtils sets 3 after the first signature, 5 after the second and 6 when
     * a signing attempt fails.
     */
    private Integer isActive;
    /**
     * Holds the success message or, after a failure, the exception message from the signing call.
     */
    private String keterangan;
    // Diisi otomatis setiap kali baris disimpan
    @UpdateTimestamp
    private LocalDateTime updatedAt;

    // Getters and Setters
    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getNama() {
        return nama;
    }

    public void setNama(String nama) {
        this.nama = nama;
    }

    public String getNip() {
        return nip;
    }

    public void setNip(String nip) {
        this.nip = nip;
    }

    public Integer getIsActive() {
        return isActive;
    }

    public void setIsActive(Integer isActive) {
        this.isActive = isActive;
    }

    public String getKeterangan() {
        return keterangan;
    }

    public void setKeterangan(String keterangan) {
        this.keterangan = keterangan;
    }

    /**
     * There is no setter; Hibernate writes the value when the entity is saved.
     */
    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }
}

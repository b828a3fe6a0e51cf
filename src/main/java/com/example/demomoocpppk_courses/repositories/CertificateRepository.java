/*
 * Spring Data JPA repository for Certificate entities keyed by Integer; findByFilename is derived
 * from its name and yields an empty Optional when no row matches.
 */
package com.example.demomoocpppk_courses.repositories;

import com.example.demomoocpppk_courses.models.Certificate;

import java.util.Optional;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public interface CertificateRepository extends JpaRepository<Certificate, Integer> {
    Optional<Certificate> findByFilename(String filename);
}

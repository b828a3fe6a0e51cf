/*
 * Summarizes signing state from stored certificates for the progress endpoints. Both methods load
 * every certificate through the repository and then filter and count in memory, bucketing by
 * status value: 0 as pending, 3 as processing, 5 as success and 6 as failed, the same labels
 * getStatusText gives. Exceptions are not thrown to the caller but reported in the returned map
 * under an error key, next to whatever keys were already filled.
 */
package com.example.demomoocpppk_courses.services.signer;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SigningProgressService {

    @Autowired
    private CertificateRepository certificateRepository;

    /**
     * Get progress status for a list of certificates
     */
    public Map<String, Object> getSigningProgress(List<String> filenames) {
        Map<String, Object> progress = new HashMap<>();

        // A null or empty list short-circuits with only an error entry, before any database read.
        if (filenames == null || filenames.isEmpty()) {
            progress.put("error", "Filename list cannot be empty");
            return progress;
        }

        try {
            // Matching runs over the stored rows, so a requested filename with no row is simply
            // left out of the counts and details, and a filename listed twice is counted once.
            List<Certificate> certificates = certificateRepository.findAll();

            // Filter certificates based on the provided filenames
            List<Certificate> targetCertificates = certificates.stream()
                    .filter(cert -> filenames.contains(cert.getFilename()))
                    .collect(Collectors.toList());

            // Calculate statistics
            int total = targetCertificates.size();
            // Status 4, like any value other than 0, 3, 5 and 6, falls in none of these counts, so
            // the buckets need not add up to total.
            int pending = (int) targetCertificates.stream().filter(cert -> cert.getIsActive() == 0).count();
            int processing = (int) targetCertificates.stream().filter(cert -> cert.getIsActive() == 3).count();
            int success = (int) targetCertificates.stream().filter(cert -> cert.getIsActive() == 5).count();
            int failed = (int) targetCertificates.stream().filter(cert -> cert.getIsActive() == 6).count();

            progress.put("total", total);
            progress.put("pending", pending);
            progress.put("processing", processing);
            progress.put("success", success);
            progress.put("failed", failed);
            progress.put("completed", success + failed);
            // Only success and failed count as finished, e.g. 4 matches with 1 success and 1
            // failed give 2 completed and 50.0 percent; with no matches the percentage is 0.0
            // rather than a division by zero.
            progress.put("progress_percentage", total > 0 ? (success + failed) * 100.0 / total : 0.0);

            // Detailed status for each certificate
            Map<String, Map<String, Object>> detailStatus = new HashMap<>();
            // Details are keyed by filename, so if two stored rows share a filename the later one
            // in iteration order replaces the earlier.
            for (Certificate cert : targetCertificates) {
                Map<String, Object> certStatus = new HashMap<>();
                certStatus.put("filename", cert.getFilename());
                certStatus.put("nama", cert.getNama());
                certStatus.put("status", cert.getIsActive());
                certStatus.put("status_text", getStatusText(cert.getIsActive()));
                certStatus.put("keterangan", cert.getKeterangan());
                certStatus.put("updated_at", cert.getUpdatedAt());
                detailStatus.put(cert.getFilename(), certStatus);
            }
            progress.put("details", detailStatus);

        } catch (Exception e) {
            progress.put("error", "Failed to get progress: " + e.getMessage());
        }

        return progress;
    }


    /**
     * Get overall status statistics
     */
    public Map<String, Object> getAllSigningStatus() {
        Map<String, Object> result = new HashMap<>();

        try {
            List<Certificate> allCertificates = certificateRepository.findAll();

            // Overall statistics
            int total = allCertificates.size();
            int pending = (int) allCertificates.stream().filter(cert -> cert.getIsActive() == 0).count();
            int processing = (int) allCertificates.stream().filter(cert -> cert.getIsActive() == 3).count();
            int success = (int) allCertificates.stream().filter(cert -> cert.getIsActive() == 5).count();
            int failed = (int) allCertificates.stream().filter(cert -> cert.getIsActive() == 6).count();
            // other collects every remaining status, e.g. 10 certificates with 2 pending, 1
            // processing, 4 success and 1 failed leave 2 in other.
            int other = total - pending - processing - success - failed;

            Map<String, Object> summary = new HashMap<>();
            summary.put("total", total);
            summary.put("pending", pending);
            summary.put("processing", processing);
            summary.put("success", success);
            summary.put("failed", failed);

            summary.put("other", other);

            result.put("summary", summary);

            // Recent signing activities (last 10)
            List<Certificate> recentUpdates = allCertificates.stream()
                    .filter(cert -> cert.getUpdatedAt() != null)
                    .sorted((a, b) -> b.getUpdatedAt().compareTo(a.getUpdatedAt()))
                    .limit(10)
                    .collect(Collectors.toList());

            // recentUpdates holds rows that have an updatedAt, which also keeps compareTo from
            // meeting null, sorted newest first and cut to at most 10.
            List<Map<String, Object>> recentUpdatesList = new ArrayList<>();
            for (Certificate cert : recentUpdates) {
                Map<String, Object> certMap = new HashMap<>();
                certMap.put("filename", cert.getFilename());
                certMap.put("nama", cert.getNama());
                certMap.put("status", cert.getIsActive());
                certMap.put("status_text", getStatusText(cert.getIsActive()));
                certMap.put("keterangan", cert.getKeterangan());
                certMap.put("updated_at", cert.getUpdatedAt());
                recentUpdatesList.add(certMap);
            }
            result.put("recent_updates", recentUpdatesList);

        } catch (Exception e) {
            result.put("error", "Failed to get status: " + e.getMessage());
        }

        return result;
    }

    /**
     * Helper untuk mendapatkan status text
     */
    private String getStatusText(Integer status) {
        // A null status reads Unknown, and unlisted codes keep their number, e.g. 4 becomes "Other
        // (4)".
        if (status == null) return "Unknown";
        switch (status) {
            case 0: return "Pending";
            case 5: return "Success";
            case 6: return "Failed";
            case 3: return "Processing";
            default: return "Other (" + status + ")";
        }
    }

}

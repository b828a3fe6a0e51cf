/*
 * Integration tests for the progress and status endpoints under /OAugBgiqr, run through MockMvc
 * against the full application context with a test database. Before each test the table is emptied
 * and refilled with five certificates, cert_0 to cert_4, whose statuses are 0, 3, 5, 6 and 4, so
 * every expected count follows from that fixed set.
 */
package com.example.demomoocpppk_courses;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
@AutoConfigureTestDatabase
class AsyncSigningControllerTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private CertificateRepository certificateRepository;

    @BeforeEach
    void saveCertificates() {
        // Clearing first makes the table hold exactly these five rows, whatever earlier tests
        // saved.
        certificateRepository.deleteAll();
        int[] statuses = {0, 3, 5, 6, 4};
        for (int i = 0; i < statuses.length; i++) {
            Certificate certificate = new Certificate();
            certificate.setFilename("cert_" + i);
            certificate.setNama("Peserta " + i);
            certificate.setIsActive(statuses[i]);
            certificateRepository.save(certificate);
        }
    }

    @Test
    void examplePayload() throws Exception {
        mockMvc.perform(post("/OAugBgiqr/example-payload"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.nik").value("1234567890123456"))
                .andExpect(jsonPath("$.certificates[1].filename").value("certificate_002"));
    }

    @Test
    void progressCountsAndDetails() throws Exception {
        // Only three of the four names exist. cert_1 (status 3) counts as processing, cert_2 (5)
        // as success and cert_3 (6) as failed, and missing is left out. That gives total 3 and
        // completed 2, the sum of success and failed.
        mockMvc.perform(get("/OAugBgiqr/progress").param("filenames", "cert_1,cert_2,cert_3,missing"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.total").value(3))
                .andExpect(jsonPath("$.processing").value(1))
                .andExpect(jsonPath("$.success").value(1))
                .andExpect(jsonPath("$.failed").value(1))
                .andExpect(jsonPath("$.completed").value(2))
                .andExpect(jsonPath("$.details.cert_3.status_text").value("Failed"))
                .andExpect(jsonPath("$.details.cert_1.updated_at").isNotEmpty());
    }

    @Test
    void progressOfNoFilenames() throws Exception {
        // An empty list is checked only through the error field of the JSON reply, not through the
        // HTTP status.
        mockMvc.perform(get("/OAugBgiqr/progress").param("filenames", ""))
                .andExpect(jsonPath("$.error").value("Filename list cannot be empty"));
    }

    @Test
    void statusOfAll() throws Exception {
        // Covers all five rows: one is expected as pending and one as other, and cert_4, the last
        // one saved, is expected first among the recent updates.
        mockMvc.perform(get("/OAugBgiqr/status/all"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.summary.total").value(5))
                .andExpect(jsonPath("$.summary.pending").value(1))
                .andExpect(jsonPath("$.summary.other").value(1))
                .andExpect(jsonPath("$.recent_updates", hasSize(5)))
                .andExpect(jsonPath("$.recent_updates[0].filename").value("cert_4"));
    }

    @Test
    void echoAndGetWithParameter() throws Exception {
        // The posted body is expected back unchanged, and the GET with a parameter is expected to
        // answer 200 with an empty body.
        mockMvc.perform(post("/OAugBgiqr/path-post-method-name").content("{\"a\": 1}"))
                .andExpect(content().string("{\"a\": 1}"));
        mockMvc.perform(get("/OAugBgiqr/path-get-method-name").param("param", "x"))
                .andExpect(status().isOk())
                .andExpect(content().string(""));
    }
}

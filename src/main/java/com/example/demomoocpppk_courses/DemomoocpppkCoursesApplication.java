/*
 * Boots the Spring application; @EnableAsync lets methods marked @Async run on a separate executor
 * instead of the calling thread.
 */
package com.example.demomoocpppk_courses;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@EnableAsync
public class DemomoocpppkCoursesApplication {
    public static void main(String[] args) {
        SpringApplication.run(DemomoocpppkCoursesApplication.class, args);
    }
}

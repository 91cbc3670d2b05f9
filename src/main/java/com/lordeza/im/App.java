package com.lordeza.im;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Starts the IM service: prints the branch line, then runs the Spring Boot application
 * (REST endpoints, RabbitMQ listeners, scheduled tasks, JPA repositories and MyBatis mappers).
 */
@SpringBootApplication
@EnableAsync
@EnableJpaRepositories("com.lordeza.im.repository")
@MapperScan("com.lordeza.im.repository.mapper")
public class App {
    public static void main(String[] args) {
        System.out.println("这是master版本!");
        SpringApplication.run(App.class, args);
    }

    /** Pool of @Async("myTaskAsyncPool") tasks (task/AsyncTask). */
    @Bean
    public ThreadPoolTaskExecutor myTaskAsyncPool() {
        return pool("myTaskAsyncPool-");
    }

    /** Pool that forwards callbacks to the test environment. */
    @Bean
    public ThreadPoolTaskExecutor toTestAsyncPool() {
        return pool("toTestAsyncPool-");
    }

    private static ThreadPoolTaskExecutor pool(String prefix) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(4);
        executor.setMaxPoolSize(8);
        executor.setQueueCapacity(200);
        executor.setThreadNamePrefix(prefix);
        return executor;
    }
}

package com.jaltanex.ember;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class EmberApplication {

    public static void main(String[] args) {
        SpringApplication.run(EmberApplication.class, args);
    }
}

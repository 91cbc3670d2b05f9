/*
 * Registers a Swagger 2 Docket so springfox documents, under one group, every handler in a class
 * annotated with @RestController, on any path. The page metadata comes from apiInfo.
 */
package com.lordeza.im.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.Contact;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

@EnableSwagger2
@Configuration
public class SwaggerConfig {
    @Bean
    public Docket createRestApi() {
        // Classes annotated only with @Controller are left out by this selector, even if their
        // methods return response bodies.
        return new Docket(DocumentationType.SWAGGER_2).groupName("IM相关接口").apiInfo(apiInfo()).select().apis(RequestHandlerSelectors.withClassAnnotation(RestController.class)).paths(PathSelectors.any()).build();
    }

    /**
     * Supplies the title, description, terms link, contact and version shown on the documentation
     * page, and is called when the Docket bean is built.
     */
    private ApiInfo apiInfo() {
        return new ApiInfoBuilder()
                .title("示例平台 RESTful APIs ")
                .description("这是描述")
                .termsOfServiceUrl("公司连接!")
                .contact(new Contact("示例平台远程组","此处填写官网URL","此处填写Email"))
                .version("1.0")
                .build();
    }
}

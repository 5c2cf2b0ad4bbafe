package kr.co.lanvanex.rest.example;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kr.co.lanvanex.rest.interfaces.Dto;
import kr.co.lanvanex.rest.service.AbstractRestService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Example application: turns the library on, then sends a GET, a JSON POST and a form POST to the
 * server named by example.server (by default the echo stand-in, stubs/EchoServer.java) and prints
 * each response.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication application = new SpringApplication(ExampleApplication.class);
        application.setDefaultProperties(Map.of("cntt.restPool.enable", "true"));
        try (ConfigurableApplicationContext context = application.run(args)) {
            ItemService items = context.getBean(ItemService.class);
            ItemQuery query = new ItemQuery();
            System.out.println("GET:  " + items.find("42", query));
            System.out.println("JSON: " + items.create(query));
            System.out.println("FORM: " + items.submit(query));
        }
    }

    /**
     * A request with a plain field, a list and a nested map.
     */
    public static class ItemQuery implements Dto {

        private static final long serialVersionUID = 1L;

        public String name = "pen";

        public List<String> tags = Arrays.asList("red", "blue");

        public Map<String, Object> address = Map.of("city", "Seoul");

    }

    @Service
    public static class ItemService extends AbstractRestService {

        @Value("${example.server:http://localhost:8089}")
        private String server;

        @Override
        public String server() {
            return this.server;
        }

        @Override
        public String contextPath() {
            return "/api";
        }

        public String find(String id, ItemQuery query) {
            return invoker().get("/items/{id}", String.class, query, id);
        }

        public String create(ItemQuery query) {
            return invoker().post("/items", String.class, query);
        }

        public String submit(ItemQuery query) {
            return invoker().postForm("/items/form", String.class, query);
        }

    }

}

package kr.co.lanvanex.rest.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kr.co.lanvanex.rest.interfaces.Dto;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Runs each request job through AbstractRestService subclasses in a context where RestConfig is
 * auto-configured; the context's RestTemplate is bound to a MockRestServiceServer.
 */
@SpringBootTest(classes = RestServiceTest.Application.class, properties = "cntt.restPool.enable=true")
class RestServiceTest {

    @Configuration
    @EnableAutoConfiguration
    @Import({ ApiService.class, PlainService.class })
    static class Application {
    }

    static class ApiService extends AbstractRestService {
        @Override
        public String server() {
            return "http://localhost:8089";
        }

        @Override
        public String contextPath() {
            return "/api";
        }
    }

    static class PlainService extends AbstractRestService {
        @Override
        public String server() {
            return "http://localhost:8089";
        }
    }

    static class Item implements Dto {
        public String name = "pen";
        public List<String> tags = Arrays.asList("red", "blue");
        public List<String> empty = Collections.emptyList();
        public Map<String, Object> address = Map.of("city", "Seoul");
        public String memo;
    }

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private ApiService api;

    @Autowired
    private PlainService plain;

    private MockRestServiceServer remote;

    @BeforeEach
    void bindRemote() {
        this.remote = MockRestServiceServer.bindTo(this.restTemplate).build();
    }

    @AfterEach
    void verifyRemote() {
        this.remote.verify();
    }

    @Test
    void invokerIsBoundToServerAndContextPath() {
        this.remote.expect(requestTo("http://localhost:8089/api/ping")).andRespond(withSuccess("a", MediaType.TEXT_PLAIN));
        this.remote.expect(requestTo("http://localhost:8089/ping")).andRespond(withSuccess("b", MediaType.TEXT_PLAIN));

        assertThat(this.api.invoker().get("/ping", String.class)).isEqualTo("a");
        assertThat(this.plain.invoker().get("/ping", String.class)).isEqualTo("b");
        assertThatThrownBy(() -> new PlainService().invoker()).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void getFillsVariablesAndTurnsDtoIntoQuery() {
        this.remote.expect(requestTo("http://localhost:8089/api/shops/7/items/42"))
                .andRespond(withSuccess("[{\"id\":1}]", MediaType.APPLICATION_JSON));
        this.remote.expect(requestTo("http://localhost:8089/api/items/42?name=pen&tags=red&tags=blue&address.city=Seoul&memo="))
                .andRespond(withStatus(HttpStatus.ACCEPTED).contentType(MediaType.TEXT_PLAIN).body("ok"));
        this.remote.expect(requestTo("http://localhost:8089/api/items/42?name=a%26b%3Dc%2Bd%7Bx%7D&tags=red&tags=blue&address.city=Seoul&memo="))
                .andRespond(withSuccess("kept", MediaType.TEXT_PLAIN));

        List<Map<String, Integer>> items = this.api.invoker()
                .get("/shops/{shop}/items/{item}", new ParameterizedTypeReference<List<Map<String, Integer>>>() {
                }, 7, 42);
        assertThat(items).containsExactly(Map.of("id", 1));

        ResponseEntity<String> entity = this.api.invoker().getEntity("/items/{id}", String.class, new Item(), 42);
        assertThat(entity.getStatusCode()).isEqualTo(HttpStatus.ACCEPTED);
        assertThat(entity.getBody()).isEqualTo("ok");

        Item reserved = new Item();
        reserved.name = "a&b=c+d{x}";
        assertThat(this.api.invoker().get("/items/{id}", String.class, reserved, 42)).isEqualTo("kept");
    }

    @Test
    void postSendsDtoAsJson() {
        String json = "{\"name\":\"pen\",\"tags\":[\"red\",\"blue\"],\"empty\":[],\"address\":{\"city\":\"Seoul\"},\"memo\":\"\"}";
        this.remote.expect(ExpectedCount.twice(), requestTo("http://localhost:8089/api/items")).andExpect(method(HttpMethod.POST))
                .andExpect(content().contentType(MediaType.APPLICATION_JSON)).andExpect(content().json(json, true))
                .andRespond(withStatus(HttpStatus.CREATED).contentType(MediaType.TEXT_PLAIN).body("done"));

        assertThat(this.api.invoker().post("/items", String.class, new Item())).isEqualTo("done");
        assertThat(this.api.invoker().postEntity("/items", String.class, new Item()).getStatusCode()).isEqualTo(HttpStatus.CREATED);
    }

    @Test
    void postFormSendsFlattenedFields() {
        LinkedMultiValueMap<String, String> fields = new LinkedMultiValueMap<>();
        fields.addAll("tags", Arrays.asList("red", "blue"));
        fields.add("name", "pen");
        fields.add("address.city", "Seoul");
        fields.add("memo", "");
        this.remote.expect(ExpectedCount.twice(), requestTo("http://localhost:8089/api/form")).andExpect(method(HttpMethod.POST))
                .andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_FORM_URLENCODED))
                .andExpect(content().formData(fields))
                .andRespond(withSuccess("sent", MediaType.TEXT_PLAIN));

        assertThat(this.api.invoker().postForm("/form", String.class, new Item())).isEqualTo("sent");
        assertThat(this.api.invoker().postFormEntity("/form", String.class, new Item()).getBody()).isEqualTo("sent");
    }

    @Test
    void dtoQueryNeedsAbsoluteHttpServerUrl() {
        RestService relative = new RestService(this.restTemplate, this.api.mapper, "localhost/api");
        assertThatThrownBy(() -> relative.url("/items", new Item())).isInstanceOf(IllegalArgumentException.class);
    }

}

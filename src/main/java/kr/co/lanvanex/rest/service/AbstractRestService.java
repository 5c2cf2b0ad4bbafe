/*
 * A base for service beans that talk to one remote server. Subclasses supply server() and may
 * supply contextPath(). After injection, initialize() builds a RestService over the injected
 * RestTemplate and mapper for that base URL. invoker() hands it out and throws
 * IllegalStateException if initialize has not run.
 */
package kr.co.lanvanex.rest.service;

import java.util.Optional;

import javax.annotation.PostConstruct;

import kr.co.lanvanex.rest.custom.mapper.RestObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.client.RestTemplate;

public abstract class AbstractRestService {

    @Autowired
    protected RestTemplate restTemplate;

    @Autowired
    @Qualifier("restObjectMapper")
    protected RestObjectMapper mapper;

    public abstract String server();

    public String contextPath() {
        return null;
    }

    private Optional<RestService> invoker = Optional.empty();

    @PostConstruct
    public void initialize() {
        this.invoker = Optional.of(new RestService(this.restTemplate, this.mapper, destUrl()));
    }

    protected String destUrl() {
        return server() + Optional.ofNullable(this.contextPath()).orElse("");
    }

    protected RestService invoker() {
        return this.invoker.orElseThrow(() -> new IllegalStateException("Initialize Fail"));
    }

}

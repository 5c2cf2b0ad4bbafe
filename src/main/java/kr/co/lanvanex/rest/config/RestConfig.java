/*
 * Builds a pooled Apache HTTP client and a RestTemplate over it, but only when the property
 * cntt.restPool.enable is true. The pool's limits come from HttpHostsConfiguration, and per-host
 * caps are laid over a default per-route cap. The connection manager and the request timeouts feed
 * httpClient, and restTemplate wraps that client with a fixed list of message converters. A
 * RestObjectMapper bean is also exposed under the name restObjectMapper so services can inject it.
 */
package kr.co.lanvanex.rest.config;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import kr.co.lanvanex.rest.custom.mapper.RestObjectMapper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

@Configuration
@ConditionalOnExpression("${cntt.restPool.enable:false}")
@EnableConfigurationProperties(HttpHostsConfiguration.class)
public class RestConfig {

    /**
     * Backs off if the context already holds a PoolingHttpClientConnectionManager, so an
     * application-defined pool replaces this one and the host limits below are not applied.
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnClass(PoolingHttpClientConnectionManager.class)
    public PoolingHttpClientConnectionManager poolingHttpClientConnectionManager(HttpHostsConfiguration httpHostsConfiguration) {

        PoolingHttpClientConnectionManager result = new PoolingHttpClientConnectionManager();

        // This is the total cap across all routes, and no per-route cap can raise it. With
        // poolSize 200 and defaultMaxPerRoute 20, ten busy hosts can fill the pool, and any host
        // not listed in hosts gets at most 20 connections.
        result.setMaxTotal(httpHostsConfiguration.getPoolSize());
        result.setDefaultMaxPerRoute(httpHostsConfiguration.getDefaultMaxPerRoute());

        // With no hosts configured, every route uses the default cap.
        if (CollectionUtils.isNotEmpty(httpHostsConfiguration.getHosts())) {
            for (HttpHostsConfiguration.HttpHostConfiguration httpHostConfig : httpHostsConfiguration.getHosts()) {
                HttpHost host = new HttpHost(httpHostConfig.getHost(), httpHostConfig.getPort(), httpHostConfig.getScheme());
                // The route key is host, port and scheme together. A request only gets this limit
                // when all three match, and an https request's route is a secure one.
                result.setMaxPerRoute(new HttpRoute(host, null, "https".equalsIgnoreCase(host.getSchemeName())),
                        httpHostConfig.getMaxPerRoute());
            }
        }

        return result;
    }

    /**
     * RequestConfig timeouts are in milliseconds, so waiting for a pooled connection, connecting
     * and waiting between reads are each limited to ten minutes.
     */
    @Bean
    public RequestConfig requestConfig() {
        return RequestConfig.custom()
                .setConnectionRequestTimeout(600000)
                .setConnectTimeout(600000)
                .setSocketTimeout(600000)
                .build();
    }

    /**
     * The client shares the pool bean, so every call made through the RestTemplate borrows a
     * connection from it under the limits above.
     */
    @Bean
    public CloseableHttpClient httpClient(PoolingHttpClientConnectionManager poolingHttpClientConnectionManager, RequestConfig requestConfig) {
        return HttpClientBuilder.create()
                .setConnectionManager(poolingHttpClientConnectionManager)
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    @Bean("restObjectMapper")
    public RestObjectMapper restObjectMapper() {
        return new RestObjectMapper();
    }

    /**
     * This needs an HttpClient bean, and the CloseableHttpClient above satisfies it.
     */
    @ConditionalOnBean(HttpClient.class)
    @Bean
    public RestTemplate restTemplate(HttpClient httpClient) {
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setHttpClient(httpClient);
        RestTemplate template = new RestTemplate(requestFactory);

        MappingJackson2HttpMessageConverter mappingJackson2HttpMessageConverter = new MappingJackson2HttpMessageConverter();
        // The JSON converter gets its own new RestObjectMapper rather than the restObjectMapper
        // bean, with the same null-value serializer setup.
        mappingJackson2HttpMessageConverter.setObjectMapper(new RestObjectMapper());

        StringHttpMessageConverter stringConverter = new StringHttpMessageConverter(Charset.forName("UTF-8"));
        FormHttpMessageConverter formConverter = new FormHttpMessageConverter();

        // RestTemplate uses the first converter in this order that can handle a type. So String
        // bodies and responses go as raw UTF-8 text, MultiValueMap bodies go as forms, and other
        // objects go as JSON.
        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
        messageConverters.add(stringConverter);
        messageConverters.add(formConverter);
        messageConverters.add(mappingJackson2HttpMessageConverter);

        // These replace the RestTemplate defaults entirely, so a type that none of the three
        // converters handles fails to convert.
        template.setMessageConverters(messageConverters);

        return template;
    }

}

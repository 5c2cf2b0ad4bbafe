package kr.co.lanvanex.rest.config;

import static org.assertj.core.api.Assertions.assertThat;

import kr.co.lanvanex.rest.custom.mapper.RestObjectMapper;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Loads RestConfig the way an application does: through the auto-configuration registration.
 */
class RestConfigTest {

    @Configuration
    @EnableAutoConfiguration
    static class Application {
    }

    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(Application.class);

    @Test
    void pooledClientFollowsTheSettings() {
        this.runner.withPropertyValues("cntt.restPool.enable=true", "cntt.restPool.poolSize=50",
                "cntt.restPool.defaultMaxPerRoute=5", "cntt.restPool.hosts[0].host=localhost",
                "cntt.restPool.hosts[0].port=8089", "cntt.restPool.hosts[0].scheme=http",
                "cntt.restPool.hosts[0].maxPerRoute=30", "cntt.restPool.hosts[1].host=api.example.com",
                "cntt.restPool.hosts[1].scheme=https", "cntt.restPool.hosts[1].maxPerRoute=40").run(context -> {
                    PoolingHttpClientConnectionManager pool = context.getBean(PoolingHttpClientConnectionManager.class);
                    assertThat(pool.getMaxTotal()).isEqualTo(50);
                    assertThat(pool.getDefaultMaxPerRoute()).isEqualTo(5);
                    assertThat(pool.getMaxPerRoute(new HttpRoute(new HttpHost("localhost", 8089, "http")))).isEqualTo(30);
                    assertThat(pool.getMaxPerRoute(new HttpRoute(new HttpHost("localhost", 8090, "http")))).isEqualTo(5);
                    // The route HttpClient plans for an https request is secure.
                    assertThat(pool.getMaxPerRoute(new HttpRoute(new HttpHost("api.example.com", 443, "https"), null, true))).isEqualTo(40);

                    RestTemplate template = context.getBean(RestTemplate.class);
                    assertThat(template.getMessageConverters()).hasExactlyElementsOfTypes(StringHttpMessageConverter.class,
                            FormHttpMessageConverter.class, MappingJackson2HttpMessageConverter.class);
                    assertThat(((MappingJackson2HttpMessageConverter) template.getMessageConverters().get(2)).getObjectMapper())
                            .isInstanceOf(RestObjectMapper.class);
                });
    }

    @Test
    void switchAloneKeepsPoolDefaultsAndNoSwitchGivesNoBeans() {
        this.runner.withPropertyValues("cntt.restPool.enable=true").run(context -> {
            PoolingHttpClientConnectionManager pool = context.getBean(PoolingHttpClientConnectionManager.class);
            assertThat(pool.getMaxTotal()).isEqualTo(20);
            assertThat(pool.getDefaultMaxPerRoute()).isEqualTo(2);
        });
        this.runner.run(context -> {
            assertThat(context).hasNotFailed();
            assertThat(context).doesNotHaveBean(RestTemplate.class);
            assertThat(context).doesNotHaveBean(PoolingHttpClientConnectionManager.class);
        });
    }

}

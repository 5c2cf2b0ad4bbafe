package kr.co.lanvanex.rest.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Binds the cntt.restPool.* settings that size the connection pool. Unset sizes keep HttpClient's
 * own pool defaults: 20 connections in all and 2 per route.
 */
@ConfigurationProperties(prefix = "cntt.rest-pool")
public class HttpHostsConfiguration {

    private int poolSize = 20;

    private int defaultMaxPerRoute = 2;

    private List<HttpHostConfiguration> hosts;

    public int getPoolSize() {
        return this.poolSize;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    public int getDefaultMaxPerRoute() {
        return this.defaultMaxPerRoute;
    }

    public void setDefaultMaxPerRoute(int defaultMaxPerRoute) {
        this.defaultMaxPerRoute = defaultMaxPerRoute;
    }

    public List<HttpHostConfiguration> getHosts() {
        return this.hosts;
    }

    public void setHosts(List<HttpHostConfiguration> hosts) {
        this.hosts = hosts;
    }

    /**
     * One route with its own connection limit. An unset port (-1) is the scheme's default port, and
     * an unset scheme is http.
     */
    public static class HttpHostConfiguration {

        private String host;

        private int port = -1;

        private String scheme;

        private int maxPerRoute;

        public String getHost() {
            return this.host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return this.port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getScheme() {
            return this.scheme;
        }

        public void setScheme(String scheme) {
            this.scheme = scheme;
        }

        public int getMaxPerRoute() {
            return this.maxPerRoute;
        }

        public void setMaxPerRoute(int maxPerRoute) {
            this.maxPerRoute = maxPerRoute;
        }

    }

}

/*
 * Wraps a RestTemplate with a fixed base URL that is put in front of every path. GET methods fill
 * the path's placeholders from variables; given a Dto, they also flatten it through the mapper
 * into encoded query parameters. POST methods send the request as the body through the template's
 * converters, or flatten a Dto into a form with formHttpEntity. The ParameterizedTypeReference
 * overloads keep generic response types such as List<Foo>, and the Entity variants return the
 * status and headers as well as the body.
 */
package kr.co.lanvanex.rest.service;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kr.co.lanvanex.rest.custom.mapper.RestObjectMapper;
import kr.co.lanvanex.rest.interfaces.Dto;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

public class RestService {

    private final RestTemplate restTemplate;

    private final RestObjectMapper mapper;

    private final String serverUrl;

    public RestService(RestTemplate restTemplate, RestObjectMapper mapper, String serverUrl) {
        this.restTemplate = restTemplate;
        this.mapper = mapper;
        this.serverUrl = serverUrl;
    }

    /**
     * The variables fill the path's {placeholders} in order, and the template expands and encodes
     * them.
     */
    public <T> T get(String path, Class<T> responseType, Object... variables) {
        return this.restTemplate.getForObject(url(path), responseType, variables);
    }

    public String url(String path) {
        // This is plain concatenation. A null serverUrl counts as empty and no slash is added, so
        // each path needs its own leading slash.
        return Optional.ofNullable(serverUrl).orElse("") + path;
    }

    public <T> T get(String path, ParameterizedTypeReference<T> responseType, Object... variables) {
        return this.restTemplate
                .exchange(url(path), HttpMethod.GET, HttpEntity.EMPTY, responseType, variables)
                .getBody();
    }

    /**
     * The URI is already built, so the template does no further expansion; the variables were used
     * while building it.
     */
    public <T> T get(String path, Class<T> responseType, Dto request, Object... variables) {
        return this.restTemplate.getForObject(url(path, request, variables), responseType);
    }

    public <T> T get(String path, ParameterizedTypeReference<T> responseType, Dto request, Object... variables) {
        return this.restTemplate.exchange(url(path, request, variables), HttpMethod.GET, HttpEntity.EMPTY, responseType).getBody();
    }

    public <T> ResponseEntity<T> getEntity(String path, Class<T> responseType, Object... variables) {
        return this.restTemplate.getForEntity(url(path), responseType, variables);
    }

    public <T> ResponseEntity<T> getEntity(String path, ParameterizedTypeReference<T> responseType, Object... variables) {
        return this.restTemplate
                .exchange(url(path), HttpMethod.GET, HttpEntity.EMPTY, responseType, variables);
    }

    public <T> ResponseEntity<T> getEntity(String path, Class<T> responseType, Dto request, Object... variables) {
        return this.restTemplate.getForEntity(url(path, request, variables), responseType);
    }

    public <T> ResponseEntity<T> getEntity(String path, ParameterizedTypeReference<T> responseType, Dto request, Object... variables) {
        return this.restTemplate.exchange(url(path, request, variables), HttpMethod.GET, HttpEntity.EMPTY, responseType);
    }

    public <T> T post(String path, Class<T> responseType, Dto request, Object... variables) {
        return this.restTemplate.postForObject(url(path), request, responseType, variables);
    }

    public <T> T post(String path, ParameterizedTypeReference<T> responseType, Dto request, Object... variables) {
        return this.restTemplate.exchange(url(path), HttpMethod.POST, new HttpEntity<>(request), responseType, variables).getBody();
    }

    /**
     * Unlike post, this accepts any body, so a String or MultiValueMap request can reach the
     * string or form converter.
     */
    public <T> T postForObject(String path, Class<T> responseType, Object request, Object... variables) {
        return this.restTemplate.postForObject(url(path), request, responseType, variables);
    }

    public <T> T postForObject(String path, ParameterizedTypeReference<T> responseType, Object request, Object... variables) {
        return this.restTemplate.exchange(url(path), HttpMethod.POST, new HttpEntity<>(request), responseType, variables).getBody();
    }

    public <T> ResponseEntity<T> postEntity(String path, Class<T> responseType, Dto request, Object... variables) {
        return this.restTemplate.postForEntity(url(path), request, responseType, variables);
    }

    public <T> ResponseEntity<T> postEntity(String path, ParameterizedTypeReference<T> responseType, Dto request, Object... variables) {
        return this.restTemplate.exchange(url(path), HttpMethod.POST, new HttpEntity<>(request), responseType, variables);
    }

    /**
     * The Dto is sent url-encoded rather than as JSON; see formHttpEntity.
     */
    public <T> T postForm(String path, Class<T> responseType, Dto request, Object... variables) {
        return this.restTemplate.exchange(url(path), HttpMethod.POST, formHttpEntity(request),
                responseType, variables).getBody();
    }

    public <T> T postForm(String path, ParameterizedTypeReference<T> responseType, Dto request, Object... variables) {
        return this.restTemplate.exchange(url(path), HttpMethod.POST, formHttpEntity(request),
                responseType, variables).getBody();
    }

    public <T> ResponseEntity<T> postFormEntity(String path, Class<T> responseType, Dto request, Object... variables) {
        return this.restTemplate.exchange(url(path), HttpMethod.POST, formHttpEntity(request),
                responseType, variables);
    }

    public <T> ResponseEntity<T> postFormEntity(String path, ParameterizedTypeReference<T> responseType, Dto request, Object... variables) {
        return this.restTemplate.exchange(url(path), HttpMethod.POST, formHttpEntity(request),
                responseType, variables);
    }

    public URI url(String path, Dto request, Object... variables) {
        // The path's placeholders are filled and encoded as RestTemplate does for a plain get.
        URI uri = this.restTemplate.getUriTemplateHandler().expand(url(path), variables);
        // With no Dto, no query string is added.
        if (request == null) {
            return uri;
        }

        // Re-parsing requires an absolute http or https URL. A relative one, as with an empty
        // serverUrl, makes fromHttpUrl throw IllegalArgumentException.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(uri.toString());

        // The Dto becomes a map keyed by the mapper's property names, and each entry expands into
        // zero or more query parameters.
        this.mapper.convertValue(request, Map.class).forEach((k, v) -> buildQueryString(builder, k.toString(), v));

        // buildQueryString has encoded every key and value in full, so the URI is sent as it is and
        // no character of a value is read as a separator or a placeholder.
        return builder.build(true).toUri();
    }

    /**
     * Flattens one value into query parameters, encoding the key and the values here. For example,
     * name "a b", tags [x, y] and addr {city: S} give name=a%20b&tags=x&tags=y&addr.city=S. Null
     * values and empty arrays or lists add nothing.
     */
    protected void buildQueryString(UriComponentsBuilder builder, String key, Object value) {
        if (value == null) {
            return;
        }

        if (value.getClass().isArray()) {
            if (((Object[]) value).length == 0) {
                return;
            }
            builder.queryParam(encode(key), Arrays.stream((Object[]) value).map(this::encode).toArray());
        } else if (value instanceof List) {
            if (((List) value).isEmpty()) {
                return;
            }
            builder.queryParam(encode(key), ((List<?>) value).stream().map(this::encode).toArray());
        } else if (value instanceof Map) {
            ((Map) value).forEach((k, v) -> buildQueryString(builder, key + "." + k, v));
        } else {
            // Scalars, including the leaves of nested maps reached through the recursion with
            // dotted keys such as addr.city, are written as the text of String.valueOf.
            builder.queryParam(encode(key), encode(value));
        }
    }

    /**
     * Percent-encodes the value's text in full, reserved characters included.
     */
    private String encode(Object value) {
        return UriUtils.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    /**
     * Builds a url-encoded form body. With RestConfig's converters, FormHttpMessageConverter
     * writes the MultiValueMap and takes the form content type from this header.
     */
    protected HttpEntity<MultiValueMap<String, Object>> formHttpEntity(Dto request) {
        // HEADER SET
        HttpHeaders httpHeader = new HttpHeaders();
        httpHeader.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        // BODY SET
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        // This is the same flattening as the query string, but the values stay unencoded because
        // the form converter encodes them when writing.
        this.mapper.convertValue(request, Map.class).forEach((k, v) -> buildForm(map, k.toString(), v));

        return new HttpEntity<>(map, httpHeader);
    }

    /**
     * Builds form fields from one value. Nulls and empty arrays or lists are skipped, elements
     * become strings through toString, and nested maps recurse with dotted keys such as addr.city.
     */
    protected void buildForm(MultiValueMap<String, Object> map, String key, Object value) {
        if (value == null) {
            return;
        }

        if (value.getClass().isArray()) {
            if (((Object[]) value).length == 0) {
                return;
            }
            // put replaces whatever the key already held, while add in the scalar branch appends.
            // So an array or list that arrives under a key already filled keeps only its own
            // elements.
            map.put(key, Arrays.asList((Object[]) value).stream().map(Object::toString).collect(Collectors.toList()));
        } else if (value instanceof List) {
            if (((List) value).isEmpty()) {
                return;
            }
            map.put(key, ((List<?>) value).stream().map(Object::toString).collect(Collectors.toList()));
        } else if (value instanceof Map) {
            ((Map) value).forEach((k, v) -> buildForm(map, key + "." + k, v));
        } else {
            map.add(key, value.toString());
        }
    }

}

/*
 * A Jackson ObjectMapper whose serializer provider sends null values through NullSerializer
 * instead of the default null output. RestConfig uses it for JSON bodies, and RestService uses it
 * to flatten Dtos.
 */
package kr.co.lanvanex.rest.custom.mapper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;

import kr.co.lanvanex.rest.custom.serializer.NullSerializer;

public class RestObjectMapper extends ObjectMapper {

    private static final long serialVersionUID = -3771766804369107685L;

    public RestObjectMapper() {
        DefaultSerializerProvider.Impl serializerProvider = new DefaultSerializerProvider.Impl();
        serializerProvider.setNullValueSerializer(new NullSerializer());
        this.setSerializerProvider(serializerProvider);
    }

}

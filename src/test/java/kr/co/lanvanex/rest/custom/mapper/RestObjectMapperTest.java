package kr.co.lanvanex.rest.custom.mapper;

import static org.assertj.core.api.Assertions.assertThat;

import kr.co.lanvanex.rest.interfaces.Dto;

import org.junit.jupiter.api.Test;

class RestObjectMapperTest {

    static class Item implements Dto {
        public String name = "pen";
        public String memo;
    }

    @Test
    void writesNullAsEmptyString() throws Exception {
        assertThat(new RestObjectMapper().writeValueAsString(new Item())).isEqualTo("{\"name\":\"pen\",\"memo\":\"\"}");
    }

}

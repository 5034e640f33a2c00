package jdbc.resultset;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The JSON envelope of every reply: status 0 means success, and data holds the payload.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultVO<T> {
    @JsonProperty
    private int status;

    @JsonProperty
    private T data;

    public boolean isSuccess() {
        return status == 0;
    }

    public T getData() {
        return data;
    }
}

package jdbc.resultset;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One instance that the user may read, as listed by the service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DbInstance {
    @JsonProperty("instance_name")
    private String instanceName;

    public String getInstanceName() {
        return instanceName;
    }
}

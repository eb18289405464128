package belrerex.pojos;

import java.util.List;

/**
 * The error body of a failed request, read through Gson.
 */
public class RestErrors {

    private List<RestError> errors;

    public List<RestError> getErrors() {
        return errors;
    }

    /**
     * One error: a code and the field it concerns.
     */
    public static class RestError {

        private String code;
        private String field;

        public String getCode() {
            return code;
        }

        public String getField() {
            return field;
        }
    }
}

package belrerex.pojos;

import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;

/**
 * The error body of a failed request, read through Gson.
 */
public class RestErrors {

    private List<RestError> errors;

    /** The failed request's errors; none where its body is missing or not in this form. */
    public static RestErrors from(RetrofitError error) {
        try {
            RestErrors restErrors = (RestErrors) error.getBodyAs(RestErrors.class);
            if (restErrors != null)
                return restErrors;
        } catch (RuntimeException notThisForm) {
            // not an error body of this form
        }
        return new RestErrors();
    }

    public List<RestError> getErrors() {
        return errors != null ? errors : Collections.<RestError>emptyList();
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

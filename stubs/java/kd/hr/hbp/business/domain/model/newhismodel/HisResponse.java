package kd.hr.hbp.business.domain.model.newhismodel;

/**
 * Stand-in of the platform: the answer of a history version save.
 */
public class HisResponse<T> {

    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}

// Stand-in for the it.unisa timestamping library (no registry serves it): the answer of a verification; status 0 is a valid signature.
package it.unisa.sta.response;

public class VerifierResponse {
    private final int status;

    public VerifierResponse(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}

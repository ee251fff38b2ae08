package check;

/** Stand-in for the result of a billing call: Google Play's response code (0 is success). */
public class IabResult {
    private final int response;

    /** The vendor's part of a purchase result: its answer and the activation it hands out. */
    public static class Header {
        public int response;
        public String actCode = "";
        public int productId;
        public int moduleId;
        public int subType;
    }

    IabResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    /** No purchase is granted here, so the vendor's header only repeats the response. */
    public Header getHeader() {
        Header header = new Header();
        header.response = response;
        return header;
    }
}

package sk.zenlalor.zenlalor;

/**
 * Api Token containing both token and timestamp in which its valid
 */
public class Token {

    /**
     * Thirty minutes: 1000 * 60 * 30 = 1,800,000 ms.
     */
    private static long VALIDITY_MS = 1000 * 60 * 30;
    private final String mTokenString;
    private final long mValidToMs;

    public Token(String tokenString) {
        mTokenString = tokenString;
        // Validity is counted from when this object is constructed.
        mValidToMs = System.currentTimeMillis() + VALIDITY_MS;
    }

    public String toString() {
        return mTokenString;
    }

    /**
     * method returning if token is still valid
     * @return true if still valid
     */
    public boolean isValid() {
        // Strict comparison, so the token is invalid from the expiry millisecond onward.
        return System.currentTimeMillis() < mValidToMs;
    }
}

package sk.zenlalor.zenlalor;

/**
 * interface for work with credentials
 */
public interface StoreCredentialsInterface {
    /**
     * Contract for reading and writing one Credentials record.
     */
    Credentials loadCredentials();
    void saveCredentials(Credentials credentials);
}

package tordalio.service.android;

/**
 * The background service's notification channel.
 */
public class TordaLioBGService {
    public static final String CHANNEL_ID = "TordaLioBGService";
}

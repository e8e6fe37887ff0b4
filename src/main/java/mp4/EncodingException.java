package mp4;

/**
 * A recording or resume that can't be encoded in the asked format. Unchecked: it is thrown from
 * the encoders' and muxers' unchecked paths.
 */
public class EncodingException extends RuntimeException {
    public EncodingException(String message) {
        super(message);
    }
}

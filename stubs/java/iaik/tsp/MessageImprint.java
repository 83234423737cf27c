// Stand-in for IAIK-TSP's iaik.tsp.MessageImprint, which no registry here serves.
package iaik.tsp;

/**
 * The hash that a time-stamp token stamps.
 */
public class MessageImprint {

    private final byte[] hashedMessage;

    MessageImprint(byte[] hashedMessage) {
        this.hashedMessage = hashedMessage;
    }

    public byte[] getHashedMessage() {
        return hashedMessage.clone();
    }
}

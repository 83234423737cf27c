package at.iaik.ssitpl.transaction;

import java.util.Map;

/**
 * A registration transaction as Gson reads it; the fields are named as the JSON keys.
 */
public class TransactionJsonLD {

    public String transaction_type;
    public Map<String, String> data;
    public Object proof;
    public Map<String, ZKProofInfo> zk_proof;
    /**
     * Not in the JSON: the credential's text as it stands in the transaction.
     */
    public String total_verifiable_credential_json;

    /**
     * Where the proof of a zk predicate lies and the policy hash it must carry.
     */
    public static class ZKProofInfo {
        public String hash;
        public String path;

        @Override
        public String toString() {
            return "{hash: " + hash + ", path: " + path + "}";
        }
    }
}

// Stand-in for uni-resolver-core's ResolveRepresentationResult, which no registry here serves:
// the DID document a resolution produced, as JSON.
package uniresolver.result;

import foundation.identity.did.DIDDocument;

public class ResolveRepresentationResult {

    private final String didDocumentJson;

    public ResolveRepresentationResult(String didDocumentJson) {
        this.didDocumentJson = didDocumentJson;
    }

    public ResolveDataModelResult toResolveDataModelResult() {
        return new ResolveDataModelResult(DIDDocument.fromJson(didDocumentJson));
    }
}

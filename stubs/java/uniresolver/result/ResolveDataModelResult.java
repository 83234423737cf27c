// Stand-in for uni-resolver-core's ResolveDataModelResult, which no registry here serves.
package uniresolver.result;

import foundation.identity.did.DIDDocument;

public class ResolveDataModelResult {

    private final DIDDocument didDocument;

    ResolveDataModelResult(DIDDocument didDocument) {
        this.didDocument = didDocument;
    }

    public DIDDocument getDidDocument() {
        return didDocument;
    }
}

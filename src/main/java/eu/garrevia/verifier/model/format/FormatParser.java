package eu.garrevia.verifier.model.format;

import at.evtavel.zok_compiler.specialKeywords.APIexception.HornApiException;
import at.evtavel.zok_compiler.specialKeywords.IAtvApiListener;

/**
 * Serves the built-in predicates of a policy on one format of data; paths are relative to it.
 */
public interface FormatParser extends IAtvApiListener {

    boolean onZkpPredicate(String predName, TPLPath path) throws HornApiException;
}

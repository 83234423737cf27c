package at.evtavel.zok_compiler.util;

import at.evtavel.zok_compiler.specialKeywords.IAtvApiListener;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * The listener in place until a real one is given: it accepts every built-in call and resolves
 * nothing.
 */
public class AtvApiDummy implements IAtvApiListener {

    private static final Logger logger = Logger.getLogger(AtvApiDummy.class);

    @Override
    public boolean onBuildInPredicate(String onRequest, Object... args) {
        logger.debug("Built-in predicate " + onRequest + " " + Arrays.toString(args));
        return true;
    }

    @Override
    public ResolvedObj resolveObj(TPLPath obj) {
        return null;
    }
}
